/*
 * Tears down the shared ExoPlayer when its DisposableEffect ends: stops playback, clears the media
 * items, then releases the player.
 */
package com.miberix.miberix

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class SharedPlayerDisposeResult(
    private val sharedPlayer: ExoPlayer
) : DisposableEffectResult {
    override fun dispose() {
        sharedPlayer.stop()
        sharedPlayer.clearMediaItems()
        sharedPlayer.release()
    }
}
