/*
 * Checks the connected Xtream account every 15 minutes, persists its expiration timestamp and
 * expired flag, and publishes a snapshot. Polling ends and the snapshot is cleared once no
 * playlist is connected or it lacks Xtream type or credentials. Results apply only while the same
 * playlist is still connected, so a check finishing after a switch leaves the new playlist's state
 * alone.
 */
package com.miberix.miberix

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.time.Duration.Companion.minutes

internal suspend fun CoroutineScope.xtreamAccessCheck(
    context: Context,
    connectedPlaylistState: MutableState<Playlist?>,
    xtreamAccessSnapshotState: MutableState<DomXtreamAccessSnapshot?>
) {
    while (true) {
        val currentPlaylist = connectedPlaylistState.value
            ?: run {
                xtreamAccessSnapshotState.value = null
                return@xtreamAccessCheck
            }
        // Only the API request uses this form; the cache key and persisted values use the
        // connected playlist itself.
        val currentApiPlaylist = forXtreamApiRequest(currentPlaylist)

        // The type match ignores case, so "Xtream" also passes.
        if (!currentApiPlaylist.type.equals("xtream", true) ||
            currentApiPlaylist.username.isBlank() ||
            currentApiPlaylist.password.isBlank()
        ) {
            xtreamAccessSnapshotState.value = null
            return@xtreamAccessCheck
        }

        val cacheKey = domCacheKey(currentPlaylist)

        // runCatching keeps a failed request from ending the loop, so the next check still runs
        // after the delay.
        val accountResult = runCatching {
            withContext(Dispatchers.IO) {
                xtreamAccountCheck(currentApiPlaylist)
            }
        }
        val userInfo = accountResult.getOrNull()?.user_info

        if (userInfo != null &&
            PlaylistStorage.isSamePlaylist(connectedPlaylistState.value, currentPlaylist)
        ) {
            // A missing or non-numeric exp_date becomes 0, which is what gets stored and judged.
            val expirationTimestamp = userInfo.exp_date?.toLongOrNull() ?: 0L
            savePersistedAccountExpiration(context, currentPlaylist, expirationTimestamp)
            savePersistedExpiredStatus(
                context,
                currentPlaylist,
                isPlaylistAccountExpired(userInfo.status, expirationTimestamp)
            )
            // auth falls back to -1 and status to an empty string; the last value is the time this
            // check finished.
            xtreamAccessSnapshotState.value = DomXtreamAccessSnapshot(
                cacheKey,
                userInfo.auth ?: -1,
                userInfo.status.orEmpty(),
                expirationTimestamp,
                System.currentTimeMillis()
            )
        }

        // A success without user_info also clears the snapshot.
        if (userInfo == null &&
            PlaylistStorage.isSamePlaylist(connectedPlaylistState.value, currentPlaylist)
        ) {
            xtreamAccessSnapshotState.value = null
        }

        accountResult.onFailure { error ->
            if (PlaylistStorage.isSamePlaylist(connectedPlaylistState.value, currentPlaylist)) {
                xtreamAccessSnapshotState.value = null
            }
            // Failures are only logged here; persisted values from earlier checks stay as they
            // were.
            Log.w("DOM_SECTION_ACCESS", "Pré-vérification expiration ignorée : ${error.message}", error)
        }

        // Re-check the account expiration periodically while the playlist stays connected.
        delay(15.minutes.inWholeMilliseconds)
    }
}
