package movieplayer

import android.view.View
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * The `onDispose` result of the disposable effect in `DomVodPlayerScreen`.
 *
 * @param view The view whose keep-screen-on flag is restored on dispose.
 * @param previousKeepScreenOn The keep-screen-on flag the `view` had before the effect started.
 * @param playerViewModel The player view model, released on dispose.
 * @param trickPlaySpeed The current trick play speed; a value above zero means trick play is active.
 * @param trickPlayShowsControls Trick play state passed on to `restoreNormalPlayback`.
 * @param trickPlayDirection Trick play state passed on to `restoreNormalPlayback`.
 * @param trickPlayRate Trick play state passed on to `restoreNormalPlayback`.
 * @param scrubPositionMs Trick play state passed on to `restoreNormalPlayback`.
 * @param trickPlaySavedPlaybackSpeed Trick play state passed on to `restoreNormalPlayback`.
 * @param trickPlaySavedVolume Trick play state passed on to `restoreNormalPlayback`.
 */
internal class DomVodPlayerScreenDisposable(
    private val view: View,
    private val previousKeepScreenOn: Boolean,
    private val playerViewModel: VodPlayerViewModel,
    private val trickPlaySpeed: MutableIntState,
    private val trickPlayShowsControls: MutableState<Boolean>,
    private val trickPlayDirection: MutableIntState,
    private val trickPlayRate: MutableFloatState,
    private val scrubPositionMs: MutableState<Long>,
    private val trickPlaySavedPlaybackSpeed: MutableState<Float>,
    private val trickPlaySavedVolume: MutableState<Float?>,
) : DisposableEffectResult {

    /**
     * Leaves trick play if it is active, restores the keep-screen-on flag and releases the player.
     */
    override fun dispose() {
        // Only a positive speed counts as active trick play; zero or below skips the restore,
        // leaving the saved playback speed and volume untouched.
        if (trickPlaySpeed.intValue > 0) {
            // Volume is not restored and playback is not resumed, since the player is released two
            // steps later.
            restoreNormalPlayback(
                playerViewModel = playerViewModel,
                trickPlaySpeed = trickPlaySpeed,
                trickPlayShowsControls = trickPlayShowsControls,
                trickPlayDirection = trickPlayDirection,
                trickPlayRate = trickPlayRate,
                scrubPositionMs = scrubPositionMs,
                trickPlaySavedPlaybackSpeed = trickPlaySavedPlaybackSpeed,
                trickPlaySavedVolume = trickPlaySavedVolume,
                restoreVolume = false,
                playAfterRestore = false,
            )
        }
        // Puts back the flag the view had before the effect, not a fixed false, so an earlier
        // setter keeps its value.
        view.keepScreenOn = previousKeepScreenOn
        // Release comes last: the trick play restore above is handed the same view model and runs
        // first.
        playerViewModel.release()
    }
}
