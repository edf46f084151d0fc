/*
 * Fetches VOD data from an Xtream-style player API over OkHttp and turns it into app models. The
 * category list is parsed in one go. The stream list is read element by element with Gson's
 * JsonReader and handed out in deduplicated batches, which getVodStreams collects into one list.
 * Per-movie detail comes from getVodInfo, which retries transient HTTP failures and parses loosely
 * shaped JSON by scanning several nested objects and alias keys. It then merges the result with an
 * earlier copy held in a bounded, lock-guarded LRU memory cache, keeping the fresh value field by
 * field unless it is blank, a placeholder or a zero.
 */
package com.miberix.miberix

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * A single Kotlin object, so the HTTP client, the Gson instance and the detail cache below are
 * shared by every caller and thread.
 */
object XtreamMoviesApi {

    private const val TAG = "DOMPLAYER_MOVIES"
    private const val VOD_RAW_TAG = "DOMPLAYER_VOD_RAW"
    /**
     * While this is false, logVodRawJson returns at once and response bodies are never written to
     * the log.
     */
    private const val ENABLE_VOD_RAW_LOGS = false
    /**
     * Default movies per batch; streamVodStreamsBlocking clamps any requested size into 50..1000.
     */
    private const val DEFAULT_STREAM_BATCH_SIZE = 250

    internal val client = DomHttpClientProvider.client
    internal val gson = Gson()

    /**
     * Whole-call limit for a single get_vod_info request, applied to each attempt separately.
     */
    private const val VOD_INFO_CALL_TIMEOUT_SECONDS = 35L
    /**
     * The list body is parsed while the call is still open, so this whole-call limit also bounds
     * the parse and is set far longer than the detail one.
     */
    private const val VOD_STREAM_CALL_TIMEOUT_MINUTES = 15L
    private const val VOD_INFO_MEMORY_CACHE_MAX_ENTRIES = 256
    /**
     * With three attempts the pause between them grows linearly: 700 ms after the first, 1400 ms
     * after the second.
     */
    private const val VOD_INFO_MAX_ATTEMPTS = 3
    private const val VOD_INFO_RETRY_DELAY_MILLIS = 700L

    /**
     * Guards every read and write of vodInfoMemoryCache; an access-ordered LinkedHashMap reorders
     * itself even on get, so reads need the lock too.
     */
    private val vodInfoCacheLock = Any()
    /**
     * Access order (third constructor argument true) makes this an LRU: each get or put moves the
     * key to the end, and removeEldestEntry drops the least recently used entry once the map holds
     * more than 256 entries.
     */
    private val vodInfoMemoryCache = object : LinkedHashMap<String, MovieInfo>(64, 0.75f, true) {
        override fun removeEldestEntry(
            eldest: MutableMap.MutableEntry<String, MovieInfo>?
        ): Boolean {
            return size > VOD_INFO_MEMORY_CACHE_MAX_ENTRIES
        }
    }

    /**
     * Fetches the whole category list in one request; a failed HTTP status, a missing body,
     * malformed JSON or any other exception yields an empty list, while cancellation is rethrown.
     */
    suspend fun getVodCategories(playlist: Playlist): List<XtreamCategory> {
        return try {
            client.newCall(
                Request.Builder()
                    .url(xtreamPlayerApiUrl(playlist, "get_vod_categories"))
                    .build()
            ).executeCancellable { response ->
                if (!response.isSuccessful) return@executeCancellable emptyList()
                val body = response.body?.string() ?: return@executeCancellable emptyList()
                // Entries whose category_id is blank or the literal string null are dropped; a
                // JSON null body gives an empty list through orEmpty.
                gson.fromJson(body, Array<XtreamCategory>::class.java)?.toList()
                    .orEmpty()
                    .filter { it.category_id.isNotBlank() && it.category_id != "null" }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "getVodCategories erreur : ${e.message}")
            emptyList()
        }
    }

