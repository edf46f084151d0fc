package com.miberix.miberix

import androidx.compose.runtime.snapshots.SnapshotStateMap

/**
 * Stores a status under its cache key in playlistStatusCache
 * and clears the pending reload flag for that key.
 */
class PlaylistStatusUpdater(
    private val playlistStatusCache: SnapshotStateMap<String, String>,
    private val cacheKey: String,
    private val pendingReloadStatusKeys: SnapshotStateMap<String, Boolean>
) : (String) -> Unit {
    override fun invoke(status: String) {
        playlistStatusCache[cacheKey] = status
        // Removing an absent key does nothing, so calling this again only overwrites the cached
        // status.
        pendingReloadStatusKeys.remove(cacheKey)
    }
}
