/*
 * Reports a single-step series progress update for the comparison with stored Room data, passing
 * count as synced items.
 */
package com.miberix.miberix

private suspend fun reportSeriesComparison(
    count: Int,
    onProgress: suspend (PremiumXtreamSyncProgress) -> Unit,
) {
    onProgress(
        PremiumXtreamSyncProgress(
            section = "series",
            sectionLabel = "Séries",
            finishedCategories = 0,
            totalCategories = 1,
            syncedItems = count,
            statusLabel = "Comparaison avec Room...",
        ),
    )
}
