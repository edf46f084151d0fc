/*
 * Returns a click action that forces the player onto one track of a group and then notifies the
 * caller.
 */
package com.miberix.miberix

import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer

// Функция выбора дорожки
internal fun SelectTrackAction(
    sharedPlayer: ExoPlayer,
    group: Tracks.Group,
    trackIndex: Int,
    onQualitySelected: () -> Unit
): () -> Unit {
    return {
        // This replaces the existing override for this track type and leaves the other selection
        // parameters unchanged.
        sharedPlayer.trackSelectionParameters = sharedPlayer.trackSelectionParameters.buildUpon()
            .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, trackIndex))
            .build()
        onQualitySelected()
    }
}
