package com.miberix.miberix

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer

internal class AudioTrackKeyHandler(
    private val onDismiss: () -> Unit,
    private val sharedPlayer: ExoPlayer,
    private val onTrackSelected: () -> Unit
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        return when (event.key) {
            // Key-down and key-up are both consumed so neither reaches other handlers, but the
            // action runs only on key-up, once per press.
            Key.DirectionLeft, Key.Back -> {
                if (event.type == KeyEventType.KeyUp) onDismiss()
                true
            }
            Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                if (event.type == KeyEventType.KeyUp) {
                    // Clearing the audio overrides returns audio to the player's default track
                    // choice.
                    sharedPlayer.trackSelectionParameters = sharedPlayer.trackSelectionParameters.buildUpon()
                        .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                        .build()
                    onTrackSelected()
                }
                true
            }
            // Right is swallowed so focus cannot leave the list in that direction.
            Key.DirectionRight -> true
            else -> false
        }
    }
}
