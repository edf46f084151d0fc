/*
 * Handles D-pad presses in the help dialog as a (KeyEvent) -> Boolean callback. Only key-down
 * events are considered. Up focuses the close control and Down the understood control. Left/Right
 * keep focus on whichever of the two closeFocused marks.
 */
package com.miberix.miberix

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class HelpDialogKeyHandler(
    private val closeFocusRequester: FocusRequester,
    private val understoodFocusRequester: FocusRequester,
    private val closeFocused: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        // Key-up and other event types return false, leaving them unconsumed.
        if (keyEvent.type != KeyEventType.KeyDown) return false
        return when (keyEvent.key) {
            Key.DirectionUp -> {
                runCatching { closeFocusRequester.requestFocus() }
                true
            }
            Key.DirectionDown -> {
                runCatching { understoodFocusRequester.requestFocus() }
                true
            }
            Key.DirectionLeft,
            Key.DirectionRight -> {
                if (closeFocused.value) {
                    runCatching { closeFocusRequester.requestFocus() }
                } else {
                    runCatching { understoodFocusRequester.requestFocus() }
                }
                true
            }
            else -> false
        }
    }
}
