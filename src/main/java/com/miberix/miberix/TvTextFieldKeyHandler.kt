/*
 * Handles D-pad keys for a TV text field so that focus follows a fixed scheme. Up and Down move to
 * the password-visibility targets, Left returns to the field's own requester, and Right is
 * swallowed. Center or Enter toggles password visibility. Every listed key is consumed on both
 * press and release, while any other key returns false so default handling continues.
 */
package com.miberix.miberix

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

private class TvTextFieldKeyHandler(
    private val focusRequester: FocusRequester,
    private val passwordVisibilityUpFocusRequester: FocusRequester?,
    private val passwordVisibilityDownFocusRequester: FocusRequester?,
    private val passwordVisibilityFocusRequester: FocusRequester?,
    private val isPasswordVisible: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {

        return when (keyEvent.key) {
            Key.DirectionUp -> {
                if (keyEvent.type == KeyEventType.KeyDown) {
                    // Focus moves on KeyDown only. The dedicated up target is preferred, with a
                    // fallback to the shared visibility requester, and nothing happens if both are
                    // null. runCatching absorbs any exception from requestFocus.
                    runCatching {
                        (passwordVisibilityUpFocusRequester ?: passwordVisibilityFocusRequester)?.requestFocus()
                    }
                }
                true
            }

            Key.DirectionDown -> {
                if (keyEvent.type == KeyEventType.KeyDown) {
                    runCatching {
                        (passwordVisibilityDownFocusRequester ?: passwordVisibilityFocusRequester)?.requestFocus()
                    }
                }
                true
            }

            Key.DirectionLeft -> {
                if (keyEvent.type == KeyEventType.KeyDown) {
                    runCatching {
                        focusRequester.requestFocus()
                    }
                }
                true
            }

            Key.DirectionRight -> {
                // Consumed on both key events without moving focus, so focus cannot leave the
                // field to the right.
                true
            }

            Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                // Toggling on KeyUp means one press flips visibility exactly once, while the
                // KeyDown is consumed with no effect.
                if (keyEvent.type == KeyEventType.KeyUp) {
                    isPasswordVisible.value = !isPasswordVisible.value
                }
                true
            }

            else -> false
        }
    }
}
