/*
 * Key listener that acts only on key-down: Up asks the close icon's FocusRequester for focus, and
 * Down, Left and Right return true so they are consumed and go no further.
 */
package com.miberix.miberix

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

private class CloseIconKeyHandler(
    private val columnScope: ColumnScope,
    private val closeIconFocusRequester: FocusRequester,
) : (KeyEvent) -> Boolean {
    // Up moves focus to the close icon; the other directional keys are consumed.
    override fun invoke(event: KeyEvent): Boolean {
        // Key-up and other event types return false and propagate, so a single press is handled
        // only once.
        if (event.type != KeyEventType.KeyDown) return false
        return when (event.key) {
            Key.DirectionUp -> {
                // A failed focus request, for example on an unattached requester, is ignored, and
                // the event is still consumed.
                runCatching {
                    closeIconFocusRequester.requestFocus()
                }
                true
            }
            Key.DirectionDown -> true
            Key.DirectionLeft, Key.DirectionRight -> true
            else -> false
        }
    }
}
