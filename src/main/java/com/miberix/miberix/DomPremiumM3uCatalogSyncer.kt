/*
 * Refreshes a playlist's stored live catalog from its M3U source by parsing it, saving categories
 * and channels, and recording the sync state under the playlist's cache key. The steps run in a
 * fixed order: mark as running, parse, save, mark as succeeded, with progress messages sent
 * through the callback along the way.
 */
package com.miberix.miberix

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DomPremiumM3uCatalogSyncer(
    private val catalogRepository: DomCatalogRepository,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) {

    suspend fun syncM3uOnPlaylistAdded(
        playlist: Playlist,
        onProgress: suspend (PremiumM3uSyncProgress) -> Unit = {}
    ) {
        // The parse, the save and every onProgress call run on ioDispatcher.
        withContext(ioDispatcher) {
            val cacheKey = domCacheKey(playlist)
            // This call comes before the try, so if it fails, no error is recorded.
            catalogRepository.markSyncRunning(cacheKey, "live")

            try {
                onProgress(PremiumM3uSyncProgress(0, 0, "Lecture de la liste M3U..."))
                val catalog = M3uParser.parse(
                    playlist.server,
                    { parserProgress ->
                        onProgress(
                            PremiumM3uSyncProgress(
                                parserProgress.categories,
                                parserProgress.channels,
                                "Lecture de la liste M3U..."
                            )
                        )
                    }
                )
                // Throwing here, before the save, leaves the stored catalog unchanged, and the
                // catch below records the error.
                if (!catalog.sourceReadSucceeded) {
                throw IllegalStateException("Lecture M3U impossible. Le catalogue local existant est conserve.")
                }

                onProgress(
                    PremiumM3uSyncProgress(
                        catalog.categories.size,
                        catalog.channels.size,
                        "Enregistrement local..."
                    )
                )
                catalogRepository.saveLiveChannelsForPlaylist(
                    cacheKey,
                    catalog.categories,
                    catalog.channels
                )
                // Success is marked only after the save returns, so a failed save is recorded as
                // an error instead.
                catalogRepository.markSyncSuccess(cacheKey, "live")
            onProgress(
                PremiumM3uSyncProgress(
                    catalog.categories.size,
                    catalog.channels.size,
                    "Liste Live preparee"
                )
            )
            } catch (error: Exception) {
                // Record the failure for this playlist, then let the caller handle it
                catalogRepository.markSyncError(cacheKey, "live", error.message)
                throw error
            }
        }
    }
}
