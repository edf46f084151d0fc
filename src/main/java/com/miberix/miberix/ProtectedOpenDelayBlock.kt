package com.miberix.miberix

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Delays 120ms, then checks pinProtected; if set, stores an OPEN request,
 * otherwise calls onPlaylistClick directly.
 */
internal class ProtectedOpenDelayBlock(
    private val playlist: Playlist,
    private val onPlaylistClick: (Playlist, String?) -> Unit,
    private val state: MutableState<ProtectedPlaylistRequest?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        delay(120)
        // pinProtected is read after the delay, from the playlist given at construction.
        if (playlist.pinProtected) {
            // A protected playlist only records the request here.
            state.value = ProtectedPlaylistRequest(playlist = playlist, action = ProtectedPlaylistAction.OPEN)
        } else {
            // No PIN was needed, so it passes null.
            onPlaylistClick(playlist, null)
        }
    }
}
