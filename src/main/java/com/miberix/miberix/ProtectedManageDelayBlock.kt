/*
 * After a short pause, routes a manage action for one playlist: a PIN-protected playlist gets a
 * MANAGE request stored in state, and any other goes straight to onPlaylistLongClick.
 */
package com.miberix.miberix

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Delays 120ms, then checks pinProtected; if set, stores a MANAGE request,
 * otherwise calls onPlaylistLongClick directly.
 */
internal class ProtectedManageDelayBlock(
    private val playlist: Playlist,
    private val onPlaylistLongClick: (Playlist, String?) -> Unit,
    private val state: MutableState<ProtectedPlaylistRequest?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // delay is cancellable, so cancelling the scope during this pause drops the action
        // entirely.
        delay(120)
        if (playlist.pinProtected) {
            state.value = ProtectedPlaylistRequest(playlist = playlist, action = ProtectedPlaylistAction.MANAGE)
        } else {
            onPlaylistLongClick(playlist, null)
        }
    }
}
