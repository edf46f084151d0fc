/*
 * Handles key-down events for a footer control and decides which directional presses to consume,
 * so focus cannot leave in a direction that has no target. Returning true stops Compose's default
 * focus movement, and returning false lets it go ahead.
 */
package radioplayer

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

private class FooterKeyHandler(
    private val upRequester: FocusRequester?,
    private val onMoveUpToStation: () -> Unit,
    private val blockLeft: Boolean,
    private val leftRequester: FocusRequester?,
    private val rightRequester: FocusRequester?,
    private val onActivate: () -> Unit,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        return handleKey(event)
    }

    private fun handleKey(event: KeyEvent): Boolean {
        // Key-up and other event types pass through, so each press is handled only once.
        if (event.type != KeyEventType.KeyDown) return false
        return when (event.key) {
            Key.DirectionUp -> {
                // With no target above, the callback moves focus and the event is consumed;
                // otherwise default traversal moves focus up.
                if (upRequester == null) {
                    onMoveUpToStation()
                    true
                } else {
                    false
                }
            }

            Key.DirectionLeft -> {
                // Left is swallowed when it is blocked or when there is nothing to the left.
                blockLeft || leftRequester == null
            }

            Key.DirectionRight -> {
                rightRequester == null
            }

            // Down is always consumed, so focus never leaves the footer downward.
            Key.DirectionDown -> true
            else -> {
                if (event.key.isActivationKey()) {
                    onActivate()
                    true
                } else {
                    false
                }
            }
        }
    }
}
