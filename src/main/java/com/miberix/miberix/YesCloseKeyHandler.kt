/*
 * Steers arrow keys on key-down for a row: Right moves focus to yesFocusRequester, Up moves it to
 * closeFocusRequester, and Left and Down are consumed so focus stays put.
 */
package com.miberix.miberix

import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class YesCloseKeyHandler(
    private val thisRow: RowScope,
    private val yesFocusRequester: FocusRequester,
    private val closeFocusRequester: FocusRequester
) : (KeyEvent) -> Boolean {

    override fun invoke(event: KeyEvent): Boolean {
        if (event.type != KeyEventType.KeyDown) return false
        val k = event.key
        return when {
            // runCatching drops any exception from requestFocus, such as when the requester is not
            // attached, and the key still returns true as handled.
            k == Key.DirectionRight -> { runCatching { yesFocusRequester.requestFocus() }; true }
            k == Key.DirectionUp -> { runCatching { closeFocusRequester.requestFocus() }; true }
            k == Key.DirectionLeft || k == Key.DirectionDown -> true
            else -> false
        }
    }
}
