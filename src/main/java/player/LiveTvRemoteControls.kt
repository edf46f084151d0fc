/*
 * Routes remote keys to playback callbacks; centre and Enter count only in fullscreen, and other
 * keys return false unhandled.
 */
package player

import androidx.compose.ui.input.key.Key

fun dispatchLiveTvPlaybackKey(
    key: Key,
    isKeyUp: Boolean,
    isFullscreen: Boolean,
    onToggleInformation: () -> Unit,
    onTogglePlayback: () -> Unit,
    onPlay: () -> Unit,
    onPause: () -> Unit,
): Boolean {
    val action = when (key) {
        Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
            if (!isFullscreen) return false
            onToggleInformation
        }
        Key.MediaPlayPause -> onTogglePlayback
        Key.MediaPlay -> onPlay
        Key.MediaPause -> onPause
        else -> return false
    }
    // Key-down is consumed too, but acts only on key-up.
    if (isKeyUp) action()
    return true
}
