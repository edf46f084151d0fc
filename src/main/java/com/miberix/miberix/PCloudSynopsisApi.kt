/*
 * Fetches a plain-text synopsis for each stream over HTTP and keeps the outcomes in a process-wide
 * map keyed by stream id. getSynopsis checks that cache first, then calls requestSynopsis up to
 * twice. Each response is sorted into found text, a definite absence or a transient failure. Found
 * text and absences are stored with a timestamp and expire after five minutes. Transient failures
 * are never cached, so a later call asks the server again.
 */
package com.miberix.miberix

import android.util.Log
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.Request

internal object PCloudSynopsisApi {
    private const val TAG = "DF_PCLOUD_SYNOPSIS"
    private const val PCLOUD_SYNOPSIS_BASE_URL =
        "https://files.example/DF_PLAYER_PRO/synopsis/fr/"
    private const val POSITIVE_CACHE_TTL_MS = 5 * 60 * 1000L
    /**
     * Applies only to entries whose synopsis is null, independently of the positive TTL.
     */
    private const val NEGATIVE_CACHE_TTL_MS = 5 * 60 * 1000L
    /**
     * Total tries including the first; with 2, at most one backoff delay occurs.
     */
    private const val REQUEST_ATTEMPTS = 2
    /**
     * Base step of a linear backoff: the wait after failed attempt n is this times n+1, so 600 ms
     * before the second try.
     */
    private const val RETRY_DELAY_MS = 600L

    /**
     * A null synopsis records a known absence, which differs from having no entry at all.
     */
    private data class SynopsisCacheEntry(
        val synopsis: String?,
        val cachedAtMillis: Long
    )

    /**
     * Separates an absence, which gets cached, from a transient failure, which does not.
     */
    private sealed interface SynopsisLookupResult {
        data class Found(val synopsis: String) : SynopsisLookupResult
        object NotFound : SynopsisLookupResult
        object NetworkFailure : SynopsisLookupResult
    }

    /**
     * Entries are removed only when a lookup finds them expired; successful lookups overwrite
     * them.
     */
    private val synopsisCache = ConcurrentHashMap<Int, SynopsisCacheEntry>()

    suspend fun getSynopsis(streamId: Int): String? = withContext(Dispatchers.IO) {
        // Non-positive ids return null without touching the cache or the network.
        if (streamId <= 0) return@withContext null

        val nowMs = System.currentTimeMillis()
        synopsisCache[streamId]?.let { entry ->
            if (entry.synopsis != null && nowMs - entry.cachedAtMillis < POSITIVE_CACHE_TTL_MS) {
                return@withContext entry.synopsis
            }

            if (entry.synopsis == null && nowMs - entry.cachedAtMillis < NEGATIVE_CACHE_TTL_MS) {
                return@withContext null
            }

            // The expired entry is dropped so that a failed refresh cannot serve stale data
            // afterwards.
            synopsisCache.remove(streamId)
        }

        repeat(REQUEST_ATTEMPTS) { attempt ->
            when (val result = requestSynopsis(streamId)) {
                is SynopsisLookupResult.Found -> {
                    synopsisCache[streamId] = SynopsisCacheEntry(
                        synopsis = result.synopsis,
                        cachedAtMillis = System.currentTimeMillis()
                    )
                    Log.d(TAG, "Synopsis pCloud trouvé streamId=$streamId")
                    return@withContext result.synopsis
                }

                SynopsisLookupResult.NotFound -> {
                    synopsisCache[streamId] = SynopsisCacheEntry(
                        synopsis = null,
                        cachedAtMillis = System.currentTimeMillis()
                    )
                    Log.d(TAG, "Aucun synopsis pCloud streamId=$streamId")
                    return@withContext null
                }

                SynopsisLookupResult.NetworkFailure -> {
                    // Back off before the next attempt, none after the last one
                    if (attempt < REQUEST_ATTEMPTS - 1) {
                        // With two attempts: attempt 0 fails and waits 600 ms; attempt 1 skips the
                        // wait and falls through to null.
                        delay(RETRY_DELAY_MS * (attempt + 1L))
                    }
                }
            }
        }

        // Reached only when every attempt failed; nothing is cached here.
        Log.d(TAG, "Recherche synopsis pCloud indisponible streamId=$streamId")
        null
    }

    private suspend fun requestSynopsis(streamId: Int): SynopsisLookupResult {
        // The file name comes from the id, for example 42 gives stream-42.txt.
        val url = "${PCLOUD_SYNOPSIS_BASE_URL}stream-$streamId.txt"

        val request = Request.Builder()
            .url(url)
            .header("User-Agent", "DFPlayerPro/1.0.0 Android")
            .header("Accept", "text/plain,text/*;q=0.9,*/*;q=0.1")
            .header("Accept-Charset", "utf-8")
            .get()
            .build()

        return try {
            PCloudHttpClient.client.newCall(request).executeCancellable { response ->
                when {
                    // 404 and 410 mean the file does not exist, a cacheable absence rather than a
                    // retryable error.
                    response.code == 404 || response.code == 410 -> {
                        SynopsisLookupResult.NotFound
                    }

                    // Any other non-2xx status, such as 500 or 403, counts as transient and is
                    // retried.
                    !response.isSuccessful -> {
                        SynopsisLookupResult.NetworkFailure
                    }

                    else -> {
                        // A missing body decodes as empty text and so ends up as NotFound.
                        val bytes = response.body?.bytes() ?: ByteArray(0)
                        // Drops a leading byte-order mark and turns CRLF and lone CR into LF
                        // before trimming.
                        val synopsis = String(bytes, Charsets.UTF_8)
                            .removePrefix("\uFEFF")
                            .replace("\r\n", "\n")
                            .replace('\r', '\n')
                            .trim()

                        // Blank text, "null" in any case, a hyphen or an em dash all count as no
                        // synopsis.
                        if (
                            synopsis.isNotBlank() &&
                            !synopsis.equals("null", ignoreCase = true) &&
                            synopsis != "-" &&
                            synopsis != "—"
                        ) {
                            SynopsisLookupResult.Found(synopsis)
                        } else {
                            SynopsisLookupResult.NotFound
                        }
                    }
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation propagates instead of becoming a retryable
            // failure.
            throw e
        } catch (e: Exception) {
            // Other exceptions, such as I/O errors, become NetworkFailure, which the caller
            // retries.
            Log.d(TAG, "Erreur synopsis pCloud streamId=$streamId : ${e.message}")
            SynopsisLookupResult.NetworkFailure
        }
    }
}
