/*
 * Applies the user's answer to a pending playlist PIN reset request: it reads the request and the
 * decision from Compose state, sends them to the repository and, on a confirmed answer,
 * resynchronizes device playlists and catalog state. The busy flag is raised for the whole call,
 * and the decision is cleared at the end on every outcome. The pending request is cleared only
 * when everything succeeds, so after a failure it stays visible with an error message.
 */
package com.miberix.miberix

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal suspend fun decidePlaylistPinReset(
    repository: PlaylistPinResetRepository,
    pendingPlaylistPinReset: MutableState<PlaylistPinResetRequest?>,
    playlistPinResetDecision: MutableState<Boolean?>,
    playlistPinResetBusy: MutableState<Boolean>,
    playlistPinResetError: MutableState<String?>,
    playlists: SnapshotStateList<Playlist>,
    devicePlaylistSyncRepository: DevicePlaylistSyncRepository,
    context: Context,
    showPlaylistStorageError: () -> Unit,
    activity: MainActivity,
    connectedPlaylist: MutableState<Playlist?>,
    moviesViewModel: com.miberix.miberix.MoviesViewModel,
    seriesViewModel: com.miberix.miberix.SeriesViewModel,
    radioViewModel: com.miberix.miberix.RadioViewModel,
    liveViewModel: com.miberix.miberix.LiveViewModel,
    xtreamAccessSnapshot: MutableState<DomXtreamAccessSnapshot?>,
    homeCatalogCounts: MutableState<Map<String, Int>>,
    homeCatalogCountsPlaylistKey: MutableState<String?>,
    liveOpeningPlaylistKey: MutableState<String?>,
    liveOpeningCategories: MutableState<List<XtreamCategory>>,
    liveOpeningChannels: MutableState<List<XtreamChannel>>,
    liveOpeningChannelsByCategoryId: MutableState<Map<String, List<XtreamChannel>>>,
    liveOpeningCategoryCounts: MutableState<Map<String, Int>>,
    liveOpeningTotal: MutableState<Int>,
    homeCatalogCountsRefreshRequest: MutableState<Long>,
    catalogRepository: DomCatalogRepository,
) {
    // Returns without touching any state unless a request is pending and a decision has been
    // chosen; a true decision takes the confirmation path below.
    val request = pendingPlaylistPinReset.value ?: return
    val confirmed = playlistPinResetDecision.value ?: return
    playlistPinResetBusy.value = true
    playlistPinResetError.value = null
    try {
        val response = repository.decide(request.id, confirmed)
        // A confirmation the server did not mark as applied counts as a failure, so the sync is
        // skipped and the request stays pending; a refusal is accepted whatever applied says.
        if (confirmed && !response.applied) {
            throw IllegalStateException("La confirmation n'a pas été appliquée par le serveur.")
        }
        if (confirmed) {
            // The resync runs inside the try, so a sync failure also keeps the request pending and
            // reports its message.
            activity.synchronizeDevicePlaylists(
                playlists = playlists,
                devicePlaylistSyncRepository = devicePlaylistSyncRepository,
                context = context,
                showPlaylistStorageError = showPlaylistStorageError,
                activity = activity,
                connectedPlaylist = connectedPlaylist,
                moviesViewModel = moviesViewModel,
                seriesViewModel = seriesViewModel,
                radioViewModel = radioViewModel,
                liveViewModel = liveViewModel,
                xtreamAccessSnapshot = xtreamAccessSnapshot,
                homeCatalogCounts = homeCatalogCounts,
                homeCatalogCountsPlaylistKey = homeCatalogCountsPlaylistKey,
                liveOpeningPlaylistKey = liveOpeningPlaylistKey,
                liveOpeningCategories = liveOpeningCategories,
                liveOpeningChannels = liveOpeningChannels,
                liveOpeningChannelsByCategoryId = liveOpeningChannelsByCategoryId,
                liveOpeningCategoryCounts = liveOpeningCategoryCounts,
                liveOpeningTotal = liveOpeningTotal,
                homeCatalogCountsRefreshRequest = homeCatalogCountsRefreshRequest,
                catalogRepository = catalogRepository,
                showFeedback = false
            )
        }
        // Reached only when the decision call succeeded and, for a confirmation, the sync did too;
        // clearing this lets the poller look for the next request.
        pendingPlaylistPinReset.value = null
    } catch (error: Throwable) {
        // A fallback text is used when the exception carries no message.
        playlistPinResetError.value = error.message ?: "La demande n'a pas pu être traitée. Réessayez."
        Log.w("DFP_PIN_RESET", "reset decision failed: ${error.message}")
    } finally {
        playlistPinResetBusy.value = false
        // Cleared on every outcome, so a retry needs a new decision before this function acts
        // again.
        playlistPinResetDecision.value = null
    }
}
