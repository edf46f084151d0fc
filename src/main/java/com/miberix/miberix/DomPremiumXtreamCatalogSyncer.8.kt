package com.miberix.miberix

import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit

/**
 * Syncs one playlist's radios into catalogRepository from the Xtream server via radiosRepository,
 * reporting progress through the callback.
 */
class DomPremiumXtreamCatalogSyncer(
    private val catalogRepository: DomCatalogRepository,
    private val radiosRepository: RadiosRepository
) {
    // Syncs the radios section: reuses the cache when allowed, updates incrementally when
    // radios are already stored, and otherwise downloads the full catalog from the server.
    suspend fun syncRadios(
        playlist: Playlist,
        playlistKey: String,
        forceServer: Boolean,
        onProgress: suspend (PremiumXtreamSyncProgress) -> Unit
    ) {
        // A usable cache returns before markSyncRunning, so the section's sync status is left
        // unchanged.
        if (canUseExistingSectionCache(playlistKey, "radios", forceServer)) {
            emitCachedSectionProgress(
                playlistKey = playlistKey,
                section = "radios",
                sectionLabel = "Radios",
                message = "Radios déjà prêtes",
                onProgress = onProgress
            )
            return
        }

        val hasPreviousRadios = hasExistingSectionData(playlistKey, "radios")

        // Existing radios take the incremental path; the full download below only runs when the
        // section is empty.
        if (hasPreviousRadios) {
            syncRadiosIncrementally(
                playlist = playlist,
                playlistKey = playlistKey,
                onProgress = onProgress
            )
            return
        }

        // Set before the try so that any later failure is recorded by markSyncError in the outer
        // catch.
        catalogRepository.markSyncRunning(playlistKey, "radios")

        try {
            onProgress(
                PremiumXtreamSyncProgress(
                    "radios",
                    "Radios",
                    0,
                    1,
                    0,
                    "Connexion au serveur..."
                )
            )

            var categories = radiosRepository.getCategories(
                playlist,
                forceRefresh = forceServer
            )

            // An empty category list gets one more attempt after 250 ms, this time with
            // forceRefresh forced to true.
            if (categories.isEmpty()) {
                delay(250)
                categories = radiosRepository.getCategories(
                    playlist,
                    forceRefresh = true
                )
            }

            onProgress(
                PremiumXtreamSyncProgress(
                    "radios",
                    "Radios",
                    0,
                    categories.size.coerceAtLeast(1),
                    0,
                    "Chargement des radios..."
                )
            )

            var allRadios = emptyList<XtreamRadio>()

            // The global list is only fetched when shouldUseGlobalRadioFallback says so; otherwise
            // the per-category path below runs.
            if (categories.shouldUseGlobalRadioFallback()) {
                allRadios = radiosRepository
                    .getAllRadios(
                        playlist,
                        forceRefresh = forceServer
                    )
                    .distinctBy { it.stream_id }

                if (allRadios.isEmpty()) {
                    delay(250)
                    allRadios = radiosRepository
                        .getAllRadios(
                            playlist,
                            forceRefresh = true
                        )
                        .distinctBy { it.stream_id }
                }
            }

            if (allRadios.isNotEmpty()) {
                onProgress(
                    PremiumXtreamSyncProgress(
                        "radios",
                        "Radios",
                        0,
                        categories.size.coerceAtLeast(1),
                        allRadios.size,
                        "Enregistrement local..."
                    )
                )

                catalogRepository.saveRadiosForPlaylist(
                    playlistName = playlistKey,
                    categories = categories,
                    radios = allRadios
                )

                // Reports the count read back from storage, not allRadios.size.
                val actualSavedCount = catalogRepository
                    .getActualItemCountBySection(playlistKey, "radios")
                    .toInt()
                catalogRepository.markSyncSuccess(playlistKey, "radios")
                // Both markers are set on success, on this path and the per-category one.
                catalogRepository.markSyncSuccess(playlistKey, "radios_complete_counts_v1")
                onProgress(
                    PremiumXtreamSyncProgress(
                        section = "radios",
                        sectionLabel = "Radios",
                        completed = categories.size.coerceAtLeast(1),
                        total = categories.size.coerceAtLeast(1),
                        itemsLoaded = actualSavedCount,
                        message = "Radios pretes"
                    )
                )
            } else {
                // No global radios and no categories means nothing can be loaded, so the sync
                // fails.
                if (categories.isEmpty()) {
                    throw IllegalStateException("Aucune radio n'a été reçue du serveur.")
                }

                // begin and finish bracket the per-category appends; finish returns the number of
                // radios ready.
                catalogRepository.beginRadiosCompleteReplace(
                    playlistName = playlistKey,
                    categories = categories
                )

                val radiosParallelLimit = Semaphore(3)
                val radiosWriteMutex = Mutex()
                // Both counters are only incremented while holding radiosWriteMutex.
                var completedCategories = 0
                var failedCategories = 0

                // Loads each category with at most three requests in flight; writes are serialized.
                supervisorScope {
                    categories.forEach { category ->
                        launch {
                            radiosParallelLimit.withPermit {
                                try {
                                    val categoryRadios = radiosRepository.getRadiosByCategory(
                                        playlist,
                                        category.category_id
                                    )
                                    radiosWriteMutex.withLock {
                                        catalogRepository.appendRadiosCompleteCategory(
                                            playlistKey,
                                            category,
                                            categoryRadios
                                        )
                                        completedCategories++
                                    }
                                } catch (error: CancellationException) {
                                    throw error
                                } catch (error: Exception) {
                                    radiosWriteMutex.withLock {
                                        failedCategories++
                                    }
                                }
                                // Sent after every category, whether it failed or not, while the
                                // permit is still held.
                                onProgress(
                                    PremiumXtreamSyncProgress(
                                        "radios",
                                        "Radios",
                                        completedCategories + failedCategories,
                                        categories.size.coerceAtLeast(1),
                                        0,
                                        "Chargement des radios..."
                                    )
                                )
                            }
                        }
                    }
                }

                val actualReadyCount = catalogRepository.finishRadiosCompleteReplace(
                    playlistName = playlistKey,
                    categories = categories
                ).toInt()

                // If every category failed or came back empty, the count is 0 and the sync fails.
                if (actualReadyCount <= 0) {
                    throw IllegalStateException("Aucune radio n'a pu être préparée.")
                }

                catalogRepository.markSyncSuccess(playlistKey, "radios")
                catalogRepository.markSyncSuccess(playlistKey, "radios_complete_counts_v1")
                onProgress(
                    PremiumXtreamSyncProgress(
                        section = "radios",
                        sectionLabel = "Radios",
                        completed = categories.size,
                        total = categories.size.coerceAtLeast(1),
                        itemsLoaded = actualReadyCount,
                        message = "Radios prêtes"
                    )
                )
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            catalogRepository.markSyncError(playlistKey, "radios", error.message)
            throw error
        }
    }

}
