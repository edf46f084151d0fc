/*
 * Consumes the first arrow-key press, on key-down only and while navigationStarted is false. That
 * press sets the shared flag to true and moves focus to cancelFocusRequester. Later presses,
 * key-ups and other keys return false and pass on.
 */
package com.miberix.miberix

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class PlaylistFocusKeyHandler(
    private val boxScope: BoxScope,
    private val navigationStarted: MutableState<Boolean>,
    private val cancelFocusRequester: FocusRequester
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        if (!navigationStarted.value && event.type == KeyEventType.KeyDown) {
            when (event.key) {
                Key.DirectionUp, Key.DirectionDown, Key.DirectionLeft, Key.DirectionRight -> {
                    navigationStarted.value = true
                    // requestFocus throws if the requester is not attached to a focused node, so
                    // runCatching keeps the key consumed anyway.
                    runCatching { cancelFocusRequester.requestFocus() }
                    return true
                }

                else -> Unit
            }
        }

        return false
    }

}
