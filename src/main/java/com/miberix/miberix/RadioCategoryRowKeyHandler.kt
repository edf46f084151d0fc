/*
 * Decides how a category row reacts to a key event, and returns true when the event is consumed.
 * The cases are checked in order, so the first match wins.
 */
package com.miberix.miberix

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

private class RadioCategoryRowKeyHandler(
    private val blockUp: Boolean,
    private val upFocusRequester: FocusRequester?,
    private val blockDown: Boolean,
    private val onMoveRightToContent: () -> Unit,
    private val onSelect: () -> Unit,
    private val leftMenuFocusRequester: FocusRequester?
) : ((KeyEvent) -> Boolean) {
    override fun invoke(event: KeyEvent): Boolean {
        val isActionKey = event.key == Key.DirectionCenter || event.key == Key.Enter || event.key == Key.NumPadEnter
        return when {
            // Up is consumed only on key-down, and only when blockUp is set and there is no
            // upFocusRequester; otherwise it returns false.
            event.key == Key.DirectionUp && event.type == KeyEventType.KeyDown && blockUp && upFocusRequester == null -> true
            event.key == Key.DirectionDown && event.type == KeyEventType.KeyDown && blockDown -> true
            // Left and right consume both key-down and key-up but act only on key-down, so one
            // press moves focus once. Any exception thrown by requestFocus is swallowed.
            event.key == Key.DirectionLeft -> { if (event.type == KeyEventType.KeyDown) runCatching { leftMenuFocusRequester?.requestFocus() }; true }
            event.key == Key.DirectionRight -> { if (event.type == KeyEventType.KeyDown) onMoveRightToContent(); true }
            // Center and Enter keys select on key-up only; their key-down reaches else and is not
            // consumed.
            isActionKey && event.type == KeyEventType.KeyUp -> { onSelect(); true }
            else -> false
        }
    }
}
