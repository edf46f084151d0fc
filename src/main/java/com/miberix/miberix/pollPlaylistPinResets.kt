/*
 * Polls the server for playlist PIN reset requests while the app can be entered and the playlist
 * screen is shown, and publishes any request it finds into the Compose state that
 * decidePlaylistPinReset consumes. If either condition is false when it is called, all reset state
 * is cleared and it returns. Otherwise it loops forever and stops only when its coroutine is
 * cancelled.
 */
package com.miberix.miberix

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.delay

internal suspend fun pollPlaylistPinResets(
    activationUiState: State<ActivationUiState>,
    currentScreen: MutableState<String>,
    pendingPlaylistPinReset: MutableState<PlaylistPinResetRequest?>,
    playlistPinResetDecision: MutableState<Boolean?>,
    playlistPinResetBusy: MutableState<Boolean>,
    playlistPinResetError: MutableState<String?>,
    playlistPinResetRepository: PlaylistPinResetRepository,
) {
    if (!activationUiState.value.canEnterApp || currentScreen.value != "playlist") {
        pendingPlaylistPinReset.value = null
        playlistPinResetDecision.value = null
        playlistPinResetBusy.value = false
        playlistPinResetError.value = null
        return
    }
    var delaySeconds = 1
    while (true) {
        // Skips polling while a request is shown or a decision is being sent, so a new request
        // never replaces one awaiting the user.
        if (pendingPlaylistPinReset.value == null && !playlistPinResetBusy.value) {
            runCatching { playlistPinResetRepository.pollPending() }
                .onSuccess { poll ->
                    delaySeconds = poll.nextPollSeconds
                    poll.request?.let { request ->
                        pendingPlaylistPinReset.value = request
                        playlistPinResetDecision.value = null
                        playlistPinResetError.value = null
                    }
                }
                .onFailure { error ->
                    delaySeconds = 2
                    Log.w("DFP_PIN_RESET", "pending reset check failed: ${error.message}")
                }
        } else {
            // A request is already shown or being processed: check again shortly.
            delaySeconds = 3
        }
        // The wait is clamped to 2..120 seconds: the initial 1 and a server value of 0 both become
        // 2 seconds, and 300 becomes 120.
        delay(delaySeconds.coerceIn(2, 120) * 1000L)
    }
}
