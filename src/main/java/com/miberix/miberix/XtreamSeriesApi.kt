/*
 * Fetches series data from an Xtream-style player API over OkHttp and parses it with Gson.
 * Category and series-info lookups read the whole body at once and turn any non-cancellation
 * failure into an empty list or null. Series listings are instead streamed token by token: each
 * array element becomes an XtreamSeries through tolerant field readers, repeated ids are dropped,
 * and results go out in fixed-size batches. getSeries gathers those batches into one list, while
 * streamSeries rethrows errors so its caller sees them. Each public call rethrows cancellation
 * instead of swallowing it.
 */
package com.miberix.miberix

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

object XtreamSeriesApi {

    private const val TAG = "DOMPLAYER_SERIES"
    private val client = DomHttpClientProvider.client
    private val gson = Gson()
    /**
     * Default batch size only; every streaming path clamps the requested size to 50..1000.
     */
    private const val DEFAULT_STREAM_BATCH_SIZE = 250
    /**
     * Overall call deadline, set only on listing calls, so it bounds the whole streamed download,
     * body reading included.
     */
    private const val SERIES_STREAM_CALL_TIMEOUT_MINUTES = 15L

    suspend fun getSeriesCategories(playlist: Playlist): List<XtreamCategory> = try {
        val url = xtreamPlayerApiUrl(playlist, "get_series_categories")
        val call = client.newCall(Request.Builder().url(url).build())

        call.executeCancellable { response ->
            val json = response.body?.string() ?: "[]"
            Log.d(TAG, "getSeriesCategories code=${response.code} size=${json.length}")

            // A non-success status gives the same empty list as a server with no categories, so
            // callers cannot tell the two apart.
            if (!response.isSuccessful) {
                return@executeCancellable emptyList()
            }

            val type = object : TypeToken<List<XtreamCategory>>() {}.type
            // orEmpty covers Gson returning null when the body is empty or the literal null.
            gson.fromJson<List<XtreamCategory>>(json, type).orEmpty()
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        Log.e(TAG, "getSeriesCategories erreur : ${error.message}")
        emptyList()
    }

    suspend fun getSeries(
        playlist: Playlist,
        categoryId: String? = null
    ): List<XtreamSeries> = try {
        // Gathers every batch in order; the running total passed to onBatch is not needed here.
        val series = ArrayList<XtreamSeries>()

        streamSeries(
            playlist = playlist,
            categoryId = categoryId,
            batchSize = DEFAULT_STREAM_BATCH_SIZE,
            onBatch = { batch, _ ->
                series += batch
            }
        )

        series
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // A failure partway through the stream discards the batches already collected and returns
        // an empty list.
        Log.e(TAG, "getSeries erreur : ${error.message}")
        emptyList()
    }

    suspend fun streamSeries(
        playlist: Playlist,
        categoryId: String? = null,
        batchSize: Int = DEFAULT_STREAM_BATCH_SIZE,
        onBatch: suspend (List<XtreamSeries>, Int) -> Unit
    ): Int = withContext(Dispatchers.IO) {
        try {
            // For example, 10 becomes 50 and 5000 becomes 1000.
            val safeBatchSize = batchSize.coerceIn(50, 1000)
            val url = buildSeriesUrl(playlist, categoryId)
            val call = client.newCall(Request.Builder().url(url).build())

            call.timeout().timeout(SERIES_STREAM_CALL_TIMEOUT_MINUTES, TimeUnit.MINUTES)

            call.executeCancellable { response ->
                if (!response.isSuccessful) {
                    // Unlike the other lookups, a bad status throws; the handler below logs it and
                    // rethrows it.
                    throw IOException("Le serveur Séries a répondu HTTP ${response.code}.")
                }

                val body = response.body
                    ?: throw IOException("Réponse Séries vide.")

                body.charStream().use { reader ->
                    JsonReader(reader).use { jsonReader ->
                        jsonReader.isLenient = true

                        // A body that is just null counts as zero series, and onBatch is never
                        // called.
                        if (jsonReader.peek() == JsonToken.NULL) {
                            jsonReader.nextNull()
                            return@executeCancellable 0
                        }

                        if (jsonReader.peek() != JsonToken.BEGIN_ARRAY) {
                            throw IOException("Format inattendu reçu pour les séries.")
                        }

                        var delivered = 0
                        // Dedupes across the whole response, not per batch; the first element with
                        // a given id wins.
                        val seenSeriesIds = HashSet<Int>()
                        val batch = ArrayList<XtreamSeries>(safeBatchSize)

                        jsonReader.beginArray()

                        while (jsonReader.hasNext()) {
                            val item = readSafeSeries(jsonReader)

                            // Elements that readSafeSeries rejects, and repeated ids (add returns
                            // false), are skipped without a count.
                            if (item != null && seenSeriesIds.add(item.series_id)) {
                                batch.add(item)
                            }

                            // With size 250 and 600 unique series: onBatch(250 items, 250), then
                            // (250, 500), then the remainder flush below sends (100, 600).
                            if (batch.size >= safeBatchSize) {
                                // A copy is handed out so that clearing the buffer cannot change
                                // the list the callback received.
                                val snapshot = batch.toList()
                                batch.clear()

                                delivered += snapshot.size
                                onBatch(snapshot, delivered)
                            }
                        }

                        // Consumes the closing bracket, so a truncated array makes the reader
                        // throw here or in the loop.
                        jsonReader.endArray()

                        if (batch.isNotEmpty()) {
                            val snapshot = batch.toList()
                            batch.clear()

                            delivered += snapshot.size
                            onBatch(snapshot, delivered)
                        }

                        Log.d(TAG, "streamSeries category=$categoryId total=$delivered")
                        // The result counts only delivered series, so skipped and duplicate
                        // elements lower it.
                        delivered
                    }
                }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Log.e(TAG, "streamSeries erreur : ${error.message}", error)
            throw error
        }
    }

    suspend fun getSeriesInfo(playlist: Playlist, seriesId: Int): SeriesInfoResponse? = try {
        val url = xtreamPlayerApiUrl(
            playlist,
            "get_series_info",
            "series_id" to seriesId.toString()
        )

        val call = client.newCall(Request.Builder().url(url).build())

        call.executeCancellable { response ->
            val json = response.body?.string() ?: return@executeCancellable null
            Log.d(TAG, "getSeriesInfo seriesId=${seriesId} code=${response.code} size=${json.length}")

            if (!response.isSuccessful) {
                return@executeCancellable null
            }

            // Gson can still give null here, for example when the body is empty.
            gson.fromJson(json, SeriesInfoResponse::class.java)
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        Log.e(TAG, "getSeriesInfo erreur : ${error.message}")
        null
    }

    /**
     * Blocking variant of streamSeries: it runs execute on the calling thread, calls a plain
     * non-suspending callback, and lets every error propagate because it has no catch.
     */
    private fun streamSeriesBlocking(
        playlist: Playlist,
        categoryId: String?,
        batchSize: Int,
        onBatch: (List<XtreamSeries>, Int) -> Unit
    ): Int {
        val safeBatchSize = batchSize.coerceIn(50, 1000)
        val request = Request.Builder()
            .url(buildSeriesUrl(playlist, categoryId))
            .build()

        return client.newCall(request).apply {
            timeout().timeout(SERIES_STREAM_CALL_TIMEOUT_MINUTES, TimeUnit.MINUTES)
        }.execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException("Le serveur Séries a répondu HTTP ${response.code}.")
            }

            val body = response.body ?: throw IOException("Réponse Séries vide.")

            body.charStream().use { stream ->
                JsonReader(stream).use { reader ->
                    reader.isLenient = true

                    if (reader.peek() == JsonToken.NULL) {
                        reader.nextNull()
                        // Non-local return out of the inline use blocks; both use calls still
                        // close their resources.
                        return 0
                    }

                    if (reader.peek() != JsonToken.BEGIN_ARRAY) {
                        throw IOException("Format inattendu reçu pour les séries.")
                    }

                    var delivered = 0
                    val seenSeriesIds = HashSet<Int>()
                    val batch = ArrayList<XtreamSeries>(safeBatchSize)

                    reader.beginArray()

                    while (reader.hasNext()) {
                        val item = readSafeSeries(reader)

                        if (item != null && seenSeriesIds.add(item.series_id)) {
                            batch.add(item)
                        }

                        if (batch.size >= safeBatchSize) {
                            val snapshot = batch.toList()
                            batch.clear()

                            delivered += snapshot.size
                            onBatch(snapshot, delivered)
                        }
                    }

                    reader.endArray()

                    if (batch.isNotEmpty()) {
                        val snapshot = batch.toList()
                        batch.clear()

                        delivered += snapshot.size
                        onBatch(snapshot, delivered)
                    }

                    delivered
                }
            }
        }
    }

    /**
     * A null or blank category id is passed on as a null parameter value.
     */
    private fun buildSeriesUrl(playlist: Playlist, categoryId: String?): String =
        xtreamPlayerApiUrl(
            playlist,
            "get_series",
            "category_id" to categoryId?.takeIf { it.isNotBlank() }
        )

    /**
     * Reads exactly one array element from the shared reader, so the caller's loop moves forward
     * one element per call.
     */
    private fun readSafeSeries(reader: JsonReader): XtreamSeries? {
        // A JSON null element yields null here, and the element is skipped.
        val root = gson.fromJson<JsonObject>(reader, JsonObject::class.java) ?: return null

        // series_id attendu en Int ; à défaut, num sert de repli.
        val id = root.safeInt("series_id")
            ?: root.safeInt("num")
            ?: return null

        // Ids of zero or below are rejected too, so they never reach the dedupe set.
        if (id <= 0) return null

        // A missing or blank name falls back to a label built from the id, for example "Série 42".
        val name = root.safeString("name")
            ?.trim()
            ?.takeIf(String::isNotEmpty)
            ?: "Série $id"

        // A missing category falls back to "0".
        val categoryId = root.safeString("category_id")
            ?.trim()
            ?.takeIf(String::isNotEmpty)
            ?: "0"

        return XtreamSeries(
            num = root.safeInt("num") ?: 0,
            name = name,
            series_id = id,
            cover = root.safeUsefulString("cover"),
            plot = root.safeUsefulString("plot"),
            cast = root.safeUsefulString("cast"),
            director = root.safeUsefulString("director"),
            genre = root.safeUsefulString("genre"),
            releaseDate = root.safeUsefulString("releaseDate")
                ?: root.safeUsefulString("release_date"),
            last_modified = root.safeUsefulString("last_modified"),
            rating = root.safeUsefulString("rating"),
            rating_5based = root.safeUsefulString("rating_5based"),
            backdropPath = root.safeStringList("backdrop_path"),
            youtubeTrailer = root.safeUsefulString("youtube_trailer"),
            episodeRunTime = root.safeUsefulString("episode_run_time"),
            category_id = categoryId
        )
    }

    /**
     * Treats the text null, in any case and after trimming, as absent: "  NULL " gives null.
     */
    private fun JsonObject.safeUsefulString(memberName: String): String? = safeString(memberName)
        ?.trim()
        ?.takeIf { value ->
            value.isNotEmpty() && !value.equals("null", ignoreCase = true)
        }

    private fun JsonObject.safeString(memberName: String): String? = try {
        // asString throws for arrays and objects; the catch turns that into null.
        this[memberName]?.takeIf { !it.isJsonNull }?.asString
    } catch (_: Throwable) {
        null
    }

    private fun JsonObject.safeInt(memberName: String): Int? = try {
        this[memberName]
            ?.takeIf { !it.isJsonNull }
            ?.let { element ->
                element.asString.toIntOrNull() ?: element.asInt
            }
    } catch (_: Throwable) {
        null
    }

    /**
     * Only a JSON array is read; a single string value gives an empty list.
     */
    private fun JsonObject.safeStringList(memberName: String): List<String> { return try {
        val element = this[memberName] ?: return emptyList()
        if (!element.isJsonArray) return emptyList()

        val result = ArrayList<String>()
        element.asJsonArray.forEach { item ->
            if (!item.isJsonNull) {
                // A nested array or object makes asString throw, and the catch then empties the
                // whole list, not just that item.
                val value = item.asString?.trim()
                if (!value.isNullOrEmpty() &&
                    !value.equals("null", ignoreCase = true)
                ) {
                    result.add(value)
                }
            }
        }
        result
    } catch (_: Throwable) {
        emptyList()
    } }
}
