/*
 * Sets the shared player's speed to speedValue through PlaybackParameters, whose one-argument form
 * leaves pitch at 1, then calls onSpeedSelected.
 */
package com.miberix.miberix

import androidx.media3.common.PlaybackParameters
import androidx.media3.exoplayer.ExoPlayer

internal class PlaybackSpeedSelect(
    private val sharedPlayer: ExoPlayer,
    private val speedValue: Float,
    private val onSpeedSelected: () -> Unit
) : Function0<Unit> {
    override fun invoke() {
        sharedPlayer.playbackParameters = PlaybackParameters(speedValue)
        onSpeedSelected()
    }
}
