/*
 * Builds Xtream player_api.php and live stream URLs from a Playlist's server, username and
 * password, and runs HTTP requests against them through one shared OkHttp client and one shared
 * Gson instance. Each fetcher builds its URL with playerApiUrl, executes the call, parses the JSON
 * body and, for live channels, fills each channel's stream_url through liveStreamUrl. Most
 * fetchers turn failures into an empty list, null or false. streamAllLiveChannels instead logs and
 * rethrows, and validateAccountOnce maps errors to PlaylistValidationAttempt values. Each request
 * method rethrows CancellationException before its generic Exception catch so that coroutine
 * cancellation is not swallowed.
 */
package com.miberix.miberix

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request

object XtreamApi {

    /**
     * The client is shared. Per-call timeouts below are set on the Call object through
     * call.timeout(), so they apply only to that call and leave the shared client's settings
     * untouched.
     */
    private val client = DomHttpClientProvider.client

    private const val XTREAM_VALIDATION_LOG_TAG = "XTREAM_VALIDATION"
    private const val XTREAM_VALIDATION_USER_AGENT = "IPTVSmartersPro"
    private const val ACCOUNT_INFO_CALL_TIMEOUT_SECONDS = 15L
    private const val LIVE_STREAM_CALL_TIMEOUT_MINUTES = 5L
    /**
     * Used before coercion into the range 100 to 1000 in streamAllLiveChannels.
     */
    private const val DEFAULT_LIVE_STREAM_BATCH_SIZE = 500

    /**
     * Gson instances are thread-safe, so this one instance serves concurrent fetches. It is
     * internal so other code in the module can reuse it.
     */
    internal val gson = Gson()

    /**
     * Returns player_api.php with username, password and then the extra pairs as query parameters,
     * in that order. When the trimmed server parses, OkHttp percent-encodes every name and value.
     * A null value adds the name with no "=" sign: getLiveChannels with a null category ends in
     * &action=get_live_streams&category_id.
     */
    private fun playerApiUrl(
        playlist: Playlist,
        vararg extraParameters: Pair<String, String?>
    ): String {
        // Trailing slashes are trimmed, so "host/" and "host" both produce a single slash before
        // player_api.php.
        val baseUrl = playlist.server.trimEnd('/')
        // If the server does not parse as an HTTP URL, the query is built by plain concatenation
        // of the values as given. Request.Builder.url later rejects a string that still is not an
        // HTTP URL with IllegalArgumentException.
        val httpUrl = "$baseUrl/player_api.php".toHttpUrlOrNull()
            ?: return baseUrl + "/player_api.php?username=${playlist.username}&password=${playlist.password}" +
                extraParameters.joinToString("") {
                    "&${it.first}=${it.second}"
                }

        return httpUrl.newBuilder()
            .addQueryParameter("username", playlist.username)
            .addQueryParameter("password", playlist.password)
            .apply {
                extraParameters.forEach { (name, value) ->
                    addQueryParameter(name, value)
                }
            }
            .build()
            .toString()
    }

    private fun withTurboEncoding(builder: Request.Builder): Request.Builder = builder

    /**
     * Builds <server>/live/<username>/<password>/<streamId>.ts, so stream id 42 gives the last
     * segment 42.ts. addPathSegment encodes each credential as exactly one segment, so a slash
     * inside the password stays inside its segment.
     */
    internal fun liveStreamUrl(playlist: Playlist, streamId: Int): String {
        val baseUrl = playlist.server.trimEnd('/')
        val httpUrl = baseUrl.toHttpUrlOrNull()
        if (httpUrl == null) return baseUrl + "/live/${playlist.username}/${playlist.password}/$streamId.ts"

        return httpUrl.newBuilder()
            .addPathSegment("live")
            .addPathSegment(playlist.username)
            .addPathSegment(playlist.password)
            .addPathSegment("$streamId.ts")
            .build()
            .toString()
    }

