/*
 * Sets expiredPlaylistToManage to null after 120 ms unless cancelled during the delay.
 */
package com.miberix.miberix

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun clearExpiredPlaylistAfterDelay(expiredPlaylistToManage: MutableState<Playlist?>) {
    delay(120)
    expiredPlaylistToManage.value = null
}
