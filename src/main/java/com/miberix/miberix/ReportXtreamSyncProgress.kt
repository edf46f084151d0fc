/*
 * Copies one Xtream sync progress snapshot into the refresh dialog's Compose state: the status
 * label and the synced item count.
 */
package com.miberix.miberix

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Aggiorna barra e stato durante una sync Xtream. */
internal suspend fun reportXtreamSyncProgress(
    progress: PremiumXtreamSyncProgress,
    statusMessage: MutableState<DomRefreshStatus?>,
    itemCount: MutableState<Int?>,
) {
    withContext(Dispatchers.Main.immediate) {
        statusMessage.value = DomRefreshStatus.Progress(progress.statusLabel)
        // The count comes from syncedItems, where the M3U variant uses channels; both writes run
        // together on main.
        itemCount.value = progress.syncedItems
    }
}
