/*
 * Steers arrow keys on key-down for a row: Left moves focus to noFocusRequester, Up moves it to
 * closeFocusRequester, and Right and Down are consumed so focus stays put.
 */
package com.miberix.miberix

import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class NoCloseKeyHandler(
    private val thisRow: RowScope,
    private val noFocusRequester: FocusRequester,
    private val closeFocusRequester: FocusRequester
) : (KeyEvent) -> Boolean {

    override fun invoke(event: KeyEvent): Boolean {
        // Key-up and other event types return false, so each arrow moves focus once per press
        // rather than twice.
        if (event.type != KeyEventType.KeyDown) return false
        val k = event.key
        return when {
            k == Key.DirectionLeft -> { runCatching { noFocusRequester.requestFocus() }; true }
            k == Key.DirectionUp -> { runCatching { closeFocusRequester.requestFocus() }; true }
            k == Key.DirectionRight || k == Key.DirectionDown -> true
            else -> false
        }
    }
}
