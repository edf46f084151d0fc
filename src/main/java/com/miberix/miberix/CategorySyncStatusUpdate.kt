/*
 * Applies one sync-state emission for a section to the shared status map, and increments the
 * category trigger counter when that section reports success.
 */
package com.miberix.miberix

import androidx.compose.runtime.MutableState

internal suspend fun categorySyncStatusUpdate(
    entity: CatalogSyncStateEntity?,
    connectedPlaylistCacheKey: String?,
    playlistKey: String,
    homeCatalogSyncStatuses: MutableState<Map<String, String>>,
    section: String,
    categoryCatalogSyncTrigger: MutableState<Long>
) {
    if (connectedPlaylistCacheKey != playlistKey) return
    // Builds a new map and reassigns it so the MutableState registers a change.
    val updated = homeCatalogSyncStatuses.value.toMutableMap()
    if (entity == null) {
        updated.remove(section)
    } else {
        updated[section] = entity.status
    }
    homeCatalogSyncStatuses.value = updated
    if (entity?.status == "success") {
        categoryCatalogSyncTrigger.value += 1L
    }
}
