/*
 * Runs a device playlist synchronization only when the sync policy allows it for the current
 * activation, foreground and screen state. When it is allowed, every piece of shared Compose state
 * and each view model is handed to the activity's synchronization routine. The function suspends,
 * keeps no state of its own, and reads or forwards only values owned by the caller.
 */
package com.miberix.miberix

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * The Compose holders are passed as the holders themselves, not as their current values, so the
 * routine works against the live state.
 */
internal suspend fun devicePlaylistAutoSync(
    activationUiState: State<ActivationUiState>,
    appInForeground: MutableState<Boolean>,
    currentScreen: MutableState<String>,
    playlists: SnapshotStateList<Playlist>,
    devicePlaylistSyncRepository: DevicePlaylistSyncRepository,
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
    // The mode is decided from the values at the moment of the call, and any other mode makes this
    // a no-op, so a later change of screen or foreground state needs another call.
    if (
        DevicePlaylistAutoSyncPolicy.mode(
            activationUiState.value.canEnterApp,
            appInForeground.value,
            currentScreen.value
        ) == DevicePlaylistAutoSyncPolicy.Mode.APPLY_TO_UI
    ) {
        activity.synchronizeDevicePlaylists(
            playlists,
            devicePlaylistSyncRepository,
            context,
            showPlaylistStorageError,
            activity,
            connectedPlaylist,
            moviesViewModel,
            seriesViewModel,
            radioViewModel,
            liveViewModel,
            xtreamAccessSnapshot,
            homeCatalogCounts,
            homeCatalogCountsPlaylistKey,
            liveOpeningPlaylistKey,
            liveOpeningCategories,
            liveOpeningChannels,
            liveOpeningChannelsByCategoryId,
            liveOpeningCategoryCounts,
            liveOpeningTotal,
            homeCatalogCountsRefreshRequest,
            catalogRepository,
            false
        )
    }
}
