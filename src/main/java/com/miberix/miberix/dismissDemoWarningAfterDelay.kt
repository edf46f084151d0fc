/*
 * Sets showDemoWarningDialog to false after 120 ms unless cancelled during the delay.
 */
package com.miberix.miberix

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun dismissDemoWarningAfterDelay(showDemoWarningDialog: MutableState<Boolean>) {
    delay(120)
    showDemoWarningDialog.value = false
}
