/*
 * Handles key events for one settings row and returns true for each key it consumes. Left and Back
 * dismiss, confirm keys run the action mapped to the row's index, and Right is swallowed. Actions
 * fire only on key release, but both press and release are consumed.
 */
package com.miberix.miberix

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

class TvSettingsKeyHandler(
    private val onDismiss: () -> Unit,
    private val index: Int,
    private val onFormatClick: () -> Unit,
    private val onQualityClick: () -> Unit,
    private val onAudioClick: () -> Unit,
    private val onSubtitleClick: () -> Unit,
    private val onSpeedClick: () -> Unit,
    private val onTimerClick: () -> Unit,
    private val onPipClick: () -> Unit,
    private val onInfoClick: () -> Unit,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        return when {
            event.key == Key.DirectionLeft || event.key == Key.Back -> {
                // Returning true on KeyDown as well marks the press as handled, so only the
                // release acts.
                if (event.type == KeyEventType.KeyUp) onDismiss(); true
            }
            event.key == Key.DirectionCenter || event.key == Key.Enter || event.key == Key.NumPadEnter -> {
                // Uses the same index mapping as TvSettingsIndexAction, but does not report the
                // index first.
                if (event.type == KeyEventType.KeyUp) when (index) {
                    0 -> onFormatClick()
                    1 -> onQualityClick()
                    2 -> onAudioClick()
                    3 -> onSubtitleClick()
                    4 -> onSpeedClick()
                    5 -> onTimerClick()
                    6 -> onPipClick()
                    7 -> onInfoClick()
                    else -> onDismiss()
                }; true
            }
            // Right is consumed without triggering anything
            event.key == Key.DirectionRight -> true
            else -> false
        }
    }
}
