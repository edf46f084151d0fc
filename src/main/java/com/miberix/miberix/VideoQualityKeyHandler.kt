/*
 * Handles remote keys for the video quality dialog by turning them into dismiss or select actions
 * on the shared ExoPlayer. Left and Back dismiss, while center, Enter and numpad Enter clear any
 * video track override and then report the choice.
 */
package com.miberix.miberix

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.media3.exoplayer.ExoPlayer

class VideoQualityKeyHandler(
    private val onDismiss: () -> Unit,
    private val sharedPlayer: ExoPlayer,
    private val onQualitySelected: () -> Unit
) : (KeyEvent) -> Boolean {

    override fun invoke(keyEvent: KeyEvent): Boolean {
        val isHandled = when {
            // Both KeyDown and KeyUp are consumed, but the action fires only on KeyUp, so one
            // press acts once and its KeyDown never reaches other handlers.
            keyEvent.key == Key.DirectionLeft || keyEvent.key == Key.Back -> {
                if (keyEvent.type == KeyEventType.KeyUp) {
                    onDismiss()
                }
                true
            }
            keyEvent.key == Key.DirectionCenter ||
                    keyEvent.key == Key.Enter ||
                    keyEvent.key == Key.NumPadEnter -> {
                if (keyEvent.type == KeyEventType.KeyUp) {
                    // Clearing the video overrides leaves video track choice to the player's
                    // default selection, which is done before onQualitySelected runs.
                    sharedPlayer.trackSelectionParameters =
                        sharedPlayer.trackSelectionParameters.buildUpon()
                            .clearOverridesOfType(androidx.media3.common.C.TRACK_TYPE_VIDEO)
                            .build()
                    onQualitySelected()
                }
                true
            }
            // Consumed so focus does not leave the dialog
            keyEvent.key == Key.DirectionRight -> true
            else -> false
        }

        return isHandled
    }
}
