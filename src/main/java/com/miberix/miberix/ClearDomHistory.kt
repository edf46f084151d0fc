/*
 * Clears one history type through DomHistoryStorage, then resets the clearing flag; success drops
 * the pending action, while failure sets historyClearFailed and leaves that action pending.
 */
package com.miberix.miberix

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun clearDomHistory(
    context: Context,
    historyType: DomHistoryType,
    isClearingHistory: MutableState<Boolean>,
    pendingHistoryAction: MutableState<SettingsAction?>,
    historyClearFailed: MutableState<Boolean>
) {
    val cleared = DomHistoryStorage.clear(context, historyType)
    isClearingHistory.value = false
    if (cleared) {
        pendingHistoryAction.value = null
        return
    }
    historyClearFailed.value = true
}
