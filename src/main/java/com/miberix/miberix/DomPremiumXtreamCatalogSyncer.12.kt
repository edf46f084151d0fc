package com.miberix.miberix

import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

class DomPremiumXtreamCatalogSyncer(
    private val context: Context
) {
    private val appContext = context.applicationContext
    private val catalogRepository = DomCatalogRepository(appContext)

    private companion object {
        const val ITEM_BATCH_SIZE = 800
    }

    // Incremental live-channel synchronisation: marks the sync, loads categories, streams channels
    // in batches, removes stale items, saves totals and reports progress, recording any failure.
    private suspend fun syncLiveIncrementally(
        playlist: Playlist,
        playlistKey: String,
        onProgress: suspend (PremiumXtreamSyncProgress) -> Unit
    ) {
        catalogRepository.markSyncRunning(playlistKey, "live")
        try {
            // A total of 1 is reported until the real category count is known.
            val progressTotal = 1
            val progressDone = 0
            var progressMessage = "Préparation de la comparaison..."
            onProgress(
                PremiumXtreamSyncProgress(
                    section = "live",
                    label = "En direct",
                    categoriesDone = 0,
                    categoriesTotal = progressTotal,
                    itemsSaved = 0,
                    message = progressMessage
                )
            )

            // Holds every locally stored live id; each received channel removes its own, so
            // whatever remains after streaming is stale and gets deleted.
            val existingIds = catalogRepository.getItemIdsBySection(playlistKey, "live").toMutableSet()
            var remoteCategories = XtreamApi.getLiveCategories(playlist)
            val cachedCategories = catalogRepository.getCategories(playlistKey, "live")
                .map { it.toXtreamCategory() }
            // Neither the server nor the cache had categories: retry the server once after a short pause.
            if (remoteCategories.isEmpty() && cachedCategories.isEmpty()) {
                delay(250)
                remoteCategories = XtreamApi.getLiveCategories(playlist)
            }
            // Server categories win; cached ones are used only when the server returned none.
            val categories = remoteCategories.ifEmpty { cachedCategories }
            if (categories.isEmpty()) throw IllegalStateException("Aucune catégorie Live n'a été reçue du serveur.")

            val categoryCounts = linkedMapOf<String, Int>()
            var inserted = 0
            var updated = 0
            var sortOrder = 0
            progressMessage = "Réception des chaînes..."
            onProgress(
                PremiumXtreamSyncProgress(
                    section = "live",
                    label = "En direct",
                    categoriesDone = progressDone,
                    categoriesTotal = categories.size.coerceAtLeast(1),
                    itemsSaved = 0,
                    message = progressMessage
                )
            )
            val channelCount = XtreamApi.streamAllLiveChannels(
                playlist = playlist,
                batchSize = ITEM_BATCH_SIZE
            ) { batch, receivedCount ->
                val unique = batch.distinctBy { it.stream_id }
                unique.forEach { channel ->
                    existingIds.remove(channel.stream_id.toString())
                    // Channels with a missing or blank category id are counted under "0".
                    val categoryKey = channel.category_id?.trim()?.takeIf { it.isNotBlank() } ?: "0"
                    categoryCounts[categoryKey] = (categoryCounts[categoryKey] ?: 0) + 1
                }
                val result = catalogRepository.upsertLiveIncrementalBatch(
                    playlistKey = playlistKey,
                    channels = unique,
                    startSortOrder = sortOrder
                )
                inserted += result.insertedCount
                updated += result.updatedCount
                // The sort order continues across batches: a first batch of 800 unique channels
                // makes the next batch start at 800.
                sortOrder += unique.size
                progressMessage = "Réception et comparaison..."
                onProgress(
                    PremiumXtreamSyncProgress(
                        section = "live",
                        label = "En direct",
                        categoriesDone = progressDone,
                        categoriesTotal = categories.size.coerceAtLeast(1),
                        itemsSaved = receivedCount,
                        message = progressMessage
                    )
                )
            }
            // Throwing here, before any deletion, means an empty or failed stream never wipes the
            // stored channels; the stale set is only removed after a full, non-empty pass.
            if (channelCount <= 0 || sortOrder <= 0) {
                throw IllegalStateException("Aucune chaîne n'a été reçue pendant l'actualisation.")
            }

            progressMessage = "Finalisation locale..."
            onProgress(
                PremiumXtreamSyncProgress(
                    section = "live",
                    label = "En direct",
                    categoriesDone = progressDone,
                    categoriesTotal = categories.size.coerceAtLeast(1),
                    itemsSaved = channelCount,
                    message = progressMessage
                )
            )

            // Deletes only ids never seen in this stream.
            catalogRepository.deleteItemsByIds(playlistKey, "live", existingIds)
            catalogRepository.saveCategories(playlistKey, "live", categories, categoryCounts)
            val actualCount = catalogRepository.getActualItemCountBySection(playlistKey, "live")
            // Compares stored rows with the server's count; on a mismatch the total is not saved
            // and the section is marked as failed.
            if (actualCount != channelCount) {
                throw IllegalStateException("Le catalogue Live local est incomplet ($actualCount/$channelCount).")
            }
            catalogRepository.saveSectionTotal(playlistKey, "live", actualCount)
            catalogRepository.markSyncSuccess(playlistKey, "live")
            onProgress(
                PremiumXtreamSyncProgress(
                    section = "live",
                    label = "En direct",
                    categoriesDone = categories.size.coerceAtLeast(1),
                    categoriesTotal = categories.size.coerceAtLeast(1),
                    itemsSaved = actualCount,
                    message = "Chaînes à jour (+$inserted, modifiées $updated)"
                )
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown without calling markSyncError, so a cancelled sync is not
            // recorded as a failure.
            throw e
        } catch (e: Exception) {
            catalogRepository.markSyncError(playlistKey, "live", e.message)
            throw e
        }
    }
}
