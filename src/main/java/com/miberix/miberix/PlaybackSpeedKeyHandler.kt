/*
 * Handles key events for one playback speed option. Left and Back dismiss the dialog, and the
 * confirm keys apply the speed to the shared player and then report the choice. Right is consumed
 * with no action, and every other key is passed on.
 */
package com.miberix.miberix

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.media3.common.PlaybackParameters
import androidx.media3.exoplayer.ExoPlayer

internal class PlaybackSpeedKeyHandler(
    private val onDismiss: () -> Unit,
    private val sharedPlayer: ExoPlayer,
    private val speedValue: Float,
    private val onSpeedSelected: () -> Unit
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        val key = keyEvent.key
        return if (key == Key.DirectionLeft || key == Key.Back) {
            // Actions run on key-up only, but both down and up events return true, so neither one
            // reaches other handlers.
            if (keyEvent.type == KeyEventType.KeyUp) onDismiss()
            true
        } else if (key == Key.DirectionCenter || key == Key.Enter || key == Key.NumPadEnter) {
            if (keyEvent.type == KeyEventType.KeyUp) {
                // The single-argument PlaybackParameters leaves pitch at its default; for example,
                // 1.5f plays faster without changing pitch.
                sharedPlayer.setPlaybackParameters(PlaybackParameters(speedValue))
                onSpeedSelected()
            }
            true
        } else {
            // Right is consumed without any action.
            key == Key.DirectionRight
        }
    }

}
