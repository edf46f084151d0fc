/*
 * Wraps a delayed, PIN-aware open of one playlist as a no-argument callback.
 */
package com.miberix.miberix

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Launches ProtectedOpenDelayBlock in the given scope.
 */
internal class ProtectedOpenLauncher(
    private val scope: CoroutineScope,
    private val playlist: Playlist,
    private val onPlaylistClick: (Playlist, String?) -> Unit,
    private val state: MutableState<ProtectedPlaylistRequest?>
) : () -> Unit {
    override fun invoke() {
        // Returns immediately; if the scope is cancelled during the delay, neither the OPEN
        // request nor onPlaylistClick happens.
        scope.launch(block = ProtectedOpenDelayBlock(playlist, onPlaylistClick, state))
    }
}
