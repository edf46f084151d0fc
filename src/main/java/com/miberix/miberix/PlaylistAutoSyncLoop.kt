/*
 * Runs a background playlist sync every 30 seconds. A policy picks the mode once, from activation,
 * foreground state and the current screen. PAUSED ends the call at once. APPLY_TO_UI hands each
 * pass to the activity's synchronizeDevicePlaylists together with all the UI state holders.
 * STORAGE_ONLY calls repository.sync and only logs the outcome. The loop has no exit, so it runs
 * until its coroutine is cancelled.
 */
package com.miberix.miberix

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.delay

/**
 * activationUiState, appInForeground and currentScreen are read only to choose the mode. Every
 * other parameter except repository is passed unchanged to synchronizeDevicePlaylists, and
 * repository is used in both modes.
 */
internal suspend fun runPlaylistAutoSyncLoop(
    repository: DevicePlaylistSyncRepository,
    activationUiState: State<ActivationUiState>,
    appInForeground: MutableState<Boolean>,
    currentScreen: MutableState<String>,
    playlists: SnapshotStateList<Playlist>,
    context: Context,
    showPlaylistStorageError: () -> Unit,
    activity: MainActivity,
    connectedPlaylist: MutableState<Playlist?>,
    moviesViewModel: MoviesViewModel,
    seriesViewModel: SeriesViewModel,
    radioViewModel: RadioViewModel,
    liveViewModel: LiveViewModel,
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
    catalogRepository: DomCatalogRepository
) {
    // The mode is sampled once; the loop keeps using it until the effect is restarted.
    val mode = DevicePlaylistAutoSyncPolicy.mode(
        canEnterApp = activationUiState.value.canEnterApp,
        appInForeground = appInForeground.value,
        currentScreen = currentScreen.value
    )

    // No delay comes before this return, so a paused start does no sync at all, and only a new
    // call can resume syncing.
    if (mode == DevicePlaylistAutoSyncPolicy.Mode.PAUSED) return

    // The first pass waits a full interval rather than running as soon as the loop starts.
    delay(30_000L)
    while (true) {
        when (mode) {
            DevicePlaylistAutoSyncPolicy.Mode.APPLY_TO_UI -> {
                // This loop writes none of the state holders itself; the activity does all the
                // updating, and showFeedback is false for every automatic pass.
                activity.synchronizeDevicePlaylists(
                    playlists = playlists,
                    devicePlaylistSyncRepository = repository,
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
            DevicePlaylistAutoSyncPolicy.Mode.STORAGE_ONLY -> {
                // The result here is only logged and never written to any UI state.
                val result = repository.sync()
                // Failed is matched by type to reach its message, while NoActivation is matched by
                // equality. Any other result is logged as completed.
                if (result is DevicePlaylistSyncResult.Failed) {
                    Log.w("DFP_PLAYLIST_SYNC", "background storage sync failed: ${result.message}")
                } else if (result == DevicePlaylistSyncResult.NoActivation) {
                    Log.d("DFP_PLAYLIST_SYNC", "background storage sync skipped: no activation")
                } else {
                    Log.d("DFP_PLAYLIST_SYNC", "background storage sync completed")
                }
            }
            DevicePlaylistAutoSyncPolicy.Mode.PAUSED -> Unit
        }
        // The wait starts after the pass finishes, so each cycle takes 30 seconds plus the time
        // the sync took.
        delay(30_000L)
    }
}