    /**
     * Collects every batch from streamVodStreams into one list; any failure, including a non-2xx
     * status or a non-array body, returns an empty list, so movies parsed before the error are
     * discarded rather than returned.
     */
    suspend fun getVodStreams(
        playlist: Playlist,
        categoryId: String? = null
    ): List<XtreamMovie> {
        return try {
            buildList {
                streamVodStreams(
                    playlist = playlist,
                    categoryId = categoryId,
                    batchSize = DEFAULT_STREAM_BATCH_SIZE
                ) { batch, _ ->
                    addAll(batch)
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "getVodStreams erreur : ${e.message}")
            emptyList()
        }
    }

    /**
     * Runs the blocking parser on the IO dispatcher and returns the number of movies delivered;
     * unlike getVodStreams, failures reach the caller as exceptions.
     */
    suspend fun streamVodStreams(
        playlist: Playlist,
        categoryId: String? = null,
        batchSize: Int = DEFAULT_STREAM_BATCH_SIZE,
        onBatch: suspend (List<XtreamMovie>, Int) -> Unit
    ): Int = withContext(Dispatchers.IO) {
        // The callback runs on the parsing thread and runBlocking waits for onBatch to finish, so
        // the reader does not advance to the next element until the caller has handled the batch.
        streamVodStreamsBlocking(
            playlist = playlist,
            categoryId = categoryId,
            batchSize = batchSize,
            onBatch = { batch, total ->
                // A cancelled caller stops the parse here; the response is closed on the way out.
                ensureActive()
                runBlocking { onBatch(batch, total) }
                ensureActive()
            }
        )
    }

    /**
     * Returns the cached detail for this playlist and stream, or null; the read takes the lock
     * because it also reorders the LRU.
     */
    fun getCachedVodInfo(playlist: Playlist, streamId: Int): MovieInfo? {
        val key = vodInfoCacheKey(playlist, streamId)

        return synchronized(vodInfoCacheLock) {
            vodInfoMemoryCache[key]
        }
    }

    /**
     * Stores info merged over whatever is already cached under the same key, so a sparser later
     * response does not erase fields an earlier one supplied.
     */
    fun cacheVodInfo(playlist: Playlist, streamId: Int, info: MovieInfo) {
        val key = vodInfoCacheKey(playlist, streamId)

        synchronized(vodInfoCacheLock) {
            vodInfoMemoryCache[key] = mergeVodInfo(
                preferred = info,
                fallback = vodInfoMemoryCache[key]
            ) ?: info
        }
    }

    /**
     * Combines two detail records field by field: each field takes the preferred value when it
     * passes its usability test, else the fallback's, so a result field is empty only if both are.
     * Text is trimmed and placeholders rejected, duration and rating also reject zero forms, dates
     * reject all-zero forms, backdrops come whole from one side, and JSON fields skip empty
     * values. If either record is null the other is returned unchanged. Example: preferred.rating
     * "0" and fallback.rating "7.2" give "7.2".
     */
    fun mergeVodInfo(
        preferred: MovieInfo?,
        fallback: MovieInfo?
    ): MovieInfo? {
        if (preferred == null) return fallback
        if (fallback == null) return preferred

        return MovieInfo(
            name = chooseVodText(preferred.name, fallback.name),
            tmdbId = chooseVodText(preferred.tmdbId, fallback.tmdbId),
            movieImage =
                chooseVodText(preferred.movieImage, fallback.movieImage),
            backdropPath = preferred.backdropPath
                .filter { hasUsableText(it) }
                .ifEmpty { fallback.backdropPath.filter { hasUsableText(it) } },
            plot = chooseVodText(preferred.plot, fallback.plot),
            description =
                chooseVodText(preferred.description, fallback.description),
            overview = chooseVodText(preferred.overview, fallback.overview),
            genre = chooseVodText(preferred.genre, fallback.genre),
            cast = chooseVodText(preferred.cast, fallback.cast),
            director =
                chooseVodText(preferred.director, fallback.director),
            releaseDate =
                chooseVodDate(preferred.releaseDate, fallback.releaseDate),
            duration = chooseVodNumericText(
                preferred.duration,
                fallback.duration
            ),
            runtime =
                chooseVodElement(preferred.runtime, fallback.runtime),
            episodeRunTime = chooseVodElement(
                preferred.episodeRunTime,
                fallback.episodeRunTime
            ),
            durationSecs =
                chooseVodElement(preferred.durationSecs, fallback.durationSecs),
            youtubeTrailer = chooseVodText(
                preferred.youtubeTrailer,
                fallback.youtubeTrailer
            ),
            rating = chooseVodNumericText(preferred.rating, fallback.rating),
            country =
                chooseVodText(preferred.country, fallback.country),
            containerExtension = chooseVodText(
                preferred.containerExtension,
                fallback.containerExtension
            ),
            actorsData =
                chooseVodElement(preferred.actorsData, fallback.actorsData)
        )
    }

    /**
     * Loads detail for one movie with up to three attempts. A parsable body is merged over the
     * cached copy, stored and returned at once. A non-2xx status is retried only for codes
     * shouldRetryVodInfoHttpCode accepts. A 2xx body that does not parse or carries nothing
     * meaningful ends the loop without a retry, while a thrown exception is logged and retried.
     * After the last attempt the latest cached copy is returned, which may be null.
     */
    suspend fun getVodInfo(playlist: Playlist, streamId: Int): MovieInfo? {
        Log.d(TAG, "getVodInfo appelee streamId=$streamId")

        // Read once before the loop; each parse is merged over this snapshot, and cacheVodInfo
        // then merges again with whatever entry is current.
        val cachedInfo = getCachedVodInfo(playlist, streamId)

        // Last failure description, overwritten by each HTTP status or exception message and
        // logged only if no attempt returns.
        var retryCode = "reponse inconnue"
        for (attempt in 1..VOD_INFO_MAX_ATTEMPTS) {
            try {
                val request = Request.Builder()
                    .url(
                        xtreamPlayerApiUrl(
                            playlist,
                            "get_vod_info",
                            "vod_id" to streamId.toString()
                        )
                    )
                    .build()
                // The timeout on this Call spans the whole call, from connecting to reading the
                // body, and limits this one attempt to 35 seconds.
                val call = client.newCall(request).apply {
                    timeout().timeout(
                        VOD_INFO_CALL_TIMEOUT_SECONDS,
                        TimeUnit.SECONDS
                    )
                }
                // Written by the response callback and read after executeCancellable returns, to
                // decide between returning, retrying or stopping.
                var shouldRetry = false
                var parsed: MovieInfo? = null

                call.executeCancellable { response ->
                    retryCode = "HTTP ${response.code}"
                    if (!response.isSuccessful) {
                        shouldRetry = shouldRetryVodInfoHttpCode(response.code)
                        return@executeCancellable
                    }

                    // A missing body becomes an empty string, which parseVodInfoResponse cannot
                    // turn into an object, so parsed stays null and the loop ends without a retry.
                    val body = response.body?.string().orEmpty()

                    logVodRawJson(streamId, body)
                    // Fresh values win field by field over the snapshot, and the merged record is
                    // cached before getVodInfo returns it.
                    parsed = parseVodInfoResponse(body, streamId)
                        ?.let { movieInfo -> mergeVodInfo(movieInfo, cachedInfo) }
                        ?.also { movieInfo ->
                            cacheVodInfo(playlist, streamId, movieInfo)
                        }
                }

                parsed?.let { return it }

                // Only retryable HTTP failures lead to another attempt
                if (!shouldRetry) break
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // I/O failures and timeouts land here and fall through to the retry wait, unlike a
                // 2xx response that only fails to parse.
                retryCode = e.message ?: e.javaClass.simpleName
                Log.w(
                    TAG,
                    "getVodInfo tentative=$attempt/$VOD_INFO_MAX_ATTEMPTS " +
                        "echouee streamId=$streamId : $retryCode"
                )
            }

            // Runs after every attempt except the last; delay waits 700 ms times the attempt
            // number and throws if the coroutine is cancelled meanwhile.
            if (attempt < VOD_INFO_MAX_ATTEMPTS && !waitBeforeVodInfoRetry(attempt)) break
        }

        // Re-reads the cache so a copy stored by a concurrent call during the attempts is
        // preferred over the snapshot taken at the start.
        val finalInfo = getCachedVodInfo(playlist, streamId) ?: cachedInfo
        Log.w(
            TAG,
            "getVodInfo echec final streamId=$streamId " +
                "cause=$retryCode cacheDisponible=${finalInfo != null}"
        )
        return finalInfo
    }

    /* ======================================================
       CACHE / MAPPING VOD
       ====================================================== */

    private fun vodInfoCacheKey(playlist: Playlist, streamId: Int): String {
        // Scopes the stream id by domCacheKey(playlist); for example a playlist key K and stream
        // 42 give "K::42".
        return "${domCacheKey(playlist)}::$streamId"
    }

    /**
     * Trims both sides and returns the first that passes hasUsableText, or "" when neither does;
     * for example " null " on the preferred side is skipped in favour of the fallback.
     */
    private fun chooseVodText(
        preferred: String?,
        fallback: String?
    ): String {
        return preferred?.trim()
            ?.takeIf { hasUsableText(it) }
            ?: fallback?.trim()
                ?.takeIf { hasUsableText(it) }
                .orEmpty()
    }

    /**
     * Same choice as chooseVodText, but zero amounts are also rejected, so a "0" duration or
     * rating on one side does not hide a real value on the other.
     */
    private fun chooseVodNumericText(
        preferred: String?,
        fallback: String?
    ): String {
        return preferred?.trim()
            ?.takeIf { hasUsableNumericText(it) }
            ?: fallback?.trim()
                ?.takeIf { hasUsableNumericText(it) }
                .orEmpty()
    }

    /**
     * Same choice for dates, rejecting the all-zero forms listed in hasUsableDateText.
     */
    private fun chooseVodDate(
        preferred: String?,
        fallback: String?
    ): String {
        return preferred?.trim()?.takeIf { hasUsableDateText(it) }
            ?: fallback?.trim()?.takeIf { hasUsableDateText(it) }
                .orEmpty()
    }

    /**
     * Returns the first element that isEmptyJsonValue does not reject, or null, so an empty array
     * on the preferred side does not mask fallback data.
     */
    private fun chooseVodElement(
        preferredElement: JsonElement?,
        fallbackElement: JsonElement?
    ): JsonElement? {
        preferredElement
            ?.takeUnless(::isEmptyJsonValue)
            ?.let { return it }

        return fallbackElement
            ?.takeUnless(::isEmptyJsonValue)
    }

    /**
     * Usable text that is not a zero amount. Commas become dots first, so "0,0" counts as zero,
     * and the clock patterns catch "00:00" and "0:00:00"; non-zero text like "1:45:00" or "120
     * min" passes.
     */
    private fun hasUsableNumericText(value: String?): Boolean {
        if (!hasUsableText(value)) return false

        val compact = value.orEmpty().trim().replace(',', '.')
        val isZeroCount =
            compact.matches(Regex("""^0+(?:\.0+)?$"""))
        val isZeroClock =
            compact.matches(Regex("""^0{1,2}:0{2}$"""))
        val isZeroClockWithSeconds =
            compact.matches(Regex("""^0{1,2}:0{2}:0{2}$"""))

        return !isZeroCount && !isZeroClock && !isZeroClockWithSeconds
    }

    /**
     * Only three literal all-zero date forms are rejected beyond the placeholder check; any other
     * text counts as a usable date.
     */
    private fun hasUsableDateText(value: String?): Boolean {
        if (!hasUsableText(value)) return false

        val compact = value?.trim().orEmpty()

        return compact != "0000" &&
            compact != "0000-00-00" &&
            compact != "00/00/0000"
    }

    /**
     * True when at least one descriptive field has real content; name, tmdb id, image, backdrops,
     * trailer, container extension and the runtime JSON fields are not considered, so a record
     * holding only those returns false.
     */
    internal fun hasStableVodDetailFields(movieInfo: MovieInfo): Boolean {
        return hasUsableText(movieInfo.plot) ||
            hasUsableText(movieInfo.description) ||
            hasUsableText(movieInfo.overview) ||
            hasUsableText(movieInfo.cast) ||
            hasUsableText(movieInfo.director) ||
            hasUsableDateText(movieInfo.releaseDate) ||
            hasUsableText(movieInfo.genre) ||
            hasUsableText(movieInfo.country) ||
            hasUsableNumericText(movieInfo.duration) ||
            hasUsableNumericText(movieInfo.rating) ||
            movieInfo.actorsData?.let { cast ->
                !isEmptyJsonValue(cast)
            } == true
    }

    /**
     * Waits 700 ms times the attempt just finished, then returns true so getVodInfo moves on to
     * the next attempt.
     */
    private suspend fun waitBeforeVodInfoRetry(completedAttempt: Int): Boolean {
        delay(VOD_INFO_RETRY_DELAY_MILLIS * completedAttempt)
        return true
    }

    /**
     * Parses one get_vod_info body into a MovieInfo, or null when the body is not valid JSON, is
     * not an object, or yields nothing hasMeaningfulMovieInfo accepts. Each field takes the first
     * usable value, looping over sources on the outside and alias keys on the inside, so a later
     * alias in an earlier source beats an earlier alias in a later source.
     */
    internal fun parseVodInfoResponse(
        body: String,
        streamId: Int
    ): MovieInfo? {
        // Malformed JSON is logged with its stack trace and ends the parse with null instead of
        // throwing, which getVodInfo treats as a non-retryable empty result.
        val root = runCatching { JsonParser.parseString(body) }.getOrElse { e ->
            Log.e(
                TAG,
                "JSON VOD invalide streamId=$streamId : ${e.message}",
                e
            )
            return null
        }

        if (!root.isJsonObject) {
            Log.w(
                TAG,
                "JSON VOD inattendu streamId=$streamId " +
                    "type=${root.javaClass.simpleName}"
            )
            return null
        }

        val rootObject = root.asJsonObject
        val sources = collectVodInfoSources(rootObject)

        // Text fields go through firstFlexibleText, which also flattens arrays and objects into
        // display text; runtime, episodeRunTime, durationSecs and actorsData keep the raw JSON
        // element.
        val movieInfo = MovieInfo(
            name = sources.firstFlexibleText(
                "name",
                "title",
                "o_name",
                "original_title",
                "originalName"
            ),
            tmdbId = sources.firstFlexibleText(
                "tmdb_id",
                "tmdb",
                "tmdbId"
            ),

            movieImage = sources.firstFlexibleText(
                "movie_image",
                "cover_big",
                "cover",
                "poster_path",
                "stream_icon",
                "image",
                "image_url"
            ),

            backdropPath = sources.firstFlexibleStringList(
                "backdrop_path",
                "backdrop",
                "backdrops",
                "background",
                "background_image"
            ),

            plot = sources.firstFlexibleText(
                "plot",
                "storyline"
            ),

            description = sources.firstFlexibleText(
                "description",
                "desc"
            ),

            overview = sources.firstFlexibleText(
                "overview",
                "summary"
            ),

            genre = sources.firstFlexibleText(
                "genre",
                "genres"
            ),

            cast = sources.firstFlexibleText(
                "cast",
                "actors_names",
                "actor_names"
            ),

            director = sources.firstFlexibleText(
                "director",
                "directors",
                "director_name"
            ),

            releaseDate = sources.firstFlexibleText(
                "releasedate",
                "release_date",
                "releaseDate",
                "premiere"
            ),

            duration = sources.firstFlexibleText(
                "duration",
                "duration_string",
                "run_time",
                "runtime_string"
            ),

            runtime =
                sources.firstElement("runtime"),

            episodeRunTime = sources.firstElement(
                "episode_run_time",
                "episodeRunTime"
            ),

            durationSecs = sources.firstElement(
                "duration_secs",
                "duration_seconds",
                "durationSecs"
            ),

            youtubeTrailer = sources.firstFlexibleText(
                "youtube_trailer",
                "youtubeTrailer",
                "trailer",
                "trailer_url"
            ),

            rating = sources.firstFlexibleText(
                "rating",
                "vote_average",
                "rating_10based"
            ),
            country = sources.firstFlexibleText(
                "country",
                "countries",
                "production_countries"
            ),

            containerExtension = sources.firstFlexibleText(
                "container_extension",
                "format",
                "extension",
                "containerExtension"
            ),

            actorsData = sources.firstElement(
                "actors",
                "actor",
                "cast_info",
                "castInfo",
                "cast_data",
                "castData",
                "persons",
                "people",
                "credits",
                "cast"
            )
        )

        return movieInfo.takeIf(::hasMeaningfulMovieInfo)
    }

    /**
     * Builds the lookup order: wrapper objects under info, movie_data, movieData, data and result
     * come first in that order, and the root comes last. Example: {"info":{...},"name":"X"} gives
     * [info, root], so name is read from info when info has one.
     */
    private fun collectVodInfoSources(rootObject: JsonObject): List<JsonObject> {
        return buildList {
            listOf("info", "movie_data", "movieData", "data", "result").forEach { key ->
                addSource(rootObject.get(key))
            }
            addSource(rootObject)
        }
    }

    /**
     * Adds the nested info, movie_data and movieData objects of element before element itself,
     * recursively, so the deepest wrappers come first. Non-objects are ignored, and the identity
     * check stops an object reached twice from being listed twice.
     */
    private fun MutableList<JsonObject>.addSource(element: JsonElement?) {
        if (element == null || element.isJsonNull || !element.isJsonObject) return

        val source = element.asJsonObject

        listOf("info", "movie_data", "movieData").forEach { nestedKey ->
            val nested = source.get(nestedKey)
            if (nested != null && nested.isJsonObject) {
                addSource(nested)
            }
        }

        if (none { it === source }) {
            add(source)
        }
    }

    /**
     * Returns the raw element for the first source and key, in that order, that isEmptyJsonValue
     * does not reject, or null if none qualifies.
     */
    private fun List<JsonObject>.firstElement(
        vararg keys: String
    ): JsonElement? {
        for (source in this) {
            for (key in keys) {
                val value = source.get(key)
                if (value != null && !value.isJsonNull && !isEmptyJsonValue(value)) {
                    return value
                }
            }
        }

        return null
    }

    /**
     * Converts each candidate with jsonElementToDisplayText and returns the first usable result,
     * or "".
     */
    private fun List<JsonObject>.firstFlexibleText(vararg keys: String): String {
        for (source in this) {
            for (key in keys) {
                val value = jsonElementToDisplayText(source.get(key))
                if (hasUsableText(value)) {
                    return value
                }
            }
        }

        return ""
    }

    /**
     * Returns the first non-empty list of trimmed, distinct, usable strings; values found under
     * different keys or sources are never combined.
     */
    private fun List<JsonObject>.firstFlexibleStringList(
        vararg keys: String
    ): List<String> {
        for (source in this) {
            for (key in keys) {
                val values = jsonElementToStringList(source.get(key))
                    .map { it.trim() }
                    .filter { hasUsableText(it) }
                    .distinct()

                if (values.isNotEmpty()) {
                    return values
                }
            }
        }

        return emptyList()
    }

    /**
     * Flattens a JSON value to one display string: primitives are trimmed, arrays become a
     * comma-separated list of their distinct usable items, and objects yield the first usable
     * value among common label keys. Example: [{"name":"Drama"},"Drama",{"name":"War"}] gives
     * "Drama, War".
     */
    private fun jsonElementToDisplayText(element: JsonElement?): String {
        if (element == null || element.isJsonNull) return ""

        if (element.isJsonPrimitive) {
            // Any failure reading the primitive as a string falls back to "".
            return runCatching { element.asString.trim() }.getOrDefault("")
        }

        if (element.isJsonArray) {
            return element.asJsonArray
                .mapNotNull { item ->
                    jsonElementToDisplayText(item).takeIf { hasUsableText(it) }
                }
                .distinct()
                .joinToString(", ")
        }

        // Keys are tried in listed order and the first usable one wins, so an object with both
        // name and iso_3166_1 shows its name.
        if (element.isJsonObject) {
            val objectValue = element.asJsonObject
            listOf(
                "name",
                "title",
                "value",
                "label",
                "original_name",
                "originalName",
                "country",
                "iso_3166_1",
                "file_path",
                "path",
                "url"
            ).forEach { key ->
                val value = jsonElementToDisplayText(objectValue.get(key))
                if (hasUsableText(value)) {
                    return value
                }
            }
        }

        return ""
    }

    /**
     * Flattens a JSON value into image path strings: arrays flatten recursively, objects
     * contribute every path-like key in listed order, and strings holding embedded JSON are parsed
     * and flattened again. Any other string is split on |, ; or newline, but not on commas.
     * Example: "/a.jpg | /b.jpg" gives ["/a.jpg", "/b.jpg"].
     */
    private fun jsonElementToStringList(element: JsonElement?): List<String> {
        if (element == null || element.isJsonNull) return emptyList()

        if (element.isJsonArray) {
            return element.asJsonArray.flatMap { item ->
                jsonElementToStringList(item)
            }
        }

        if (element.isJsonObject) {
            val objectValue = element.asJsonObject
            val keys = listOf(
                "file_path",
                "path",
                "url",
                "image",
                "image_url",
                "backdrop_path",
                "original"
            )

            return keys.flatMap { key ->
                jsonElementToStringList(objectValue.get(key))
            }.ifEmpty { emptyList() }
        }

        val raw = runCatching { element.asString.trim() }.getOrDefault("")
        if (!hasUsableText(raw)) return emptyList()

        // Only text that starts and ends with matching brackets is tried as JSON; if that parse
        // fails or yields nothing, the raw text is split instead.
        if (
            raw.startsWith("[") && raw.endsWith("]") ||
            raw.startsWith("{") && raw.endsWith("}")
        ) {
            val parsed = runCatching { JsonParser.parseString(raw) }.getOrNull()
            if (parsed != null) {
                val nested = jsonElementToStringList(parsed)
                if (nested.isNotEmpty()) return nested
            }
        }

        return raw.split(Regex("""\s*[|;\n]\s*"""))
            .map { it.trim() }
            .filter { hasUsableText(it) }
    }

    /**
     * Accepts a record when any text field is usable or any list or JSON field is present; unlike
     * hasStableVodDetailFields, a name or image alone is enough.
     */
    private fun hasMeaningfulMovieInfo(movieInfo: MovieInfo): Boolean {
        return sequenceOf(
            movieInfo.name,
            movieInfo.tmdbId,
            movieInfo.movieImage,
            movieInfo.plot,
            movieInfo.description,
            movieInfo.overview,
            movieInfo.genre,
            movieInfo.cast,
            movieInfo.director,
            movieInfo.releaseDate,
            movieInfo.duration,
            movieInfo.youtubeTrailer,
            movieInfo.rating,
            movieInfo.country,
            movieInfo.containerExtension
        ).any { value -> hasUsableText(value) } ||
            movieInfo.backdropPath.isNotEmpty() ||
            movieInfo.runtime != null ||
            movieInfo.episodeRunTime != null ||
            movieInfo.durationSecs != null ||
            movieInfo.actorsData != null
    }

    /**
     * Treats blank text and the placeholders null, none, undefined (any case), - and — as absent;
     * the numeric, date and JSON emptiness checks here all build on it.
     */
    internal fun hasUsableText(value: String?): Boolean {
        val clean = value?.trim().orEmpty()

        return clean.isNotEmpty() &&
                !clean.equals("null", ignoreCase = true) &&
                !clean.equals("none", ignoreCase = true) &&
                !clean.equals("undefined", ignoreCase = true) &&
                clean != "-" &&
                clean != "—"
    }

    /**
     * Null, zero-size arrays and objects, and primitives whose text fails hasUsableText count as
     * empty; so the string "null" or "-" is empty while the number 0 and false are not.
     */
    private fun isEmptyJsonValue(element: JsonElement): Boolean {
        return when {
            element.isJsonNull -> true
            element.isJsonArray ->
                element.asJsonArray.size() == 0

            element.isJsonObject ->
                element.asJsonObject.size() == 0

            element.isJsonPrimitive ->
                runCatching { element.asString }
                    .getOrDefault("")
                    .let { value ->
                        !hasUsableText(value)
                    }

            else -> true
        }
    }

    /* ======================================================
       STREAMING LISTE VOD
       ====================================================== */

    private fun streamVodStreamsBlocking(
        playlist: Playlist,
        categoryId: String?,
        batchSize: Int,
        onBatch: (List<XtreamMovie>, Int) -> Unit
    ): Int {
        // Streams the VOD list. The body must be a JSON array, or null, which delivers nothing and
        // returns 0. Each element goes through readSafeMovie, and skipped elements and repeated
        // stream ids are dropped. Movies go to onBatch in chunks of the clamped size, together
        // with the running total. Sizes outside 50..1000 are clamped, so 10 becomes 50. Example:
        // 620 unique movies with size 250 give batches of 250, 250 and 120 with totals 250, 500
        // and 620.
        val requestedBatchSize = batchSize.coerceIn(50, 1000)
        val url = buildVodStreamsUrl(playlist, categoryId)
        val call = client.newCall(Request.Builder().url(url).build()).apply {
            timeout().timeout(
                VOD_STREAM_CALL_TIMEOUT_MINUTES,
                TimeUnit.MINUTES
            )
        }

        // use closes the response on every exit, including exceptions from the parser or from
        // onBatch; a non-2xx status becomes an IOException.
        return call.execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException(
                    "Le serveur Films a répondu HTTP ${response.code}."
                )
            }

            val body = response.body
                ?: throw IOException("Réponse Films vide.")

            // Lenient mode makes the reader accept some non-standard JSON instead of failing the
            // whole list.
            body.charStream().use { reader ->
                JsonReader(reader).use { jsonReader ->
                    jsonReader.isLenient = true

                    // A literal null body is treated as an empty list rather than as an error.
                    if (jsonReader.peek() == JsonToken.NULL) {
                        jsonReader.nextNull()
                        return@use 0
                    }

                    if (jsonReader.peek() != JsonToken.BEGIN_ARRAY) {
                        throw IOException("Format inattendu reçu pour les films.")
                    }

                    // Deduplication spans the whole response, not one batch, so a stream id from
                    // an earlier batch is never delivered again; the first occurrence wins.
                    val seenStreamIds = HashSet<Int>()
                    val batch = ArrayList<XtreamMovie>(requestedBatchSize)
                    var deliveredCount = 0

                    jsonReader.beginArray()

                    while (jsonReader.hasNext()) {
                        // Each call consumes one array element; a null result from a missing or
                        // non-positive id is skipped without stopping the loop.
                        val movie = readSafeMovie(jsonReader, playlist)

                        if (movie != null && seenStreamIds.add(movie.stream_id)) {
                            batch.add(movie)
                        }

                        if (batch.size >= requestedBatchSize) {
                            deliveredCount += batch.size

                            // A copy is passed because batch is cleared and reused right after;
                            // deliveredCount already includes this batch.
                            onBatch(batch.toList(), deliveredCount)

                            batch.clear()
                        }
                    }

                    jsonReader.endArray()

                    // Delivers the remainder when the count is not a multiple of the batch size.
                    if (batch.isNotEmpty()) {
                        deliveredCount += batch.size

                        onBatch(batch.toList(), deliveredCount)

                        batch.clear()
                    }

                    Log.d(
                        TAG,
                        "getVodStreams category=$categoryId total=$deliveredCount"
                    )

                    deliveredCount
                }
            }
        }
    }

    /**
     * Blank category ids are turned into null, so they are handled the same as no category.
     */
    internal fun buildVodStreamsUrl(
        playlist: Playlist,
        categoryId: String?
    ): String = xtreamPlayerApiUrl(
        playlist,
        "get_vod_streams",
        "category_id" to categoryId?.takeIf { it.isNotBlank() }
    )

    /**
     * Maps one list element to an XtreamMovie with defaults: a missing name becomes "Film <id>", a
     * missing category becomes "0", and a missing or null extension becomes mp4, which also goes
     * into the playback URL. Returns null when no positive id is found.
     */
    internal fun readSafeMovie(
        reader: JsonReader,
        playlist: Playlist
    ): XtreamMovie? {
        val json = gson.fromJson<JsonObject>(reader, JsonObject::class.java) ?: return null
        // The id comes from stream_id, else num; a stream_id of 0 is not null, so it rejects the
        // element below instead of falling back to num.
        val streamId = json.safeInt("stream_id") ?: json.safeInt("num") ?: return null

        if (streamId <= 0) return null

        val streamName = json.safeString("name")
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: "Film $streamId"

        val categoryId = json.safeString("category_id")
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: "0"

        val streamIcon = json.safeString("stream_icon")
            ?.trim()
            ?.takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) }

        val extension = json.safeString("container_extension")
            ?.trim()
            ?.takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) }
            ?: "mp4"

        val rating = json.readSafeMovieRating()

        return XtreamMovie(
            stream_id = streamId,
            name = streamName,
            category_id = categoryId,
            stream_url = xtreamMediaStreamUrl(playlist, "movie", streamId.toString(), extension),
            stream_icon = streamIcon,
            container_extension = extension,
            rating = rating
        )
    }

    /**
     * Picks the first rating in 0 exclusive to 10 inclusive from rating, rating_10based or
     * vote_average, else doubles the first in-range 5-point rating. It uses the first number in
     * the text after commas become dots, so "7,5/10" gives "7.5" and rating_5based "3.5" gives
     * "7.0". An out-of-range value moves on to the next key, and null results when none qualifies.
     */
    private fun JsonObject.readSafeMovieRating(): String? {
        listOf("rating", "rating_10based", "vote_average")
            .firstNotNullOfOrNull { key ->
                safeString(key)
                    ?.trim()
                    ?.replace(',', '.')
                    ?.let { value ->
                        Regex("""\d+(?:\.\d+)?""").find(value)?.value?.toDoubleOrNull()
                    }
                    ?.takeIf { it > 0.0 && it <= 10.0 }
            }
            ?.let { return it.toString() }

        listOf("rating_5based", "rating_5_based")
            .firstNotNullOfOrNull { key ->
                safeString(key)
                    ?.trim()
                    ?.replace(',', '.')
                    ?.let { value ->
                        Regex("""\d+(?:\.\d+)?""").find(value)?.value?.toDoubleOrNull()
                    }
                    ?.takeIf { it > 0.0 && it <= 5.0 }
            }
            ?.let { value ->
                return (value * 2.0).coerceAtMost(10.0).toString()
            }

        return null
    }

    /**
     * Returns null for a missing or null key and for values asString cannot convert, such as an
     * object, instead of throwing.
     */
    private fun JsonObject.safeString(key: String): String? = runCatching {
        get(key)
            ?.takeIf { !it.isJsonNull }
            ?.asString
    }.getOrNull()

    /**
     * Accepts numbers and numeric strings: the string "12.7" fails toIntOrNull and then asInt,
     * giving null, while the number 12.7 gives 12 through asInt.
     */
    private fun JsonObject.safeInt(key: String): Int? = runCatching {
        val element = get(key) ?: return@runCatching null

        if (element.isJsonNull) return@runCatching null

        element.asString.toIntOrNull() ?: element.asInt
    }.getOrNull()

    /**
     * When raw logging is on, the body is logged in 3500-character pieces; for example 8000
     * characters go out as 3500, 3500 and 1000.
     */
    internal fun logVodRawJson(streamId: Int, rawJson: String) {
        if (!ENABLE_VOD_RAW_LOGS) return

        val maxChunkSize = 3500
        var index = 0

        while (index < rawJson.length) {
            val end = minOf(index + maxChunkSize, rawJson.length)
            val chunk = rawJson.substring(index, end)

            Log.d(VOD_RAW_TAG, chunk)

            index = end
        }
    }

    /**
     * Retries only request timeout (408), too early (425), too many requests (429) and any 5xx;
     * other codes such as 404 end getVodInfo's attempts at once.
     */
    internal fun shouldRetryVodInfoHttpCode(responseCode: Int): Boolean {
        return responseCode == 408 ||
                responseCode == 425 ||
                responseCode == 429 ||
                responseCode in 500..599
    }
}
