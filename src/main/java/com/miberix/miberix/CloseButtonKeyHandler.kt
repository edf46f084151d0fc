/*
 * Key listener that acts only on key-down: Down asks the close button's FocusRequester for focus,
 * and returning true for the arrow keys consumes them so they go no further.
 */
package com.miberix.miberix

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

private class CloseButtonKeyHandler(
    private val boxScope: BoxScope,
    private val closeButtonFocusRequester: FocusRequester,
) : (KeyEvent) -> Boolean {
    // Down moves focus to the close button; the other directional keys are consumed.
    override fun invoke(event: KeyEvent): Boolean {
        // Key-up and other event types return false, so they propagate and a single press is
        // handled only once.
        if (event.type != KeyEventType.KeyDown) return false
        return when (event.key) {
            Key.DirectionDown -> {
                // Any exception from requestFocus, such as when the requester is not yet attached,
                // is swallowed, and the event still counts as consumed.
                runCatching {
                    closeButtonFocusRequester.requestFocus()
                }
                true
            }
            Key.DirectionUp, Key.DirectionLeft, Key.DirectionRight -> true
            else -> false
        }
    }
}
