/*
 * Restores focus for a dialog when nothing is focused: while currentFocusTarget holds NONE, any
 * arrow key-down pulls focus to noFocusRequester and is consumed.
 */
package com.miberix.miberix

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class NoFocusKeyHandler(
    private val currentFocusTarget: MutableState<ExitDialogFocusTarget>,
    private val noFocusRequester: FocusRequester
) : (KeyEvent) -> Boolean {

    override fun invoke(event: KeyEvent): Boolean {
        // Once a focus target other than NONE is set, this handler returns false for every event,
        // so the event is left unconsumed.
        if (currentFocusTarget.value != ExitDialogFocusTarget.NONE) return false
        if (event.type != KeyEventType.KeyDown) return false
        val k = event.key
        return when {
            k == Key.DirectionUp || k == Key.DirectionDown ||
            k == Key.DirectionLeft || k == Key.DirectionRight -> {
                runCatching { noFocusRequester.requestFocus() }
                true
            }
            else -> false
        }
    }
}
