package com.miberix.miberix

import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Looks up a series poster URL from TMDB.
 *
 * Limits the number of concurrent TMDB searches and gives up on a lookup
 * that takes too long, returning null.
 */
internal object DomSeriesPosterFallbackResolver {

    private const val MAX_CONCURRENT_LOOKUPS = 3
    private const val LOOKUP_TIMEOUT_MS = 15_000L
    private val lookupSemaphore = Semaphore(MAX_CONCURRENT_LOOKUPS)

    suspend fun resolve(
        title: String,
        firstAirYear: Int?,
    ): String? = lookupSemaphore.withPermit {
        // The timeout starts only once a permit is held, so time spent waiting for a permit is not
        // counted. A timed-out lookup returns null and releases its permit.
        withTimeoutOrNull(LOOKUP_TIMEOUT_MS) {
            TmdbSeriesApi.getCatalogPosterUrl(
                title,
                firstAirYear,
            )
        }
    }
}
