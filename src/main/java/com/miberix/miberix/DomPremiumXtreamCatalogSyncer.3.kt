package com.miberix.miberix

import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

class DomPremiumXtreamCatalogSyncer(
    private val catalogRepository: DomCatalogRepository,
) {

    // Live-channel sync: uses the section cache when it can, switches to incremental sync when a refresh
    // is forced over existing data, and otherwise fetches live categories and channels from the server,
    // saves them and reports progress.
    suspend fun syncLive(
        playlist: Playlist,
        playlistKey: String,
        forceServer: Boolean,
        onProgress: suspend (PremiumXtreamSyncProgress) -> Unit
    ) {
        if (canUseExistingSectionCache(playlistKey = playlistKey, section = "live", forceServer = forceServer)) {
            emitCachedSectionProgress(playlistKey, "live", "En direct", "Chaines deja pretes", onProgress)
            return
        }
        val hasExistingData = hasExistingSectionData(playlistKey = playlistKey, section = "live")
        if (forceServer && hasExistingData) {
            syncLiveIncrementally(playlist, playlistKey, onProgress)
            return
        }
        catalogRepository.markSyncRunning(playlistKey, "live")
        try {
            onProgress(PremiumXtreamSyncProgress("live", "En direct", 0, 1, 0, "Connexion au serveur..."))
            var categories = XtreamApi.getLiveCategories(playlist)
            // An empty category list gets one retry after 250 ms. If it is still empty, the sync
            // fails.
            if (categories.isEmpty()) {
                delay(250)
                categories = XtreamApi.getLiveCategories(playlist)
            }
            if (categories.isEmpty()) throw IllegalStateException("Aucune catégorie Live n'a été reçue du serveur.")
            // Duplicate stream_id entries collapse to the first one, so the saved channels and the
            // reported count hold each id once.
            var channels = XtreamApi.getAllLiveChannels(playlist).distinctBy { it.stream_id }
            if (channels.isEmpty()) {
                delay(350)
                channels = XtreamApi.getAllLiveChannels(playlist).distinctBy { it.stream_id }
            }
            if (channels.isEmpty()) throw IllegalStateException("Aucune chaîne Live n'a été reçue du serveur.")
            onProgress(PremiumXtreamSyncProgress("live", "En direct", 0, categories.size.coerceAtLeast(1), channels.size, "Enregistrement local..."))
            catalogRepository.saveLiveChannelsForPlaylist(playlistKey, categories, channels)
            // Success is marked only after the save has returned.
            catalogRepository.markSyncSuccess(playlistKey, "live")
            onProgress(PremiumXtreamSyncProgress("live", "En direct", categories.size, categories.size.coerceAtLeast(1), channels.size, "Chaînes prêtes"))
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Any other failure is recorded for the section, then rethrown so the caller still
            // sees it.
            catalogRepository.markSyncError(playlistKey, "live", error.message)
            throw error
        }
    }

}
