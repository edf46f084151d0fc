package com.miberix.miberix

import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

// This file is an excerpt of a larger class. It holds the movie sync entry point, which checks
// for a usable local cache, falls back to an incremental sync, and otherwise fetches the movie
// categories from the server, streams the movies into the catalog and reports progress.
// Members used here but declared in other parts of the class:
//   private suspend fun canUseExistingSectionCache(playlistKey: String, section: String, forceServer: Boolean): Boolean
//   private suspend fun hasCompleteExistingSectionData(playlistKey: String, section: String): Boolean
//   private suspend fun syncMoviesIncrementally(playlist: Playlist, playlistKey: String, onProgress: suspend (PremiumXtreamSyncProgress) -> Unit)
//   emitCachedSectionProgress
class DomPremiumXtreamCatalogSyncer(
    internal val catalogRepository: DomCatalogRepository,
    private val moviesRepository: MoviesRepository,
) {
    companion object {
        private const val MESSAGE_CATEGORIES = "Connexion au serveur..."
    }

    /**
     * Fills the "movies" section in one of three ways: from the usable cache, by an incremental
     * sync, or by a full streamed replace from the server. A failed full replace is marked as an
     * error and rethrown.
     */
    internal suspend fun syncMovies(
        playlist: Playlist,
        playlistKey: String,
        forceServer: Boolean,
        onProgress: suspend (PremiumXtreamSyncProgress) -> Unit,
    ) {
        val useCache = canUseExistingSectionCache(playlistKey, "movies", forceServer)
        if (useCache) {
            emitCachedSectionProgress(
                playlistKey,
                "movies",
                "Films",
                "Films deja prets",
                onProgress,
            )
            return
        }

        // Complete existing data takes the incremental path and returns, so the full replace below
        // runs only when the data is incomplete.
        if (hasCompleteExistingSectionData(playlistKey, "movies")) {
            syncMoviesIncrementally(
                playlist = playlist,
                playlistKey = playlistKey,
                onProgress = onProgress,
            )
            return
        }

        // Marked running before the try, so a failure here skips the error mark below.
        catalogRepository.markSyncRunning(playlistKey, "movies")

        try {
            onProgress(PremiumXtreamSyncProgress("movies", "Films", 0, 1, 0, MESSAGE_CATEGORIES))

            var categories = moviesRepository.getCategories(playlist, forceRefresh = forceServer)
            // An empty category list gets one retry after 250 ms, forced to the server even when
            // forceServer is false.
            if (categories.isEmpty()) {
                delay(250L)
                categories = moviesRepository.getCategories(playlist, forceRefresh = true)
            }
            if (categories.isEmpty()) {
                throw IllegalStateException("Aucune catégorie Films n'a été reçue du serveur.")
            }

            onProgress(
                PremiumXtreamSyncProgress(
                    "movies",
                    "Films",
                    0,
                    categories.size.coerceAtLeast(1),
                    0,
                    "Chargement des films..."
                )
            )

            val buffer = linkedMapOf<String, MutableList<MovieItem>>()
            var streamedCount = 0

            // Clears the buffer, restarts the streaming replace and streams every movie category once.
            suspend fun executeStreamingAttempt(): Int {
                // Each attempt starts from an empty buffer and a fresh streaming replace, so a
                // retry never adds to movies buffered by the failed attempt.
                buffer.clear()
                streamedCount = 0
                catalogRepository.beginMoviesStreamingReplace(playlistKey, categories)
                return moviesRepository.syncMoviesStreaming(
                    playlist = playlist,
                    categories = categories,
                    bufferByLocalCategoryId = buffer,
                    onProgress = { current, total, label ->
                        streamedCount = buffer.values.sumOf { it.size }
                        onProgress(
                            PremiumXtreamSyncProgress(
                                "movies",
                                "Films",
                                current,
                                total,
                                streamedCount,
                                label,
                            )
                        )
                    },
                )
            }

            var totalSaved = executeStreamingAttempt()

            // One retry after 350 ms, only when the first attempt saved nothing. Two empty
            // attempts end in an error.
            if (totalSaved <= 0) {
                delay(350L)
                totalSaved = executeStreamingAttempt()
            }

            if (totalSaved <= 0) {
                throw IllegalStateException("Aucun film n'a été reçu du serveur.")
            }

            // The stored count can be zero even after a non-empty stream, so it is checked on its
            // own.
            val finalCount = catalogRepository.finishMoviesStreamingReplace(playlistKey, categories, buffer)
            if (finalCount <= 0) {
                throw IllegalStateException("Aucun film n'a pu être enregistré localement.")
            }

            catalogRepository.markSyncSuccess(playlistKey, "movies")
            onProgress(
                PremiumXtreamSyncProgress(
                    "movies",
                    "Films",
                    categories.size.coerceAtLeast(1),
                    categories.size.coerceAtLeast(1),
                    finalCount,
                    "Films prêts"
                )
            )
        } catch (error: CancellationException) {
            // Cancellation is rethrown before the generic handler so that a cancelled coroutine is
            // not recorded as a sync error.
            throw error
        } catch (error: Exception) {
            catalogRepository.markSyncError(playlistKey, "movies", error.message)
            throw error
        }
    }

}
