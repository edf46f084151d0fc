/*
 * Handles D-pad and Enter keys for a category row. Returning true consumes the event, and
 * returning false leaves it to other handlers.
 */
package com.miberix.miberix

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

private class SeriesCategoryRowKeyHandler(
    private val blockUp: Boolean,
    private val upFocusRequester: FocusRequester?,
    private val blockDown: Boolean,
    private val onMoveRightToContent: () -> Unit,
    private val onSelect: () -> Unit,
    private val leftMenuFocusRequester: FocusRequester?,
) : (KeyEvent) -> Boolean {

    override fun invoke(keyEvent: KeyEvent): Boolean {
        val isCenter = keyEvent.key == Key.DirectionCenter
        val isEnter = isCenter || keyEvent.key == Key.Enter || keyEvent.key == Key.NumPadEnter
        return when {
            // Up is swallowed on key-down only when it is blocked and no up target exists; with an
            // upFocusRequester, the event falls through to false.
            keyEvent.key == Key.DirectionUp && keyEvent.type == KeyEventType.KeyDown && blockUp && upFocusRequester == null -> true
            keyEvent.key == Key.DirectionDown && keyEvent.type == KeyEventType.KeyDown && blockDown -> true
            // Left and Right consume both key-down and key-up but act only on key-down, so one
            // press triggers one move.
            keyEvent.key == Key.DirectionLeft -> {
                if (keyEvent.type == KeyEventType.KeyDown) {
                    // runCatching discards any exception thrown by requestFocus.
                    runCatching { leftMenuFocusRequester?.requestFocus() }
                }
                true
            }
            keyEvent.key == Key.DirectionRight -> {
                if (keyEvent.type == KeyEventType.KeyDown) {
                    onMoveRightToContent()
                }
                true
            }
            // Center, Enter and NumPadEnter select on key-up; their key-down is not consumed.
            isEnter && keyEvent.type == KeyEventType.KeyUp -> {
                onSelect()
                true
            }
            else -> false
        }
    }
}
