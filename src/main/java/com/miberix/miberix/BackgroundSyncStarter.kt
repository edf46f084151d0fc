/*
 * Starts a background catalog sync for the connected playlist, but only once the activation state
 * allows entering the app. It chooses Xtream sync or M3U sync from the playlist's type and API
 * access.
 */
package com.miberix.miberix

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

class BackgroundSyncStarter(
    private val context: Context,
    private val activationUiState: State<ActivationUiState>,
    private val connectedPlaylist: MutableState<Playlist?>
) {
    fun run() {
        if (!readActivationUiState(activationUiState).canEnterApp) return
        val currentPlaylist = readConnectedPlaylist(connectedPlaylist) ?: return

        // This when has no else branch, so a playlist that matches neither check starts no sync.
        when {
            // The Xtream check comes first, so a playlist that also passes the M3U check is synced
            // as Xtream, with live passed as the priority section.
            currentPlaylist.type.equals("xtream", ignoreCase = true) ||
                hasEmbeddedXtreamApiAccess(currentPlaylist) -> {
                DomPremiumBackgroundSync.startXtreamSync(
                    context = context,
                    playlist = currentPlaylist,
                    forceServer = false,
                    prioritySection = "live"
                )
            }

            isM3uPlaylistType(currentPlaylist) -> {
                DomPremiumBackgroundSync.startM3uSync(
                    context = context,
                    playlist = currentPlaylist
                )
            }
        }
    }
}
