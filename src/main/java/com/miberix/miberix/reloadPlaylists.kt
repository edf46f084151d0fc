/*
 * Starts a reload after 120 ms by bumping the request id and recording the start time. It then
 * marks every visible Xtream or embedded-Xtream playlist as pending, clears cached statuses and
 * raises both flags before awaiting onReloadClick.
 */
package com.miberix.miberix

import android.os.SystemClock
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.delay

internal suspend fun reloadPlaylists(
    pendingReloadStatusKeys: SnapshotStateMap<String, Boolean>,
    visiblePlaylists: List<Playlist>,
    playlistStatusCache: SnapshotStateMap<String, String>,
    onReloadClick: suspend () -> Unit,
    isReloading: MutableState<Boolean>,
    reloadRequestId: MutableState<Long>,
    reloadStartedAtMs: MutableState<Long>,
    isRemoteSyncPending: MutableState<Boolean>
) {
    if (isReloading.value) return
    delay(120)
    reloadRequestId.value += 1L
    reloadStartedAtMs.value = SystemClock.elapsedRealtime()
    pendingReloadStatusKeys.clear()
    visiblePlaylists
        .filter { playlist -> playlist.type.equals("xtream", ignoreCase = true) || embeddedXtreamApiPlaylistOrNull(playlist) != null }
        .forEach { playlist -> pendingReloadStatusKeys[playlist.playlistKey()] = true }
    isReloading.value = true
    isRemoteSyncPending.value = true
    playlistStatusCache.clear()
    // The finally block clears isRemoteSyncPending even if onReloadClick throws or is cancelled,
    // while isReloading stays true here.
    try {
        onReloadClick()
    } finally {
        isRemoteSyncPending.value = false
    }
}
