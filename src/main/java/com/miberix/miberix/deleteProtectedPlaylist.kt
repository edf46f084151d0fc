/*
 * Deletes a protected playlist through onDeletePlaylistClick with the verified PIN. Only when that
 * returns true does it mark the playlist key as locally deleted and drop its cached status.
 */
package com.miberix.miberix

import androidx.compose.runtime.snapshots.SnapshotStateMap

internal suspend fun deleteProtectedPlaylist(
    request: ProtectedPlaylistRequest,
    verifiedPin: String,
    onDeletePlaylistClick: suspend (Playlist, String?) -> Boolean,
    locallyDeletedPlaylistKeys: SnapshotStateMap<String, Boolean>,
    playlistStatusCache: SnapshotStateMap<String, String>
) {
    if (onDeletePlaylistClick(request.playlist, verifiedPin)) {
        val key = request.playlist.playlistKey()
        locallyDeletedPlaylistKeys[key] = true
        playlistStatusCache.remove(key)
    }
}
