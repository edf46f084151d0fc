/*
 * Pauses a player when the lifecycle owner stops, and resumes it on start only if it was playing
 * or trick-playing before. The composable registers a lifecycle observer keyed on owner and
 * player. The pure helper decides whether a stop should mark playback for resumption.
 */
package player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.Player

@Composable
fun PauseVideoPlaybackWhenBackgrounded(
    player: Player,
    trickPlayActive: Boolean,
    onStopTrickPlay: () -> Unit,
    onSaveProgress: () -> Unit,
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // Read through State so the observer, created once per owner and player, sees current values
    // without re-registering.
    val latestTrickPlay = rememberUpdatedState(trickPlayActive)
    val latestStopTrickPlay = rememberUpdatedState(onStopTrickPlay)
    val latestSaveProgress = rememberUpdatedState(onSaveProgress)

    DisposableEffect(lifecycleOwner, player) {
        var resumeOnForeground = false
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_STOP -> {
                    // OR keeps an earlier resume flag if ON_STOP arrives twice before ON_START.
                    resumeOnForeground = resumeOnForeground || shouldResumeVideoPlaybackOnForeground(
                        playWhenReady = player.playWhenReady,
                        trickPlayActive = latestTrickPlay.value,
                        playbackState = player.playbackState
                    )
                    if (latestTrickPlay.value) latestStopTrickPlay.value() else player.pause()
                    latestSaveProgress.value()
                }
                Lifecycle.Event.ON_START -> {
                    val shouldResume = resumeOnForeground
                    resumeOnForeground = false
                    // Re-checked at start because the media may have been cleared or finished
                    // while stopped.
                    if (shouldResume && player.mediaItemCount > 0 && player.playbackState != Player.STATE_ENDED) {
                        player.play()
                    }
                }
                Lifecycle.Event.ON_DESTROY -> resumeOnForeground = false
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            resumeOnForeground = false
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
}

fun shouldResumeVideoPlaybackOnForeground(
    playWhenReady: Boolean,
    trickPlayActive: Boolean,
    playbackState: Int,
): Boolean {
    // Example: paused with trick play active in STATE_READY gives true; any input in STATE_ENDED
    // gives false.
    return (playWhenReady || trickPlayActive) && playbackState != Player.STATE_ENDED
}
