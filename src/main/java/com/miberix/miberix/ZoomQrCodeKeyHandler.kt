/*
 * Handles D-pad key-down events for the zoomed QR code view. Up moves focus from the action
 * control to close, and Down moves from close to action. Left/Right are swallowed. Every arrow key
 * returns true even when focus does not change.
 */
package com.miberix.miberix

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class ZoomQrCodeKeyHandler(
    private val actionFocused: MutableState<Boolean>,
    private val closeFocusRequester: FocusRequester,
    private val closeFocused: MutableState<Boolean>,
    private val actionFocusRequester: FocusRequester,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        // Non-key-down events return false so other handlers can see them.
        if (keyEvent.type != KeyEventType.KeyDown) return false
        return when (keyEvent.key) {
            Key.DirectionUp -> {
                // Up does nothing unless the action control holds focus.
                if (actionFocused.value) {
                    runCatching { closeFocusRequester.requestFocus() }
                }
                true
            }
            Key.DirectionDown -> {
                if (closeFocused.value) {
                    runCatching { actionFocusRequester.requestFocus() }
                }
                true
            }
            Key.DirectionLeft,
            Key.DirectionRight -> true
            else -> false
        }
    }
}