    /**
     * Blocking check that the bare credentials URL answers with a 2xx status. The body is never
     * read. Any other exception, including one from a malformed URL, yields false.
     */
    fun testConnection(playlist: Playlist): Boolean {
        return try {
            val request = withTurboEncoding(Request.Builder().url(playerApiUrl(playlist))).build()
            // use closes the response so the connection is released even though the body is not
            // consumed.
            client.newCall(request).execute().use { response -> response.isSuccessful }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            false
        }
    }

    /**
     * The HTTP status is only logged, so a non-2xx body is still parsed. If that body is not a
     * JSON array, the parse exception ends in an empty list. Gson returns null for an empty body
     * or a JSON null, and orEmpty turns that null into an empty list.
     */
    suspend fun getLiveCategories(playlist: Playlist): List<XtreamCategory> {
        Log.d("DOMPLAYER", "GET LIVE CATEGORIES APPELE")

        return try {
            val request = withTurboEncoding(
                Request.Builder().url(
                    playerApiUrl(playlist, "action" to "get_live_categories")
                )
            ).build()

            client.newCall(request).executeCancellable { response ->
                Log.d("DOMPLAYER", "GET LIVE CATEGORIES CODE = ${response.code}")

                val json = response.body?.string() ?: "[]"
                Log.d("DOMPLAYER", "GET LIVE CATEGORIES SIZE = ${json.length}")

                // The anonymous TypeToken subclass keeps the List<XtreamCategory> element type at
                // runtime, so Gson builds XtreamCategory objects instead of generic maps.
                val type = object : TypeToken<List<XtreamCategory>>() {}.type
                gson.fromJson<List<XtreamCategory>>(json, type).orEmpty()
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Log.d("DOMPLAYER", "ERREUR = ${error.javaClass.simpleName}")
            Log.d("DOMPLAYER", "MESSAGE = ${error.message}")
            emptyList()
        }
    }

    /**
     * Follows the same flow as getLiveCategories for one category. onEach sets stream_url on every
     * parsed channel and returns that same list.
     */
    suspend fun getLiveChannels(playlist: Playlist, categoryId: String?): List<XtreamChannel> {
        return try {
            val request = withTurboEncoding(
                Request.Builder().url(
                    playerApiUrl(
                        playlist,
                        "action" to "get_live_streams",
                        "category_id" to categoryId
                    )
                )
            ).build()

            client.newCall(request).executeCancellable { response ->
                Log.d("DOMPLAYER", "GET LIVE CHANNELS CODE = ${response.code}")

                val json = response.body?.string() ?: "[]"
                val type = object : TypeToken<List<XtreamChannel>>() {}.type

                gson.fromJson<List<XtreamChannel>>(json, type)
                    .orEmpty()
                    .onEach { channel ->
                        channel.stream_url = liveStreamUrl(playlist, channel.stream_id)
                    }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            emptyList()
        }
    }

    /**
     * Streams all Xtream live channels with Gson, handing them to [onBatch] in batches
     * of 100 to 1000 channels, duplicates by stream id skipped.
     *
     * A JSON null body yields 0; any other non-array body throws an [IOException].
     */
    suspend fun streamAllLiveChannels(
        playlist: Playlist,
        batchSize: Int = DEFAULT_LIVE_STREAM_BATCH_SIZE,
        onBatch: suspend (List<XtreamChannel>, Int) -> Unit
    ): Int {
        // For example, 50 becomes 100, 5000 becomes 1000 and the default 500 stays 500.
        val safeBatchSize = batchSize.coerceIn(100, 1_000)
        return try {
            val request = withTurboEncoding(
                Request.Builder().url(
                    playerApiUrl(playlist, "action" to "get_live_streams")
                )
            ).build()
            val call = client.newCall(request)
            // The whole-call timeout is raised to five minutes for this call only, since the full
            // live list is read through one streamed response.
            call.timeout().timeout(LIVE_STREAM_CALL_TIMEOUT_MINUTES, TimeUnit.MINUTES)
            call.executeCancellable { response ->
                if (!response.isSuccessful) {
                    throw IOException("Le serveur Live a répondu HTTP ${response.code}.")
                }

                val responseBody = response.body ?: throw IOException("Réponse Live vide.")
                responseBody.charStream().use { bodyReader ->
                    JsonReader(bodyReader).use { reader ->
                        reader.isLenient = true
                        // return@use 0 leaves only the JsonReader use block. Its value 0 then
                        // flows out through the charStream use and the executeCancellable lambda
                        // as the method result.
                        if (reader.peek() == JsonToken.NULL) {
                            reader.nextNull()
                            return@use 0
                        }
                        if (reader.peek() != JsonToken.BEGIN_ARRAY) {
                            throw IOException("Format inattendu reçu pour les chaînes Live.")
                        }

                        // seenStreamIds spans the whole response, so an id repeated in a later
                        // batch is still dropped. JSON null elements are skipped and not counted.
                        val seenStreamIds = HashSet<Int>()
                        val batch = ArrayList<XtreamChannel>(safeBatchSize)
                        var totalCount = 0
                        reader.beginArray()
                        while (reader.hasNext()) {
                            val channel = try {
                                // Gson reads one element at a time from the open reader, so memory
                                // holds at most one batch of channels rather than the whole array.
                                gson.fromJson<XtreamChannel?>(reader, XtreamChannel::class.java)
                            } catch (error: Exception) {
                                throw IOException("Une chaîne Live reçue est invalide.", error)
                            }

                            // HashSet.add returns false for an id already seen, so this one call
                            // both tests and records the id.
                            if (channel != null && seenStreamIds.add(channel.stream_id)) {
                                channel.stream_url = liveStreamUrl(playlist, channel.stream_id)
                                batch.add(channel)
                            }

                            // Trace with safeBatchSize 500 and 1,200 unique channels. onBatch gets
                            // (500 channels, 500), then (500, 1000) here. The tail block after the
                            // loop sends (200, 1200), and the method returns 1200.
                            if (batch.size >= safeBatchSize) {
                                totalCount += batch.size
                                // toList hands the callback a copy, so the clear below does not
                                // empty the list it received. onBatch runs inline, so the next
                                // element is parsed only after it returns.
                                onBatch(batch.toList(), totalCount)
                                batch.clear()
                            }
                        }
                        reader.endArray()

                        if (batch.isNotEmpty()) {
                            totalCount += batch.size
                            onBatch(batch.toList(), totalCount)
                        }
                        batch.clear()
                        Log.d("DOMPLAYER", "STREAM ALL LIVE CHANNELS TOTAL = $totalCount")
                        totalCount
                    }
                }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Failures are logged with their stack trace and rethrown. Batches already passed to
            // onBatch are not undone.
            Log.e("DOMPLAYER", "STREAM ALL LIVE CHANNELS ERROR = ${error.javaClass.simpleName}: ${error.message}", error)
            throw error
        }
    }

    /**
     * Reads the whole get_live_streams body into one string before parsing, unlike
     * streamAllLiveChannels. It does no status check and no duplicate removal, and any failure
     * yields an empty list.
     */
    suspend fun getAllLiveChannels(playlist: Playlist): List<XtreamChannel> {
        return try {
            val request = withTurboEncoding(
                Request.Builder().url(
                    playerApiUrl(playlist, "action" to "get_live_streams")
                )
            ).build()

            client.newCall(request).executeCancellable { response ->
                val json = response.body?.string() ?: "[]"
                Log.d("DOMPLAYER", "ALL CHANNELS JSON SIZE = ${json.length}")

                val type = object : TypeToken<List<XtreamChannel>>() {}.type

                gson.fromJson<List<XtreamChannel>>(json, type)
                    .orEmpty()
                    .onEach { channel ->
                        channel.stream_url = liveStreamUrl(playlist, channel.stream_id)
                    }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            emptyList()
        }
    }


    /**
     * Récupère les informations du compte Xtream.
     * Si le serveur ne répond pas correctement, la méthode retourne null.
     */

    suspend fun getAccountInfo(playlist: Playlist): XtreamAccountInfo? {
        // Sends the same headers as validateAccountOnce, but with a 15-second whole-call timeout
        // instead of 25.
        return try {
            val request = withTurboEncoding(
                Request.Builder()
                    .url(playerApiUrl(playlist))
                    .header("User-Agent", XTREAM_VALIDATION_USER_AGENT)
                    .header("Accept", "application/json, text/plain, */*")
                    .header("Cache-Control", "no-cache")
            ).build()

            val call = client.newCall(request)
            call.timeout().timeout(ACCOUNT_INFO_CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            call.executeCancellable { response ->
                val json = response.body?.string().orEmpty()
                Log.d("XTREAM_ACCOUNT", "ACCOUNT INFO CODE = ${response.code} SIZE = ${json.length}")

                // A blank body returns null before any parsing or classification runs.
                if (json.isBlank()) return@executeCancellable null

                // The parsed account is only returned when it carries a user_info block.
                val parsed = runCatching { gson.fromJson(json, XtreamAccountInfo::class.java) }.getOrNull()
                val userInfo = parsed?.user_info
                // Classification works on the raw status code and body, whether or not Gson could
                // parse them. runCatching above turns a malformed body into a null parse instead
                // of an exception.
                val validationAttempt = classifyXtreamAccountResponse(response.code, json)

                // Only VALID, EXPIRED_SUBSCRIPTION and INVALID_CREDENTIALS can yield the parsed
                // object. For example, an expired account whose JSON still holds user_info is
                // returned, while INVALID_CONTENT gives null even when the body parsed.
                when (validationAttempt) {
                    PlaylistValidationAttempt.VALID,
                    PlaylistValidationAttempt.EXPIRED_SUBSCRIPTION,
                    PlaylistValidationAttempt.INVALID_CREDENTIALS -> {
                        if (parsed != null && userInfo != null) {
                            parsed
                        } else {
                            null
                        }
                    }

                    PlaylistValidationAttempt.INVALID_CONTENT,
                    PlaylistValidationAttempt.CONNECTION_FAILURE,
                    PlaylistValidationAttempt.RETRYABLE_FAILURE -> null
                }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Only the exception class name is logged, not its message.
            Log.d("XTREAM_ACCOUNT", "ACCOUNT INFO ERROR = ${error.javaClass.simpleName}")
            null
        }
    }


    /**
     * Each attempt is one validateAccountOnce call. How many attempts run and how they fold into a
     * PlaylistValidationResult is decided by validateXtreamWithRetry.
     */
    internal suspend fun validateAccountForAddition(playlist: Playlist): PlaylistValidationResult {
        return validateXtreamWithRetry {
            validateAccountOnce(playlist)
        }
    }

    /**
     * Un seul essai de validation du compte, utilisé avant l'ajout d'une playlist.
     */
    internal suspend fun validateAccountOnce(playlist: Playlist): PlaylistValidationAttempt {
        return try {
            val request = withTurboEncoding(
                Request.Builder()
                    .url(playerApiUrl(playlist))
                    .header("User-Agent", XTREAM_VALIDATION_USER_AGENT)
                    .header("Accept", "application/json, text/plain, */*")
                    .header("Cache-Control", "no-cache")
            ).build()

            val call = client.newCall(request)
            // The 25 seconds cover the whole call, from connecting to reading the body. When they
            // expire OkHttp throws InterruptedIOException, an IOException, which becomes
            // RETRYABLE_FAILURE below.
            call.timeout().timeout(25L, TimeUnit.SECONDS)
            call.executeCancellable { response ->
                val responseBody = response.body?.string().orEmpty()
                // Every response is classified from its status and body, including non-2xx
                // statuses and a missing body, which orEmpty turns into an empty string.
                classifyXtreamAccountResponse(response.code, responseBody).also { attempt ->
                    Log.d(
                        XTREAM_VALIDATION_LOG_TAG,
                        "code=${response.code} bodySize=${responseBody.length} result=$attempt"
                    )
                }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: IOException) {
            Log.w(XTREAM_VALIDATION_LOG_TAG, "networkError=${error.javaClass.simpleName}")
            PlaylistValidationAttempt.RETRYABLE_FAILURE
        } catch (error: IllegalArgumentException) {
            Log.w(XTREAM_VALIDATION_LOG_TAG, "invalidServerUrl=${error.javaClass.simpleName}")
            PlaylistValidationAttempt.CONNECTION_FAILURE
        } catch (error: Exception) {
            Log.w(XTREAM_VALIDATION_LOG_TAG, "unexpectedError=${error.javaClass.simpleName}")
            PlaylistValidationAttempt.RETRYABLE_FAILURE
        }
    }

    /**
     * Fetches the short EPG for one stream id. A blank body gives an empty list, and so does a
     * response whose epg_listings is missing or null.
     */
    suspend fun getShortEpg(playlist: Playlist, streamId: Int): List<XtreamEpgListing> {
        return try {
            val request = withTurboEncoding(
                Request.Builder().url(
                    playerApiUrl(
                        playlist,
                        "action" to "get_short_epg",
                        "stream_id" to streamId.toString()
                    )
                )
            ).build()

            client.newCall(request).executeCancellable { response ->
                val json = response.body?.string().orEmpty()
                if (json.isBlank()) return@executeCancellable emptyList()

                gson.fromJson(json, XtreamEpgResponse::class.java)
                    .epg_listings
                    .orEmpty()
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Log.e("TEST_EPG", "Erreur : ${error.javaClass.simpleName}")
            emptyList()
        }
    }


    /**
     * Récupère les informations enrichies d'un film VOD.
     * Utilise player_api.php avec l'action Xtream get_vod_info.
     */


    fun getVodInfo(playlist: Playlist, vodId: Int): XtreamVodInfo? {
        // This is a blocking call, unlike the suspend fetchers. The return null statements inside
        // use are non-local returns from getVodInfo, and use still closes the response because it
        // is inline and closes in a finally block.
        return try {
            val requestUrl = playerApiUrl(
                playlist,
                "action" to "get_vod_info",
                "vod_id" to vodId.toString()
            )

            Log.d("DOMPLAYER_VOD_INFO", "GET VOD INFO APPELE")
            Log.d("DOMPLAYER_VOD_INFO", "VOD ID = $vodId")

            val request = withTurboEncoding(
                Request.Builder()
                    .url(requestUrl)
            ).build()

            client.newCall(request).execute().use { response ->
                Log.d("DOMPLAYER_VOD_INFO", "CODE = ${response.code}")

                if (!response.isSuccessful) {
                    Log.e("DOMPLAYER_VOD_INFO", "ERREUR HTTP = ${response.code}")
                    return null
                }

                val body = response.body?.string() ?: return null

                if (body.isBlank()) {
                    Log.e("DOMPLAYER_VOD_INFO", "REPONSE VIDE")
                    return null
                }

                Log.d("DOMPLAYER_VOD_INFO", "JSON SIZE = ${body.length}")

                // Malformed JSON makes parseString throw, and the outer catch turns that into
                // null.
                val element = JsonParser.parseString(body)
                if (!element.isJsonObject) {
                    Log.e("DOMPLAYER_VOD_INFO", "REPONSE JSON INVALIDE")
                    return null
                }

                val root = element.asJsonObject
                // A missing or non-object info or movie_data becomes null. Every getter below
                // accepts a null object and returns null, so each field falls back on its own.
                val info = getObjectOrNull(root, "info")
                val movieData = getObjectOrNull(root, "movie_data")

                // Each field takes its first non-blank candidate. For example, info.name "  " and
                // info.name_o "Film" give the name Film, and with all three candidates blank the
                // name is "". stream_id falls back to the requested vodId when movie_data has none
                // or it is not an integer.
                val result = XtreamVodInfo(
                    stream_id = getIntOrNull(movieData, "stream_id") ?: vodId,
                    name = firstNonBlank(
                        getStringOrNull(info, "name"),
                        getStringOrNull(info, "name_o"),
                        getStringOrNull(movieData, "name")
                    ).orEmpty(),

                    movieImage = firstNonBlank(
                        getStringOrNull(info, "movie_image"),
                        getStringOrNull(info, "cover_big")
                    ),

                    backdropUrl = extractBackdropUrl(info),

                    plot = firstNonBlank(
                        getStringOrNull(info, "plot"),
                        getStringOrNull(info, "description")
                    ),

                    genre = getStringOrNull(info, "genre"),

                    castValue = firstNonBlank(
                        getStringOrNull(info, "cast"),
                        getStringOrNull(info, "actors")
                    ),

                    director = getStringOrNull(info, "director"),

                    rating = getStringOrNull(info, "rating"),

                    releaseDate = getStringOrNull(info, "releasedate"),

                    duration = getStringOrNull(info, "duration"),

                    durationSecs = getLongOrNull(info, "duration_secs"),

                    country = getStringOrNull(info, "country"),

                    imdbId = getStringOrNull(info, "imdb_id"),

                    tmdbId = getStringOrNull(info, "tmdb_id"),

                    youtubeTrailer = getStringOrNull(info, "youtube_trailer"),

                    container_extension = getStringOrNull(movieData, "container_extension")
                )

                Log.d("DOMPLAYER_VOD_INFO", "FILM = ${result.name}")
                Log.d("DOMPLAYER_VOD_INFO", "POSTER = ${result.movieImage}")
                Log.d("DOMPLAYER_VOD_INFO", "BACKDROP = ${result.backdropUrl}")

                result
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Log.e("DOMPLAYER_VOD_INFO", "ERREUR = ${error.javaClass.simpleName}")
            Log.e("DOMPLAYER_VOD_INFO", "MESSAGE = ${error.message}")
            null
        }
    }

    /**
     * Tries the keys in order and returns the first non-blank trimmed string. An array contributes
     * its first non-blank string element: backdrop_path ["", " a.jpg "] gives "a.jpg". An empty or
     * all-blank array falls through to the next key, and numeric values are skipped.
     */
    private fun extractBackdropUrl(info: JsonObject?): String? {
        val source = info ?: return null

        val possibleKeys = listOf(
            "backdrop_path",
            "backdrop",
            "backdrop_url",
            "background",
            "background_image"
        )

        for (key in possibleKeys) {
            val element = source.get(key) ?: continue

            if (element.isJsonArray) {
                val array = element.asJsonArray
                for (item in array) {
                    if (item.isJsonPrimitive && item.asJsonPrimitive.isString) {
                        val value = item.asString.trim()
                        if (value.isNotBlank()) return value
                    }
                }
            }

            if (element.isJsonPrimitive && element.asJsonPrimitive.isString) {
                val value = element.asString.trim()
                if (value.isNotBlank()) return value
            }
        }

        return null
    }

    private fun getObjectOrNull(
        obj: JsonObject?,
        key: String
    ): JsonObject? {
        if (obj == null) return null

        val element = obj.get(key) ?: return null

        return if (element.isJsonObject) {
            element.asJsonObject
        } else {
            null
        }
    }

    /**
     * Accepts any JSON primitive, so numbers and booleans come back as text, for example 7200 as
     * "7200". The text is trimmed and blank becomes null, while objects, arrays and JSON null give
     * null.
     */
    private fun getStringOrNull(
        obj: JsonObject?,
        key: String
    ): String? {
        if (obj == null) return null

        val element = obj.get(key) ?: return null

        if (element.isJsonNull) return null

        if (!element.isJsonPrimitive) return null

        return try {
            element.asString
                .trim()
                .takeIf { it.isNotBlank() }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Parses the trimmed text, so "12" and 12 both give 12. "12.0" or a value outside the Int
     * range gives null.
     */
    private fun getIntOrNull(
        obj: JsonObject?,
        key: String
    ): Int? {
        return getStringOrNull(obj, key)?.toIntOrNull()
    }

    /**
     * Works like getIntOrNull over the Long range, so duration_secs "5400" gives 5400.
     */
    private fun getLongOrNull(
        obj: JsonObject?,
        key: String
    ): Long? {
        return getStringOrNull(obj, key)?.toLongOrNull()
    }

    /**
     * Returns the chosen value unchanged. The callers here pass strings already trimmed by
     * getStringOrNull, so the result carries no surrounding spaces.
     */
    private fun firstNonBlank(vararg values: String?): String? {
        return values.firstOrNull { !it.isNullOrBlank() }
    }
}
