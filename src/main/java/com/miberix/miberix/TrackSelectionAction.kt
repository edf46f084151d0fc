/*
 * Selects one text track. It re-enables the text track type, overrides the selection to the given
 * track in the group, and then notifies the caller.
 */
package com.miberix.miberix

import androidx.media3.common.C
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer

internal class TrackSelectionAction(
    private val sharedPlayer: ExoPlayer,
    private val group: Tracks.Group,
    private val trackIndex: Int,
    private val onTrackSelected: () -> Unit
) : () -> Unit {
    override fun invoke() {
        // The parameters are immutable, so a modified copy is built and assigned back.
        sharedPlayer.trackSelectionParameters = sharedPlayer.trackSelectionParameters
            .buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
            .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, trackIndex))
            .build()
        onTrackSelected()
    }
}
