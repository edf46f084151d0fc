/*
 * Stores one series batch locally, advances the shared sort counter, merges per-category counts
 * into running totals, and reports a storage-phase progress update.
 */
package com.miberix.miberix

import kotlin.jvm.internal.Ref
import kotlin.ranges.coerceAtLeast

internal suspend fun DomPremiumXtreamCatalogSyncer.appendSeriesBatch(
    batch: List<XtreamSeries>,
    providerTotal: Int,
    playlistKey: String,
    nextSortOrder: Ref.IntRef,
    onProgress: suspend (PremiumXtreamSyncProgress) -> Unit,
    categories: Ref.ObjectRef<List<XtreamCategory>>,
    accumulatedCategoryCounts: MutableMap<String, Int>,
) {
    val result = catalogRepository.appendSeriesBatch(playlistKey, batch, nextSortOrder.element)
    // Advances by rows inserted: starting at 0 with 98 inserted, the next batch starts at 98.
    nextSortOrder.element += result.insertedCount
    result.categoryCounts.forEach { (categoryName, count) ->
        accumulatedCategoryCounts[categoryName] = (accumulatedCategoryCounts[categoryName] ?: 0) + count
    }
    // Total categories is at least 1, even with an empty list.
    onProgress(
        PremiumXtreamSyncProgress(
            section = "series",
            sectionLabel = "Séries",
            finishedCategories = 0,
            totalCategories = categories.element.size.coerceAtLeast(1),
            syncedItems = providerTotal,
            statusLabel = "Enregistrement local...",
        ),
    )
}
