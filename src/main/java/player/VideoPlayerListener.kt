/*
 * Turns player callbacks into shared Compose state: buffering, playing, error text, retry counters
 * and a French status label. Playback-state changes set flags and the label, while play/pause
 * changes touch the label only when nothing else owns it. An error either schedules an automatic
 * retry by bumping a request version or records a final offline error. The retry-pending flag it
 * sets is cleared by STATE_READY or by a final error.
 */
package player

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal class VideoPlayerListener(
    private val hasErrorState: MutableState<Boolean>,
    private val isRetryPendingState: MutableState<Boolean>,
    private val automaticRetryAttemptState: MutableState<Int>,
    private val stallRecoveryAttemptState: MutableState<Int>,
    private val lastStallRecoveryAtRealtimeMsState: MutableState<Long>,
    private val isBufferingState: MutableState<Boolean>,
    private val errorMessageState: MutableState<String>,
    private val streamHealthStatusState: MutableState<String>,
    private val isPlayingState: MutableState<Boolean>,
    private val exoPlayer: ExoPlayer,
    private val maxAutomaticRetryCount: Int,
    private val latestStreamUrlState: State<String>,
    private val retryRequestVersionState: MutableState<Int>,
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        when (playbackState) {
            Player.STATE_BUFFERING -> {
                // Buffering after an error with no retry pending starts a new attempt cycle, so
                // retry and stall counters reset; during an automatic retry they are kept so the
                // attempt limit holds.
                if (hasErrorState.value && !isRetryPendingState.value) {
                    automaticRetryAttemptState.value = 0
                    stallRecoveryAttemptState.value = 0
                    lastStallRecoveryAtRealtimeMsState.value = 0L
                }
                isBufferingState.value = true
                hasErrorState.value = false
                errorMessageState.value = ""
                // While a retry is pending, the "Reconnexion n/max" label is left in place.
                if (!isRetryPendingState.value) streamHealthStatusState.value = "Mise en mémoire tampon..."
            }
            Player.STATE_IDLE -> {
                if (isRetryPendingState.value) {
                    isBufferingState.value = true
                } else if (hasErrorState.value) {
                    isBufferingState.value = false
                    streamHealthStatusState.value = "Hors ligne"
                } else {
                    isBufferingState.value = false
                    streamHealthStatusState.value = "En attente"
                }
            }
            Player.STATE_ENDED -> {
                isBufferingState.value = false
                streamHealthStatusState.value = "Terminé"
            }
            Player.STATE_READY -> {
                isBufferingState.value = false
                hasErrorState.value = false
                errorMessageState.value = ""
                // Reaching READY resets the retry count, so a later failure gets the full retry
                // budget again; the stall counters are not reset here.
                automaticRetryAttemptState.value = 0
                isRetryPendingState.value = false
                streamHealthStatusState.value = "Stable"
            }
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        isPlayingState.value = isPlaying
        // The label changes only when no buffering or error is shown; "En pause" also waits out a
        // pending retry.
        if (isPlaying && !isBufferingState.value && !hasErrorState.value) {
            streamHealthStatusState.value = "Stable"
        } else if (
            !isPlaying &&
            !isBufferingState.value &&
            !hasErrorState.value &&
            !isRetryPendingState.value
        ) {
            streamHealthStatusState.value = "En pause"
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        isBufferingState.value = false
        val failedMediaUrl = exoPlayer.currentMediaItem?.localConfiguration?.uri?.toString()
        // Retry needs playback intended, a non-blank latest URL that the failing item still
        // matches, and attempts left. Example: with max 3 and two attempts made, the next failure
        // retries as 3/3, and the one after reports an error.
        val canRetryLiveStream = exoPlayer.playWhenReady &&
            latestStreamUrlState.value.isNotBlank() &&
            failedMediaUrl == latestStreamUrlState.value &&
            automaticRetryAttemptState.value < maxAutomaticRetryCount

        if (canRetryLiveStream) {
            automaticRetryAttemptState.value += 1
            isBufferingState.value = true
            hasErrorState.value = false
            errorMessageState.value = ""
            isRetryPendingState.value = true
            streamHealthStatusState.value =
                "Reconnexion ${automaticRetryAttemptState.value}/$maxAutomaticRetryCount..."
            // The retry itself is only signalled by this version change; this listener does not
            // re-prepare the player.
            retryRequestVersionState.value += 1
            return
        }

        isRetryPendingState.value = false
        hasErrorState.value = true
        // Matched by substring on the upper-cased code name, so any network-connection or
        // network-unavailable variant gets the network message.
        val errorName = error.errorCodeName.uppercase()
        errorMessageState.value = when {
            errorName.contains("NETWORK_CONNECTION") || errorName.contains("NETWORK_UNAVAILABLE") ->
                "Connexion réseau indisponible.\nVérifiez votre connexion puis changez de chaîne ou réessayez."
            errorName.contains("BAD_HTTP_STATUS") ->
                "Ce flux est momentanément indisponible.\nVeuillez réessayer plus tard."
            else -> "Ce flux est hors ligne ou inaccessible."
        }
        streamHealthStatusState.value = "Hors ligne"
    }
}
