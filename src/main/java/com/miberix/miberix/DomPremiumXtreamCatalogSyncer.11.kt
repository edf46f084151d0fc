package com.miberix.miberix

import android.app.Application
import java.util.concurrent.CancellationException

internal class DomPremiumXtreamCatalogSyncer(
    app: Application
) {
    private val catalogRepository = DomCatalogRepository(app)
    private val radiosRepository = RadiosRepository(app)

    // Refreshes the radios of a playlist incrementally, saves their categories
    // with the actual counts and reports progress along the way.
    private suspend fun syncRadiosIncrementally(
        playlist: Playlist,
        playlistKey: String,
        onProgress: suspend (PremiumXtreamSyncProgress) -> Unit
    ) {
        catalogRepository.markSyncRunning(playlistKey, "radios")
        try {
            onProgress(
                PremiumXtreamSyncProgress(
                    sectionKey = "radios",
                    label = "Radios",
                    categoryDone = 0,
                    categoryTotal = 1,
                    channelDone = 0,
                    detail = "Vérification des nouveautés..."
                )
            )

            val result = radiosRepository.refreshRoomIncrementally(
                playlist,
                catalogRepository,
                onProgress = { count ->
                    onProgress(
                        PremiumXtreamSyncProgress(
                            sectionKey = "radios",
                            label = "Radios",
                            categoryDone = 0,
                            categoryTotal = 1,
                            channelDone = count,
                            detail = "Radios reçues : $count"
                        )
                    )
                }
            )

            // An incomplete refresh counts as a failure, so it skips both success markers and the
            // catch below records its message as the sync error.
            if (!result.completed) {
                throw IllegalStateException("Aucune radio n'a été reçue pendant l'actualisation.")
            }

            // Counts come from the stored rows after the refresh. When the section has no
            // categories, nothing is saved and the existing categories stay untouched.
            val counts = catalogRepository.getActualCategoryCountsBySection(playlistKey, "radios")
            val categories = catalogRepository.getCategories(playlistKey, "radios")
                .map { it.toXtreamCategory() }
            if (categories.isNotEmpty()) {
                catalogRepository.saveCategories(playlistKey, "radios", categories, counts)
            }

            // The second marker is set only after a completed refresh and the count pass above.
            catalogRepository.markSyncSuccess(playlistKey, "radios")
            catalogRepository.markSyncSuccess(
                playlistKey = playlistKey,
                section = "radios_complete_counts_v1"
            )
            // The section is one step, so progress runs from 0/1 to 1/1.
            onProgress(
                PremiumXtreamSyncProgress(
                    sectionKey = "radios",
                    label = "Radios",
                    categoryDone = 1,
                    categoryTotal = 1,
                    channelDone = result.serverItemCount,
                    detail = "Radios à jour (+${result.insertedCount}, modifiées ${result.updatedCount})"
                )
            )
        } catch (e: CancellationException) {
            // Rethrown before the generic handler so a cancelled sync is not recorded as an error.
            throw e
        } catch (e: Exception) {
            catalogRepository.markSyncError(playlistKey, "radios", e.message)
            throw e
        }
    }

}
