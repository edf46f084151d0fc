/*
 * Fetches a catalog poster URL for a movie title and optional release year through TmdbSeriesApi,
 * with at most three lookups running at once.
 */
package com.miberix.miberix

import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal object DomMoviePosterFallbackResolver {
    private const val LOOKUP_TIMEOUT_MS = 15_000L
    private val lookupSemaphore = Semaphore(permits = 3)

    // Limits concurrent poster lookups; a lookup that times out yields null.
    suspend fun resolve(
        title: String,
        releaseYear: Int?
    ): String? = lookupSemaphore.withPermit {
        // The timeout covers only the API call, not the time spent waiting for a permit.
        withTimeoutOrNull(LOOKUP_TIMEOUT_MS) {
            TmdbSeriesApi.getMovieCatalogPosterUrl(
                title,
                releaseYear
            )
        }
    }
}
