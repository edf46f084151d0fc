/*
 * Handles keys on one subtitle track row. It dismisses like SubtitleOffKeyListener and selects a
 * track the same way TrackSelectionAction does.
 */
package com.miberix.miberix

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.media3.common.C
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer

internal class TrackSelectionKeyHandler(
    private val onDismiss: () -> Unit,
    private val sharedPlayer: ExoPlayer,
    private val group: Tracks.Group,
    private val trackIndex: Int,
    private val onTrackSelected: () -> Unit
) : (KeyEvent) -> Boolean {
    /**
     * Right is consumed with no action, and other keys return false.
     */
    override fun invoke(event: KeyEvent): Boolean {
        // Left and Back act only on release, but both the down and up events are consumed.
        return if (event.key == Key.DirectionLeft || event.key == Key.Back) {
            if (event.type == KeyEventType.KeyUp) {
                onDismiss()
            }
            true
        } else if (event.key == Key.DirectionCenter || event.key == Key.Enter || event.key == Key.NumPadEnter) {
            if (event.type == KeyEventType.KeyUp) {
                // Disabling text tracks is undone first, because after the subtitles-off option
                // the override alone would not turn subtitles back on.
                sharedPlayer.trackSelectionParameters = sharedPlayer.trackSelectionParameters
                    .buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                    .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, trackIndex))
                    .build()
                onTrackSelected()
            }
            true
        } else event.key == Key.DirectionRight
    }
}
