/*
 * Routes key-down presses for the whole screen in a fixed order of priority. First, any key
 * dismisses an active screen protection. Next, Back or Escape closes an open options dialog. Only
 * after that do Escape, the volume keys and the media keys act. Volume keys adjust the system
 * audio, and media keys toggle playback or step through the station list. Keys it does not handle
 * return false, so other handlers can process them.
 */
package radioplayer

import android.media.AudioManager
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.media3.exoplayer.ExoPlayer
import com.miberix.miberix.XtreamRadio

internal class ScreenKeyHandler(
    private val handleClose: () -> Unit,
    private val isScreenProtectionActive: MutableState<Boolean>,
    private val showOptionsDialog: MutableState<Boolean>,
    private val audioManager: AudioManager,
    private val exoPlayer: ExoPlayer,
    private val errorMessage: MutableState<String?>,
    private val retryAttempt: MutableIntState,
    private val retryVersion: MutableIntState,
    private val radios: List<XtreamRadio>,
    private val currentIndex: MutableIntState,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        return handleKey(event)
    }

    private fun handleKey(event: KeyEvent): Boolean {
        if (event.type != KeyEventType.KeyDown) return false
        // While protection is active, the key is consumed only to wake the screen, so the press
        // never also triggers its normal action.
        if (isScreenProtectionActive.value) {
            isScreenProtectionActive.value = false
            return true
        }
        // Closing the dialog comes first, so this Escape does not also close the screen. Back with
        // no dialog open falls to the else branch and is not consumed.
        if (showOptionsDialog.value && (event.key == Key.Back || event.key == Key.Escape)) {
            showOptionsDialog.value = false
            return true
        }
        return when (event.key) {
            Key.Escape -> {
                handleClose()
                true
            }

            Key.VolumeUp -> {
                adjustSystemVolume(audioManager, AudioManager.ADJUST_RAISE)
                true
            }

            Key.VolumeDown -> {
                adjustSystemVolume(audioManager, AudioManager.ADJUST_LOWER)
                true
            }

            Key.VolumeMute -> {
                adjustSystemVolume(audioManager, AudioManager.ADJUST_TOGGLE_MUTE)
                true
            }

            // The Play and Pause keys toggle rather than force a state, so both behave like
            // PlayPause.
            Key.MediaPlayPause, Key.MediaPlay, Key.MediaPause -> {
                togglePlayPause(exoPlayer, errorMessage, retryAttempt, retryVersion)
                true
            }

            // Rewind and fast-forward step between stations instead of seeking within the stream.
            Key.MediaPrevious, Key.MediaRewind -> {
                goToStation(radios, retryAttempt, currentIndex, -1)
                true
            }

            Key.MediaNext, Key.MediaFastForward -> {
                goToStation(radios, retryAttempt, currentIndex, 1)
                true
            }

            else -> false
        }
    }
}
