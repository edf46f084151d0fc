/*
 * After a short pause, closes the expired-playlist prompt and then deletes the playlist. A
 * PIN-protected playlist is not deleted here; instead a DELETE_EXPIRED request is raised for the
 * PIN flow. An unprotected one is deleted through the callback with a null second argument.
 */
package com.miberix.miberix

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.delay

internal suspend fun expirePlaylist(
    playlistToExpire: Playlist,
    onDeletePlaylistClick: suspend (Playlist, String?) -> Boolean,
    locallyDeletedPlaylistKeys: SnapshotStateMap<String, Boolean>,
    playlistStatusCache: SnapshotStateMap<String, String>,
    expiredPlaylistToManage: MutableState<Playlist?>,
    protectedPlaylistRequest: MutableState<ProtectedPlaylistRequest?>
) {
    // Suspends 120 ms first; cancellation here leaves all state unchanged.
    delay(120)
    expiredPlaylistToManage.value = null
    if (playlistToExpire.pinProtected) {
        protectedPlaylistRequest.value =
            ProtectedPlaylistRequest(playlistToExpire, ProtectedPlaylistAction.DELETE_EXPIRED)
    } else {
        val deleted = onDeletePlaylistClick(playlistToExpire, null)
        // Only a confirmed delete marks the key locally deleted and drops its cached status.
        if (deleted) {
            val key = playlistToExpire.playlistKey()
            locallyDeletedPlaylistKeys[key] = true
            playlistStatusCache.remove(key)
        }
    }
}
