/*
 * Looks up the stored activation and uses its app token to call the activation API for playlist
 * PIN reset requests. pollPending fetches a pending reset and keeps it only if
 * PlaylistPinResetPolicy says it should be shown. decide sends a confirm or reject answer for a
 * given reset id. Both methods run on the IO dispatcher.
 */
package com.miberix.miberix

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PlaylistPinResetRepository(
    context: Context,
    private val api: ActivationApiClient = ActivationApiClient(),
    private val activationStorage: ActivationSecureStorage = ActivationSecureStorage(context)
) {
    suspend fun pollPending(): PlaylistPinResetPoll = withContext(Dispatchers.IO) {
        // Without stored activation, polling returns a default poll and makes no API call, while
        // decide throws instead.
        val state = activationStorage.load() ?: return@withContext PlaylistPinResetPoll()
        val data = api.getPendingPlaylistPinReset(state.appToken)
        val request = data.pinReset?.takeIf(PlaylistPinResetPolicy::shouldDisplay)

        PlaylistPinResetPoll(
            request = request,
            nextPollSeconds = 2
        )
    }

    suspend fun decide(
        resetId: String,
        confirm: Boolean
    ): PlaylistPinResetData = withContext(Dispatchers.IO) {
        val state = activationStorage.load()
            ?: throw IllegalStateException("Cet appareil n'est pas activé.")

        api.decidePlaylistPinReset(
            appToken = state.appToken,
            resetId = resetId,
            confirm = confirm
        )
    }
}
