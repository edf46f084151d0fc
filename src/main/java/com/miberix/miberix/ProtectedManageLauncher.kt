/*
 * Wraps a delayed, PIN-aware manage action for one playlist as a no-argument callback that
 * launches ProtectedManageDelayBlock.
 */
package com.miberix.miberix

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Launches ProtectedManageDelayBlock in the given scope.
 */
internal class ProtectedManageLauncher(
    private val scope: CoroutineScope,
    private val playlist: Playlist,
    private val onPlaylistLongClick: (Playlist, String?) -> Unit,
    private val state: MutableState<ProtectedPlaylistRequest?>
) : () -> Unit {
    override fun invoke() {
        // Returns immediately; the delay and the routing run later in scope.
        scope.launch(block = ProtectedManageDelayBlock(playlist, onPlaylistLongClick, state))
    }
}
