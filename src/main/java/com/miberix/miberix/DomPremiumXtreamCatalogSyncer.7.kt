package com.miberix.miberix

import kotlin.jvm.internal.Ref

class DomPremiumXtreamCatalogSyncer(
    internal val catalogRepository: DomCatalogRepository,
    private val seriesRepository: SeriesRepository,
) {

    private suspend fun executeStreamingAttempt(
        sailorNames: MutableMap<String, Int>,
        currentCategoryIndex: Ref.IntRef,
        syncer: DomPremiumXtreamCatalogSyncer,
        playlistId: String,
        categories: Ref.ObjectRef<List<XtreamCategory>>,
        playlist: Playlist,
        progressSink: suspend (PremiumXtreamSyncProgress) -> Unit
    ): Int {
        // Reset state left over from a previous attempt
        sailorNames.clear()
        currentCategoryIndex.element = 0

        // Begin a streaming replace of the playlist's series
        syncer.catalogRepository.beginSeriesStreamingReplace(playlistId, categories.element)

        val streamingCount = syncer.seriesRepository.streamAllSeries(
            playlist,
            1000
        ) { seriesBatch: List<Series>, itemsIndexed: Int ->
            syncer.catalogRepository.appendSeriesStreamingBatch(playlistId, seriesBatch, categories.element, sailorNames)
            // Despite its name, this counts series appended in this attempt rather than a category
            // position; after three batches of 1000 it reads 3000.
            currentCategoryIndex.element += seriesBatch.size
            progressSink(PremiumXtreamSyncProgress(phase = "SERIES", itemsIndexed = itemsIndexed))
        }

        return streamingCount
    }
}
