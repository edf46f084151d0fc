/*
 * Handles keys for the search box in two modes held in isEditing. While not editing, the arrow
 * keys leave the box and Enter starts editing. While editing, only Back or Escape is consumed,
 * which hides the keyboard, ends editing and refocuses the box.
 */
package com.miberix.miberix

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.SoftwareKeyboardController

private class SeriesSearchBoxKeyHandler(
    private val onMoveRightToContent: () -> Unit,
    private val keyboardController: SoftwareKeyboardController?,
    private val isEditing: MutableState<Boolean>,
    private val leftMenuFocusRequester: FocusRequester?,
    private val focusRequester: FocusRequester,
) : (KeyEvent) -> Boolean {

    override fun invoke(keyEvent: KeyEvent): Boolean {
        val isCenter = keyEvent.key == Key.DirectionCenter
        val isEnter = isCenter || keyEvent.key == Key.Enter || keyEvent.key == Key.NumPadEnter
        return when {
            // While editing, Left, Right and Enter fall through to false, leaving them to other
            // handlers.
            keyEvent.key == Key.DirectionLeft && !isEditing.value -> {
                if (keyEvent.type == KeyEventType.KeyDown) {
                    runCatching { leftMenuFocusRequester?.requestFocus() }
                }
                true
            }
            keyEvent.key == Key.DirectionRight && !isEditing.value -> {
                // Unlike Left, Right acts on key-up, though its key-down is consumed too.
                if (keyEvent.type == KeyEventType.KeyUp) {
                    onMoveRightToContent()
                }
                true
            }
            isEnter && keyEvent.type == KeyEventType.KeyUp && !isEditing.value -> {
                isEditing.value = true
                true
            }
            (keyEvent.key == Key.Back || keyEvent.key == Key.Escape)
                && keyEvent.type == KeyEventType.KeyUp
                && isEditing.value -> {
                // Only reached on key-up while editing; Back or Escape when not editing returns
                // false.
                keyboardController?.hide()
                isEditing.value = false
                // Focus is requested again after editing ends; runCatching swallows any failure.
                runCatching { focusRequester.requestFocus() }
                true
            }
            else -> false
        }
    }
}
