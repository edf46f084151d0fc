/*
 * Handles keys on the option that turns subtitles off. Left or Back dismisses the menu, and a
 * confirm key disables text tracks and then notifies the caller. The Boolean result tells Compose
 * whether the event was consumed.
 */
package com.miberix.miberix

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer

internal class SubtitleOffKeyListener(
    private val onDismiss: () -> Unit,
    private val sharedPlayer: ExoPlayer,
    private val onTrackSelected: () -> Unit
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Right is consumed but does nothing, and any other key returns false so it passes on.
        return if (event.key == Key.DirectionLeft || event.key == Key.Back) {
            // Actions run only on key release, but the key-down event is consumed as well.
            if (event.type == KeyEventType.KeyUp) {
                onDismiss()
            }
            true
        } else if (event.key == Key.DirectionCenter || event.key == Key.Enter || event.key == Key.NumPadEnter) {
            if (event.type == KeyEventType.KeyUp) {
                sharedPlayer.trackSelectionParameters = sharedPlayer.trackSelectionParameters
                    .buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                    .build()
                onTrackSelected()
            }
            true
        } else event.key == Key.DirectionRight
    }
}
