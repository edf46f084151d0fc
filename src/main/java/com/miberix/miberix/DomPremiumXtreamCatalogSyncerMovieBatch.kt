/*
 * Saves one movie batch, continuing the shared sort order, merges its per-category counts into the
 * caller's running map, then reports progress; batches must be appended one after another because
 * both values carry over between calls.
 */
package com.miberix.miberix

import kotlin.jvm.internal.Ref

internal suspend fun DomPremiumXtreamCatalogSyncer.appendMovieBatchWithProgress(
    playlistKey: String,
    nextSortOrder: Ref.IntRef,
    onProgress: suspend (PremiumXtreamSyncProgress) -> Unit,
    categories: Ref.ObjectRef<List<XtreamCategory>>,
    accumulatedCategoryCounts: MutableMap<String, Int>,
    list: List<XtreamMovie>,
    processed: Int
) {
    val result = catalogRepository.appendMoviesBatch(
        playlistKey = playlistKey,
        movies = list,
        startSortOrder = nextSortOrder.element
    )
    // Advance by rows actually inserted: starting at 100 with 40 inserted, the next batch begins
    // at 140.
    nextSortOrder.element += result.insertedCount
    result.categoryCounts.forEach { (categoryId, count) ->
        accumulatedCategoryCounts[categoryId] = (accumulatedCategoryCounts[categoryId] ?: 0) + count
    }
    onProgress(
        PremiumXtreamSyncProgress(
            section = "movies",
            sectionLabel = "Films",
            finishedCategories = 0,
            totalCategories = categories.element.size.coerceAtLeast(1),
            syncedItems = processed,
            statusLabel = "Enregistrement local..."
        )
    )
}
