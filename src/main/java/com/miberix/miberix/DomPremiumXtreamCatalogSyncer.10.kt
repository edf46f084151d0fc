package com.miberix.miberix

import kotlinx.coroutines.CancellationException

class DomPremiumXtreamCatalogSyncer(
    val catalogRepository: DomCatalogRepository,
    private val seriesRepository: SeriesRepository
) {
    // Incremental series sync: marks the run, reports progress, refreshes the series and records success or error.
    private suspend fun syncSeriesIncrementally(
        playlist: Playlist,
        playlistKey: String,
        onProgress: suspend (PremiumXtreamSyncProgress) -> Unit
    ) {
        catalogRepository.markSyncRunning(playlistKey, "series")

        try {
            onProgress(PremiumXtreamSyncProgress("series", "Séries", 0, 1, 0, "Vérification des nouveautés..."))
            val result = seriesRepository.refreshRoomIncrementally(playlist, catalogRepository) { loadedCount ->
                onProgress(
                    PremiumXtreamSyncProgress(
                        "series",
                        "Séries",
                        0,
                        1,
                        loadedCount,
                        "Chargement de $loadedCount séries..."
                    )
                )
            }
            // An incomplete refresh is turned into a failure so that the handler below records an
            // error instead of success.
            if (!result.completed) {
                throw IllegalStateException("Aucune série n'a été reçue pendant l'actualisation.")
            }
            catalogRepository.markSyncSuccess(playlistKey, "series")
            onProgress(PremiumXtreamSyncProgress("series", "Séries", 1, 1, result.serverItemCount, "Séries à jour (+${result.insertedCount}, modifiées ${result.updatedCount})"))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            catalogRepository.markSyncError(playlistKey, "series", e.message)
            // Rethrown after recording so the caller still sees the failure.
            throw e
        }
    }

}
