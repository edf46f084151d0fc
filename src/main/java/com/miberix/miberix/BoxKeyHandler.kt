/*
 * Handles key-down events for a box: Down moves focus to noFocusRequester, Up, Left and Right are
 * consumed in place, and other keys or event types return false so they pass on.
 */
package com.miberix.miberix

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

private class BoxKeyHandler(
    private val thisBox: BoxScope,
    private val noFocusRequester: FocusRequester
) : (KeyEvent) -> Boolean {

    override fun invoke(event: KeyEvent): Boolean {
        if (event.type != KeyEventType.KeyDown) return false
        val k = event.key
        return when {
            // A failed focus request is swallowed by runCatching, and the press still counts as
            // handled.
            k == Key.DirectionDown -> { runCatching { noFocusRequester.requestFocus() }; true }
            k == Key.DirectionUp ||
            k == Key.DirectionLeft || k == Key.DirectionRight -> true
            else -> false
        }
    }
}
