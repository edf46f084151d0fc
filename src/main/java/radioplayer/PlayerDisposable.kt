/*
 * Tears down the ExoPlayer and detaches its listener when the effect is disposed.
 */
package radioplayer

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerDisposable(
    private val scope: DisposableEffectScope,
    private val exoPlayer: ExoPlayer,
    private val listener: RadioPlayerListener,
) : DisposableEffectResult {
    override fun dispose() {
        // The steps run in order: pause, stop, detach the listener so no state changes arrive
        // afterwards, then release. An exception at any step is swallowed and skips the steps
        // after it.
        runCatching {
            if (exoPlayer.isPlaying) exoPlayer.pause()
            exoPlayer.stop()
            exoPlayer.removeListener(listener)
            exoPlayer.release()
        }
    }
}
