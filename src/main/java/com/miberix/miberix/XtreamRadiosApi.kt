/*
 * Fetches radio categories and radio streams from an Xtream server by trying the dedicated radio
 * actions first and falling back to the live actions. Each endpoint call is classified as
 * SUPPORTED, UNSUPPORTED or FAILED. UNSUPPORTED, or a supported but empty dedicated result, leads
 * to the live fallback, while FAILED ends with an empty result. Categories are parsed in one piece
 * with Gson. Streams are read element by element from a JsonReader, deduplicated, given a playable
 * URL and handed to a callback in batches, which getRadios gathers into one list.
 */
package com.miberix.miberix

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * API Xtream dédiée aux stations de radio.
 *
 * Les serveurs qui n'exposent pas les actions radio déclenchent
 * automatiquement un repli vers les actions Live.
 */
object XtreamRadiosApi {

    private const val TAG = "DOMPLAYER_RADIOS"
    /**
     * A single shared client is used for every request made here.
     */
    private val client = DomHttpClientProvider.client
    private val gson = Gson()

    /**
     * The batch size is clamped to the 25..500 range in streamRadios, so this default is used as
     * is.
     */
    private const val DEFAULT_STREAM_BATCH_SIZE = 100
    /**
     * This is applied to the stream-list call only, as a limit on the whole call including reading
     * the body, because live lists can be large.
     */
    private const val RADIO_STREAM_CALL_TIMEOUT_MINUTES = 5L

    /**
     * UNSUPPORTED means the server lacks the action and triggers the live fallback. FAILED is a
     * real error, and no fallback is tried for it.
     */
    private enum class EndpointState { SUPPORTED, UNSUPPORTED, FAILED }

    /**
     * In every state other than SUPPORTED, value is an empty list.
     */
    private data class EndpointResult<T>(
        val state: EndpointState,
        val value: T
    )

    suspend fun getRadioCategories(playlist: Playlist): List<XtreamCategory> {
        val dedicated = requestCategoriesEndpoint(playlist, "get_radio_categories")
        when (dedicated.state) {
            EndpointState.SUPPORTED -> {
                // A supported but empty dedicated list does not return here; it falls through to
                // the live fallback.
                if (dedicated.value.isNotEmpty()) return dedicated.value
            }
            EndpointState.FAILED -> return emptyList()
            EndpointState.UNSUPPORTED -> Unit
        }

        /**
         * The state of the live call is ignored, because every non-SUPPORTED result carries an
         * empty list, which filters to an empty result.
         */
        val liveFallback = requestCategoriesEndpoint(playlist, "get_live_categories")
        return liveFallback.value.filter { category ->
            isRadioCategoryName(category.category_name)
        }
    }

