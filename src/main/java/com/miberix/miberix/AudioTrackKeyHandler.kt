/*
 * Handles keys for one audio track row. On key-up it either closes the dialog or applies the row's
 * track to the shared player. It also consumes the matching key-down, so each press acts only
 * once.
 */
package com.miberix.miberix

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks

// Left/Back close the dialog, select keys apply the track, Right is consumed without action.
internal class AudioTrackKeyHandler(
    private val onDismiss: () -> Unit,
    private val sharedPlayer: ExoPlayer,
    private val group: Tracks.Group,
    private val trackIndex: Int,
    private val onTrackSelected: () -> Unit,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean =
        when {
            event.key == Key.DirectionLeft || event.key == Key.Back -> {
                if (event.type == KeyEventType.KeyUp) onDismiss()
                true
            }
            event.key == Key.DirectionCenter || event.key == Key.Enter || event.key == Key.NumPadEnter -> {
                if (event.type == KeyEventType.KeyUp) {
                    // Rebuilds the player's current parameters with an override pinning this
                    // group's track at trackIndex. setOverrideForType drops any earlier override
                    // of the same track type, so choosing another audio track replaces the old
                    // choice rather than adding to it. Assigning the result back to the player is
                    // what applies it.
                    sharedPlayer.trackSelectionParameters = sharedPlayer.trackSelectionParameters
                        .buildUpon()
                        .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, trackIndex))
                        .build()
                    onTrackSelected()
                }
                true
            }
            event.key == Key.DirectionRight -> true
            else -> false
        }
}
