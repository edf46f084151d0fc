package com.miberix.miberix

import kotlin.jvm.internal.Ref

class DomPremiumXtreamCatalogSyncer(
    internal val catalogRepository: DomCatalogRepository,
    private val moviesRepository: MoviesRepository
) {
    // Streaming attempt for the movie sync: clears the per-category counts, resets the total,
    // starts the movies streaming replace and then streams all movies, reporting progress per batch.
    private suspend fun syncMoviesExecuteStreamingAttempt(counts: MutableMap<String, Int>, total: Ref.IntRef, syncer: DomPremiumXtreamCatalogSyncer, sourceKey: String, categoriesRef: Ref.ObjectRef<List<XtreamCategory>>, playlist: Playlist, function: suspend (PremiumXtreamSyncProgress) -> Unit): Int {
        // Reset the shared counters first so totals from an earlier attempt using the same map and
        // ref are not added onto this one.
        counts.clear()
        total.element = 0
        // Open the replace before streaming, because every batch is appended to it.
        syncer.catalogRepository.beginMoviesStreamingReplace(sourceKey = sourceKey, categories = categoriesRef.element)
        // Progress is cumulative: three batches of 1000 report 1000, 2000, then 3000.
        return syncer.moviesRepository.streamAllMovies(playlist = playlist, pageSize = 1000, onProgress = { batch, _ ->
            syncer.catalogRepository.appendMoviesStreamingBatch(sourceKey, categoriesRef.element, batch, counts)
            total.element += batch.size
            function(PremiumXtreamSyncProgress(processed = total.element))
        })
    }
}
