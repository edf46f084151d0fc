/*
 * Cleanup result for a Compose disposable effect: on disposal it ends any active trick play, puts
 * back the view's keep-screen-on flag, and releases the view model. Its mutable states are passed
 * on to restoreNormalPlayback.
 */
package elvitor

import android.view.View
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class TrickPlayDisposeEffect(
    private val view: View,
    private val previousKeepScreenOn: Boolean,
    private val playerViewModel: ElviTorViewModel,
    private val trickPlaySpeed: MutableIntState,
    private val trickPlayShowsControls: MutableState<Boolean>,
    private val trickPlayDirection: MutableIntState,
    private val trickPlayRate: MutableFloatState,
    private val scrubPositionMs: MutableState<Long>,
    private val trickPlaySavedPlaybackSpeed: MutableState<Float>,
    private val trickPlaySavedVolume: MutableState<Float?>
) : DisposableEffectResult {
    override fun dispose() {
        // A speed of zero or below counts as normal playback, so restoring is skipped and only the
        // screen flag and release run.
        if (trickPlaySpeed.intValue > 0) {
            restoreNormalPlayback(
                playerViewModel = playerViewModel,
                trickPlaySpeed = trickPlaySpeed,
                trickPlayShowsControls = trickPlayShowsControls,
                trickPlayDirection = trickPlayDirection,
                trickPlayRate = trickPlayRate,
                scrubPositionMs = scrubPositionMs,
                trickPlaySavedPlaybackSpeed = trickPlaySavedPlaybackSpeed,
                trickPlaySavedVolume = trickPlaySavedVolume,
                false,
                false
            )
        }
        // Puts back the keep-screen-on value that was handed in at construction.
        view.keepScreenOn = previousKeepScreenOn
        // Release runs last, so restoreNormalPlayback receives the view model before it is
        // released.
        playerViewModel.release()
    }
}
