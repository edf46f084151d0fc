/*
 * Loads the series section's item count and content revision on the IO dispatcher and returns them
 * as a pair.
 */
package com.miberix.miberix

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadSeriesSectionTotals(
    catalogRepository: DomCatalogRepository,
    playlistKey: String,
): Pair<Int, Long> {
    return withContext(Dispatchers.IO) {
        // Negative values from the repository become 0, and the revision is clamped the same way.
        val total = catalogRepository.getActualItemCountBySection(
            playlistKey = playlistKey,
            section = "series",
        ).coerceAtLeast(0)
        val revision = catalogRepository.getSectionContentRevision(
            playlistKey = playlistKey,
            section = "series",
        ).coerceAtLeast(0L)
        total to revision
    }
}
