/*
 * Handles remote keys on one mode entry: Left or Back dismisses, centre or Enter selects this
 * entry's index, and Right is swallowed.
 */
package com.miberix.miberix

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

class AspectRatioKeyHandler(
    private val onDismiss: () -> Unit,
    private val onModeSelected: (Int) -> Unit,
    private val index: Int
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        return when (event.key) {
            Key.DirectionLeft, Key.Back -> {
                // Actions fire only on key-up, but returning true on key-down as well stops either
                // half of the press from reaching other handlers.
                if (event.type == KeyEventType.KeyUp) onDismiss()
                true
            }
            Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                if (event.type == KeyEventType.KeyUp) {
                    onModeSelected(index)
                }
                true
            }
            // Consumed with no action, so nothing else reacts to Right; all other keys return
            // false and pass on.
            Key.DirectionRight -> true
            else -> false
        }
    }
}
