package player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal class ExoPlayerDisposable(
    private val exoPlayer: ExoPlayer,
    private val listener: Player.Listener,
    private val sharedPlayer: ExoPlayer?,
) : DisposableEffectResult {
    override fun dispose() {
        // The listener is removed for shared players too, so a shared player stops writing into
        // this caller's state.
        exoPlayer.removeListener(listener)
        // Only a player created locally (not shared) is released here.
        if (sharedPlayer == null) exoPlayer.release()
    }
}
