/*
 * Turns D-pad key events into navigation callbacks for a TV screen while nothing is being edited.
 * It is a function type, so it can serve directly as a key-event handler. While isEditing is true,
 * it returns false for every key, letting events pass through. Arrow keys fire their callback on
 * key down, but both the down and the up events are consumed. Center or Enter switches to editing.
 */
package com.miberix.miberix

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

private class M3uTvKeyEventHandler(
    private val onMoveUp: () -> Unit,
    private val onMoveDown: () -> Unit,
    private val onMoveLeft: () -> Unit,
    private val onMoveRight: () -> Unit,
    private val isEditing: MutableState<Boolean>
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        if (isEditing.value) return false
        // For example, pressing Up calls onMoveUp once on KeyDown, and the matching KeyUp returns
        // true without a second call.
        return when (keyEvent.key) {
            Key.DirectionUp -> {
                if (keyEvent.type == KeyEventType.KeyDown) onMoveUp()
                true
            }
            Key.DirectionDown -> {
                if (keyEvent.type == KeyEventType.KeyDown) onMoveDown()
                true
            }
            Key.DirectionLeft -> {
                if (keyEvent.type == KeyEventType.KeyDown) onMoveLeft()
                true
            }
            Key.DirectionRight -> {
                if (keyEvent.type == KeyEventType.KeyDown) onMoveRight()
                true
            }
            Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                // The matching KeyDown is consumed with no effect. From here on, every key returns
                // false until isEditing is set back to false elsewhere.
                if (keyEvent.type == KeyEventType.KeyUp) {
                    isEditing.value = true
                }
                true
            }
            else -> false
        }
    }
}
