package com.miberix.miberix

import java.util.concurrent.CancellationException

class DomPremiumXtreamCatalogSyncer(
    private val catalogRepository: DomCatalogRepository,
    private val moviesRepository: MoviesRepository
) {

    private suspend fun hasExistingSectionData(
        playlistKey: String,
        section: String
    ): Boolean {
        return catalogRepository.getActualItemCountBySection(playlistKey, section) > 0
    }

    /**
     * Any stored rows are not enough here; the sync status and the expected versus actual counts
     * must agree.
     */
    private suspend fun hasCompleteExistingSectionData(
        playlistKey: String,
        section: String
    ): Boolean {
        val predicted = catalogRepository.getSectionTotal(playlistKey, section)
        val actual = catalogRepository.getActualItemCountBySection(playlistKey, section)
        val state = catalogRepository.getSyncState(playlistKey, section)

        return isPersistedSectionCacheComplete(
            status = state?.status,
            totalItems = predicted,
            actualItems = actual
        )
    }

    private suspend fun syncMoviesIncrementally(
        playlist: Playlist,
        playlistKey: String,
        onProgress: suspend (PremiumXtreamSyncProgress) -> Unit
    ) {
        // This runs outside the try, so a failure here leaves no error status.
        catalogRepository.markSyncRunning(playlistKey, "movies")

        try {
            onProgress(
                PremiumXtreamSyncProgress(
                    section = "movies",
                    label = "Films",
                    loadedPages = 0,
                    totalPages = 1,
                    totalItems = 0,
                    message = "Vérification des nouveautés..."
                )
            )

            val result = moviesRepository.refreshRoomIncrementally(
                playlist = playlist,
                catalogRepository = catalogRepository,
                onProgress = { progress -> onProgress(progress) }
            )

            // An incomplete refresh is turned into an exception so it goes through the error path
            // below and never gets marked as a success.
            if (!result.completed) {
                throw IllegalStateException("Aucun film n'a été reçu pendant l'actualisation.")
            }

            catalogRepository.markSyncSuccess(playlistKey, "movies")
            onProgress(
                PremiumXtreamSyncProgress(
                    section = "movies",
                    label = "Films",
                    loadedPages = 1,
                    totalPages = 1,
                    totalItems = result.serverItemCount,
                    message = "Films à jour (+${result.insertedCount}, modifiés ${result.updatedCount})"
                )
            )
        } catch (error: CancellationException) {
            // Cancellation is rethrown before the generic catch so a cancelled coroutine is not
            // recorded as a sync error in the catalog.
            throw error
        } catch (error: Exception) {
            // The error is recorded and then rethrown, so the caller still sees the failure.
            catalogRepository.markSyncError(playlistKey, "movies", error.message)
            throw error
        }
    }

}
