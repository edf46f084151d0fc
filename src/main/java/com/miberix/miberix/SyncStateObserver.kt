/*
 * Collects the sync state of one section for one playlist and passes each emission to
 * categorySyncStatusUpdate.
 */
package com.miberix.miberix

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.collectLatest

internal suspend fun syncStateObserver(
    catalogRepository: DomCatalogRepository,
    playlistKey: String,
    section: String,
    connectedPlaylistCacheKey: String?,
    homeCatalogSyncStatuses: MutableState<Map<String, String>>,
    categoryCatalogSyncTrigger: MutableState<Long>
) {
    // collectLatest cancels an unfinished update when a newer state arrives, and suspends until
    // the flow ends or is cancelled.
    catalogRepository.observeSyncState(playlistKey, section).collectLatest { entity ->
        categorySyncStatusUpdate(entity, connectedPlaylistCacheKey, playlistKey, homeCatalogSyncStatuses, section, categoryCatalogSyncTrigger)
    }
}
