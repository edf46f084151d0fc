/*
 * Turns confirm keys into a dismiss callback for use as a key-event lambda.
 */
package com.miberix.miberix

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

private class EpgDismissKeyHandler(
    private val onDismiss: () -> Unit,
) : (androidx.compose.ui.input.key.KeyEvent) -> Boolean {
    override fun invoke(keyEvent: androidx.compose.ui.input.key.KeyEvent): Boolean {
        return when (keyEvent.key) {
            Key.DirectionCenter,
            Key.Enter,
            Key.NumPadEnter -> {
                // Both key down and key up are consumed, but onDismiss runs only on key up, so one
                // press dismisses once.
                if (keyEvent.type == KeyEventType.KeyUp) {
                    onDismiss()
                }
                true
            }
            else -> false
        }
    }
}
