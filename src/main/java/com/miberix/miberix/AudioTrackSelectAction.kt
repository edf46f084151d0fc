/*
 * Selects one track of a media group on a shared ExoPlayer when invoked, then runs the completion
 * callback.
 */
package com.miberix.miberix

import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer

internal class AudioTrackSelectAction(
    private val sharedPlayer: ExoPlayer,
    private val group: Tracks.Group,
    private val trackIndex: Int,
    private val onTrackSelected: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Starts from the current parameters so other settings are kept; the override replaces any
        // earlier one for the same track type.
        sharedPlayer.trackSelectionParameters = sharedPlayer.trackSelectionParameters
            .buildUpon()
            .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, trackIndex))
            .build()
        // Runs only after the new parameters have been assigned to the player.
        onTrackSelected()
    }
}