    /**
     * Collects every batch from streamRadios into memory and deduplicates the combined list, keyed
     * by stream_id when positive and otherwise by category, name and resolved stream_url.
     */
    suspend fun getRadios(
        playlist: Playlist,
        categoryId: String? = null
    ): List<XtreamRadio> {
        return try {
            val radios = mutableListOf<XtreamRadio>()
            streamRadios(playlist, categoryId) { radiosBatch, _ ->
                radios.addAll(radiosBatch)
            }

            radios.distinctBy { radio ->
                if (radio.stream_id > 0) "id:${radio.stream_id}"
                else "${radio.category_id}|${radio.name}|${radio.stream_url}"
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that coroutine cancellation still propagates through the
            // generic catch below.
            throw e
        } catch (e: Exception) {
            // This catch also handles the error streamRadiosEndpoint rethrows after a partial
            // delivery. In that case the radios already collected are discarded and an empty list
            // is returned.
            Log.e(TAG, "getRadios erreur : ${e.message}", e)
            emptyList()
        }
    }

    /**
     * Returns the number of radios delivered. onBatch receives each batch together with the
     * running total so far, and all work runs on the IO dispatcher.
     */
    suspend fun streamRadios(
        playlist: Playlist,
        categoryId: String? = null,
        batchSize: Int = DEFAULT_STREAM_BATCH_SIZE,
        onBatch: suspend (List<XtreamRadio>, Int) -> Unit
    ): Int = withContext(Dispatchers.IO) {
        // For example, 10 becomes 25 and 1000 becomes 500.
        val effectiveBatchSize = batchSize.coerceIn(25, 500)

        val dedicated = streamRadiosEndpoint(
            playlist = playlist,
            action = "get_radio_streams",
            categoryId = categoryId,
            filterRadioStreams = false,
            batchSize = effectiveBatchSize,
            onBatch = onBatch
        )

        // A supported dedicated action that yields zero radios has emitted nothing, so falling
        // back to live cannot duplicate any batches.
        if (dedicated.state == EndpointState.SUPPORTED && dedicated.count > 0) {
            return@withContext dedicated.count
        }
        // A FAILED state here is only returned when no batch was emitted; after a partial
        // delivery, the error is thrown instead.
        if (dedicated.state == EndpointState.FAILED) return@withContext 0

        // Repli vers les flux Live. Pour une requête globale, seuls les flux
        // dont le type ou le nom évoque une radio sont gardés.
        val live = streamRadiosEndpoint(
            playlist = playlist,
            action = "get_live_streams",
            categoryId = categoryId,
            filterRadioStreams = categoryId.isNullOrBlank(),
            batchSize = effectiveBatchSize,
            onBatch = onBatch
        )
        // With a category id, every stream in that live category is kept. Only a global request
        // filters streams through isRadioStream.
        if (live.state == EndpointState.SUPPORTED) live.count else 0
    }

    private suspend fun requestCategoriesEndpoint(
        playlist: Playlist,
        action: String
    ): EndpointResult<List<XtreamCategory>> {
        return try {
            val request = Request.Builder()
                .url(xtreamPlayerApiUrl(playlist, action))
                .build()

            // Whatever this lambda returns becomes the endpoint result.
            client.newCall(request).executeCancellable { response ->
                if (isUnsupportedResponseCode(response.code)) {
                    Log.d(TAG, "$action non supporté code=${response.code}")
                    return@executeCancellable EndpointResult(
                        EndpointState.UNSUPPORTED,
                        emptyList()
                    )
                }
                if (!response.isSuccessful) {
                    Log.w(TAG, "$action échec code=${response.code}")
                    return@executeCancellable EndpointResult(EndpointState.FAILED, emptyList())
                }

                // The whole category body is read into a single string. A blank body counts as a
                // supported empty list.
                val body = response.body?.string().orEmpty()
                if (body.isBlank()) {
                    return@executeCancellable EndpointResult(EndpointState.SUPPORTED, emptyList())
                }

                val root = runCatching { JsonParser.parseString(body) }.getOrElse { error ->
                    Log.e(TAG, "$action JSON invalide : ${error.message}")
                    return@executeCancellable EndpointResult(EndpointState.FAILED, emptyList())
                }
                if (root.isJsonNull) {
                    return@executeCancellable EndpointResult(EndpointState.SUPPORTED, emptyList())
                }
                if (!root.isJsonArray) {
                    // A JSON object returned by a dedicated radio action is treated as "action not
                    // available", which lets the live fallback run. The same object from a live
                    // action is FAILED.
                    if (root.isJsonObject && isDedicatedRadioAction(action)) {
                        Log.w(TAG, "$action réponse objet : fallback vers endpoint Live")
                        return@executeCancellable EndpointResult(
                            EndpointState.UNSUPPORTED,
                            emptyList()
                        )
                    }
                    Log.e(TAG, "$action réponse JSON inattendue : ${root::class.java.simpleName}")
                    return@executeCancellable EndpointResult(EndpointState.FAILED, emptyList())
                }

                val categories = runCatching {
                    val type = object : TypeToken<List<XtreamCategory>>() {}.type
                    // Gson can return null for the list, so it is replaced by an empty list.
                    gson.fromJson<List<XtreamCategory>>(root, type) ?: emptyList()
                }.getOrElse { error ->
                    Log.e(TAG, "$action JSON invalide : ${error.message}")
                    return@executeCancellable EndpointResult(EndpointState.FAILED, emptyList())
                }

                Log.d(TAG, "$action code=${response.code} categories=${categories.size}")
                EndpointResult(EndpointState.SUPPORTED, categories)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "$action erreur : ${e.message}")
            EndpointResult(EndpointState.FAILED, emptyList())
        }
    }

    /**
     * count is the number of radios already handed to onBatch, not the number parsed.
     */
    private data class StreamEndpointResult(
        val state: EndpointState,
        val count: Int
    )

    private suspend fun streamRadiosEndpoint(
        playlist: Playlist,
        action: String,
        categoryId: String?,
        filterRadioStreams: Boolean,
        batchSize: Int,
        onBatch: suspend (List<XtreamRadio>, Int) -> Unit
    ): StreamEndpointResult {
        /**
         * This counter is declared outside the try so the catch block can tell whether any batch
         * has already been delivered.
         */
        var emitted = 0

        return try {
            val request = Request.Builder()
                .url(
                    xtreamPlayerApiUrl(
                        playlist,
                        action,
                        "category_id" to categoryId?.takeIf { it.isNotBlank() }
                    )
                )
                .build()

            val call = client.newCall(request)
            // The total call timeout is raised for this single call, so the client-wide settings
            // stay unchanged for other requests.
            call.timeout().timeout(RADIO_STREAM_CALL_TIMEOUT_MINUTES, TimeUnit.MINUTES)

            call.executeCancellable { response ->
                if (isUnsupportedResponseCode(response.code)) {
                    Log.d(TAG, "$action category=$categoryId non supporté code=${response.code}")
                    return@executeCancellable StreamEndpointResult(EndpointState.UNSUPPORTED, 0)
                }
                if (!response.isSuccessful) {
                    Log.w(TAG, "$action category=$categoryId échec code=${response.code}")
                    return@executeCancellable StreamEndpointResult(EndpointState.FAILED, 0)
                }

                // A missing body counts as a supported response with no radios.
                val body = response.body
                    ?: return@executeCancellable StreamEndpointResult(EndpointState.SUPPORTED, 0)

                // seenKeys only deduplicates within this single response; getRadios deduplicates
                // again across all batches.
                val seenKeys = HashSet<String>()
                val radios = ArrayList<XtreamRadio>(batchSize)

                // The batch is copied before the buffer is cleared, so the callback keeps its own
                // list. emitted is updated first, so the second argument is the running total. For
                // example, 250 radios with a batch size of 100 give the calls (100,100), (100,200)
                // and (50,250).
                suspend fun flush() {
                    if (radios.isEmpty()) return
                    val batch = radios.toList()
                    emitted += batch.size
                    onBatch(batch, emitted)
                    radios.clear()
                }

                body.charStream().use { stream ->
                    JsonReader(stream).use { reader ->
                        reader.isLenient = true
                        when (reader.peek()) {
                            JsonToken.NULL -> {
                                reader.nextNull()
                                StreamEndpointResult(EndpointState.SUPPORTED, 0)
                            }
                            JsonToken.BEGIN_ARRAY -> {
                                reader.beginArray()
                                while (reader.hasNext()) {
                                    val radio = readSafeRadio(reader)
                                    if (radio != null) {
                                        val key = if (radio.stream_id > 0) {
                                            "id:${radio.stream_id}"
                                        } else {
                                            "${radio.category_id}|${radio.name}|${radio.directSource}"
                                        }
                                        // The key is recorded even when the filter then rejects
                                        // the radio, so a later duplicate of it is also skipped.
                                        if (seenKeys.add(key) &&
                                            (!filterRadioStreams || isRadioStream(radio))
                                        ) {
                                            // directSource is used unless it is blank or the
                                            // literal text "null"; otherwise a URL is built from
                                            // stream_id and the extension.
                                            radio.stream_url =
                                                radio.directSource
                                                    ?.takeUnless {
                                                        it.isBlank() ||
                                                            it.equals("null", ignoreCase = true)
                                                    }
                                                    ?: buildRadioUrl(playlist, radio)
                                            radios.add(radio)
                                        }
                                    }
                                    // The size is checked after every element, including skipped
                                    // ones, but a flush only happens when the buffer is full.
                                    if (radios.size >= batchSize) flush()
                                }
                                reader.endArray()
                                // This final flush delivers the last partial batch; flush does
                                // nothing when the buffer is empty.
                                flush()
                                Log.d(TAG, "$action category=$categoryId total=$emitted")
                                StreamEndpointResult(EndpointState.SUPPORTED, emitted)
                            }
                            JsonToken.BEGIN_OBJECT -> {
                                if (isDedicatedRadioAction(action)) {
                                    Log.w(
                                        TAG,
                                        "$action category=$categoryId réponse objet : fallback vers endpoint Live"
                                    )
                                    StreamEndpointResult(EndpointState.UNSUPPORTED, 0)
                                } else {
                                    Log.e(TAG, "$action category=$categoryId réponse objet inattendue")
                                    StreamEndpointResult(EndpointState.FAILED, 0)
                                }
                            }
                            else -> {
                                // A bare string, number or boolean body ends up here as FAILED,
                                // without any fallback.
                                Log.e(TAG, "$action category=$categoryId réponse non-tableau")
                                StreamEndpointResult(EndpointState.FAILED, 0)
                            }
                        }
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Après un envoi partiel, l'erreur est propagée à l'appelant.
            if (emitted > 0) throw e

            // Errors before any delivery become FAILED, and streamRadios then returns 0 without
            // trying the live action.
            Log.e(TAG, "$action erreur avant réception : ${e.message}")
            StreamEndpointResult(EndpointState.FAILED, 0)
        }
    }

    /**
     * Returns null for JSON null entries and for elements that cannot be mapped to XtreamRadio.
     * Each call consumes exactly one array element, so the caller's loop stays aligned.
     */
    private fun readSafeRadio(reader: JsonReader): XtreamRadio? {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }

        val element = try {
            JsonParser.parseReader(reader)
        } catch (e: Exception) {
            // A syntax error leaves the reader at an unknown position, so the whole stream is
            // aborted instead of skipping the entry.
            throw IOException("Le flux JSON Radios est invalide.", e)
        }

        return try {
            gson.fromJson(element, XtreamRadio::class.java)
        } catch (e: Exception) {
            Log.w(TAG, "Une radio mal formée a été ignorée : ${e.message}")
            null
        }
    }

    private fun buildRadioUrl(playlist: Playlist, radio: XtreamRadio): String {
        // Leading dots and whitespace are removed, so " .mp3" becomes "mp3". A null, blank or
        // "null" value defaults to "ts".
        val extension = radio.containerExtension
            ?.trim()
            ?.trimStart('.')
            ?.takeUnless { it.isBlank() || it.equals("null", ignoreCase = true) }
            ?: "ts"
        return xtreamMediaStreamUrl(playlist, "live", radio.stream_id.toString(), extension)
    }

    private fun isDedicatedRadioAction(action: String): Boolean {
        return action == "get_radio_categories" || action == "get_radio_streams"
    }

    private fun isRadioCategoryName(name: String): Boolean {
        // This is a plain substring match, so any category name containing "fm", such as "Music
        // Hits FM", qualifies.
        val value = name.lowercase()
        return value.contains("radio") ||
            value.contains("fm") ||
            value.contains("music") ||
            value.contains("musique") ||
            value.contains("audio")
    }

    private fun isRadioStream(radio: XtreamRadio): Boolean {
        // A radio matches if its stream type contains "radio", or if its name starts with "radio",
        // contains " radio" or " fm", or ends with "fm". For example, "Jazz FM" matches through "
        // fm".
        val type = radio.streamType.lowercase()
        val name = radio.name.lowercase()
        return type.contains("radio") ||
            name.contains(" radio") ||
            name.startsWith("radio") ||
            name.contains(" fm") ||
            name.endsWith("fm")
    }

    private fun isUnsupportedResponseCode(responseCode: Int): Boolean {
        // Only these codes mean the action is missing and lead to the fallback. Any other code
        // that is not successful is FAILED.
        return responseCode == 400 ||
            responseCode == 404 ||
            responseCode == 405 ||
            responseCode == 501
    }
}
