/*
 * The possible results of preparing external playback: stay on the internal player, reject the
 * stream with its validation reason, report the chosen player as not installed, or launch a
 * prepared intent.
 */
package com.miberix.miberix

import android.content.Intent

sealed interface DomExternalPlaybackPlan {
    data object UseInternal : DomExternalPlaybackPlan

    data class InvalidStream(
        val reason: DomExternalStreamValidation,
    ) : DomExternalPlaybackPlan

    data class PlayerUnavailable(
        val playerId: DomExternalPlayerId,
    ) : DomExternalPlaybackPlan

    data class Ready(
        val playerId: DomExternalPlayerId,
        val intent: Intent,
    ) : DomExternalPlaybackPlan
}
