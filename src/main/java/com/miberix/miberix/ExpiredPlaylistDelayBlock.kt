package com.miberix.miberix

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Delays 120ms then sets the playlist as the expired playlist to manage.
 */
class ExpiredPlaylistDelayBlock(
    private val playlist: Playlist,
    private val state: MutableState<Playlist?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // If the scope is cancelled during the 120 ms delay, the state is never set.
        delay(120)
        state.value = playlist
    }
}
