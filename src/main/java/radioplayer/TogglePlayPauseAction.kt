/*
 * Wraps togglePlayPause as a callback with no arguments, so it can serve as a click handler.
 * ScreenKeyHandler calls the same function for the media play and pause keys.
 */
package radioplayer

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

internal class TogglePlayPauseAction(
    private val exoPlayer: ExoPlayer,
    private val errorMessage: MutableState<String?>,
    private val retryAttempt: MutableIntState,
    private val retryVersion: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        togglePlayPause(exoPlayer, errorMessage, retryAttempt, retryVersion)
    }
}
