/*
 * Wraps a launch of ExpiredPlaylistDelayBlock for one playlist as a no-argument callback.
 */
package com.miberix.miberix

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Launches ExpiredPlaylistDelayBlock in the given scope.
 */
class ExpiredPlaylistLauncher(
    private val scope: CoroutineScope,
    private val playlist: Playlist,
    private val state: MutableState<Playlist?>
) : () -> Unit {
    override fun invoke() {
        // Returns at once; the state is set after the delay, unless the scope is cancelled first.
        scope.launch(block = ExpiredPlaylistDelayBlock(playlist, state))
    }
}
