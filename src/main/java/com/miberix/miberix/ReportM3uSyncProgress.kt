/*
 * Copies one M3U sync progress snapshot into the refresh dialog's Compose state: the status label
 * and the channel count.
 */
package com.miberix.miberix

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Aggiorna barra e stato durante una sync M3U. */
internal suspend fun reportM3uSyncProgress(
    progress: PremiumM3uSyncProgress,
    statusMessage: MutableState<DomRefreshStatus?>,
    itemCount: MutableState<Int?>,
) {
    // Both writes run on the main dispatcher; immediate runs them at once, without redispatching,
    // when the caller is already there.
    withContext(Dispatchers.Main.immediate) {
        statusMessage.value = DomRefreshStatus.Progress(progress.statusLabel)
        itemCount.value = progress.channels
    }
}
