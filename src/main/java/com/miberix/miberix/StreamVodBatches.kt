/*
 * Streams a top-level JSON array of movies one element at a time, so the whole list is never held
 * in memory. Movies are deduplicated and handed to onBatch in chunks of safeBatchSize, and the
 * function returns how many were delivered. Each callback gets its own copy of the chunk plus the
 * running total. HTTP failure, a missing body, or any top-level value other than an array or null
 * raises IOException. A JSON null yields 0.
 */
package com.miberix.miberix

import android.util.Log
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.IOException
import okhttp3.Response

internal suspend fun streamVodBatches(
    response: Response,
    safeBatchSize: Int,
    categoryId: String?,
    playlist: Playlist,
    onBatch: suspend (List<XtreamMovie>, Int) -> Unit
): Int {
    if (!response.isSuccessful) {
        throw IOException("Le serveur Films a répondu HTTP ${response.code}.")
    }
    val body = response.body ?: throw IOException("Réponse Films vide.")

    return body.charStream().use { charStream ->
        JsonReader(charStream).use { jsonReader ->
            jsonReader.isLenient = true
            if (jsonReader.peek() == JsonToken.NULL) {
                jsonReader.nextNull()
                return@use 0
            }
            if (jsonReader.peek() != JsonToken.BEGIN_ARRAY) {
                throw IOException("Format inattendu reçu pour les films.")
            }

            var total = 0
            // Stream ids already seen are remembered across batches, so a repeated id is dropped
            // even if its first copy was flushed earlier. Unreadable entries come back null and
            // are skipped.
            val seen = HashSet<Int>()
            val batch = ArrayList<XtreamMovie>(safeBatchSize)
            jsonReader.beginArray()
            while (jsonReader.hasNext()) {
                val movie = XtreamMoviesApi.readSafeMovie(jsonReader, playlist)
                if (movie != null && seen.add(movie.stream_id)) {
                    batch.add(movie)
                }
                if (batch.size >= safeBatchSize) {
                    // The callback gets a copy because the buffer is cleared and refilled
                    // afterwards.
                    val safeBatch = batch.toList()
                    total += safeBatch.size
                    // With safeBatchSize 50 and 120 unique movies, onBatch sees totals 50 and 100
                    // here, and then 120 from the final flush.
                    onBatch(safeBatch, total)
                    batch.clear()
                }
            }
            jsonReader.endArray()
            // Flushes the remainder smaller than a full batch.
            if (batch.isNotEmpty()) {
                val safeBatch = batch.toList()
                total += safeBatch.size
                onBatch(safeBatch, total)
                batch.clear()
            }
            Log.d("DOMPLAYER_MOVIES", "streamVodStreams category=$categoryId total=$total")
            total
        }
    }
}
