package com.miberix.miberix

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Suspend block for delay(120ms) + showing the demo warning dialog.
 */
class DemoWarningDelayBlock(private val state: MutableState<Boolean>) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // If the scope is cancelled during the 120 ms delay, the dialog never shows.
        delay(120)
        state.value = true
    }
}
