/*
 * Reports movie comparison progress with zero finished and a fixed total of one category, so only
 * the processed item count changes between calls.
 */
package com.miberix.miberix

internal suspend fun reportMovieComparisonProgress(
    onProgress: suspend (PremiumXtreamSyncProgress) -> Unit,
    processed: Int
) {
    onProgress(
        PremiumXtreamSyncProgress(
            section = "movies",
            sectionLabel = "Films",
            finishedCategories = 0,
            totalCategories = 1,
            syncedItems = processed,
            statusLabel = "Comparaison avec Room..."
        )
    )
}
