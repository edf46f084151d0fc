/*
 * Gives app startup a single suspending call that runs the device playlist sync against the
 * caller's state. That state is the playlist list, the connected playlist, the four content view
 * models, the Xtream access snapshot, and cached home catalog counts with their playlist key. It
 * also includes the cached live opening categories, channels and counts with their own playlist
 * key, the home counts refresh request and the catalog repository. It must be called from a
 * coroutine and returns only after synchronizeDevicePlaylists returns.
 */
package com.miberix.miberix

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Startup entry point that forwards every argument unchanged to synchronizeDevicePlaylists and
 * always sets showFeedback to true. Callers own all the state holders passed in, and the sync
 * may write to them.
 */
internal suspend fun syncDevicePlaylistsOnStartup(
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
    catalogRepository: DomCatalogRepository,
) {
    // activity is both the receiver of this call and its activity argument, so both name the same
    // MainActivity instance; showFeedback is the only value not taken from the parameters.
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
        showFeedback = true,
    )
}
