/*
 * Handles key events for one settings menu row: on the first row, an Up key-down clears the
 * pending focus restore and then focuses the back button on the next frame.
 */
package com.miberix.miberix

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class FocusUpKeyHandler(
    private val index: Int,
    private val coroutineScope: CoroutineScope,
    private val pendingFocusRestore: MutableState<SettingsAction?>,
    private val backFocusRequester: FocusRequester
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Rows other than index 0, and keys other than Up, return false so that default focus
        // navigation still applies.
        if (index != 0 || event.key != Key.DirectionUp) return false
        // Other event types for Up, such as key-up, are consumed without acting, so only the
        // key-down moves focus.
        if (event.type != KeyEventType.KeyDown) return true
        coroutineScope.launch {
            pendingFocusRestore.value = null
            // Wait for the next frame before moving focus to the back button.
            withFrameNanos { }
            runCatching { backFocusRequester.requestFocus() }
        }
        return true
    }

}
