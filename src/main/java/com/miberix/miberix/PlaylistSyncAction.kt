/*
 * Runs a device playlist synchronization and then reports the playlist runtime status, packaged as
 * a suspend function object that takes a CoroutineScope. The constructor captures the playlist
 * list, the connected playlist, the Xtream access snapshot, the home catalog count states, the
 * live opening cache states, four view models and two repositories. invoke hands most of them to
 * activity.synchronizeDevicePlaylists, and once that suspend call finishes it passes a smaller set
 * to MainActivity.reportPlaylistRuntimeStatus. Because both steps run in sequence within one
 * coroutine, the report always follows a completed sync.
 */
package com.miberix.miberix

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope

/**
 * homeCatalogSyncStatuses reaches only the status report; the catalog count, live opening and
 * refresh request states reach only the sync; context, the sync repository, connectedPlaylist and
 * xtreamAccessSnapshot are passed to both calls.
 */
internal class PlaylistSyncAction(
    private val playlists: SnapshotStateList<Playlist>,
    private val devicePlaylistSyncRepository: DevicePlaylistSyncRepository,
    private val context: Context,
    private val showPlaylistStorageError: () -> Unit,
    private val activity: MainActivity,
    private val connectedPlaylist: MutableState<Playlist?>,
    private val moviesViewModel: MoviesViewModel,
    private val seriesViewModel: SeriesViewModel,
    private val radioViewModel: RadioViewModel,
    private val liveViewModel: LiveViewModel,
    private val xtreamAccessSnapshot: MutableState<DomXtreamAccessSnapshot?>,
    private val homeCatalogCounts: MutableState<Map<String, Int>>,
    private val homeCatalogCountsPlaylistKey: MutableState<String?>,
    private val liveOpeningPlaylistKey: MutableState<String?>,
    private val liveOpeningCategories: MutableState<List<XtreamCategory>>,
    private val liveOpeningChannels: MutableState<List<XtreamChannel>>,
    private val liveOpeningChannelsByCategoryId: MutableState<Map<String, List<XtreamChannel>>>,
    private val liveOpeningCategoryCounts: MutableState<Map<String, Int>>,
    private val liveOpeningTotal: MutableState<Int>,
    private val homeCatalogCountsRefreshRequest: MutableState<Long>,
    private val catalogRepository: DomCatalogRepository,
    private val homeCatalogSyncStatuses: MutableState<Map<String, String>>,
) : suspend (CoroutineScope) -> Unit {
    // Synchronizes the device playlists first, then reports the runtime status.
    override suspend operator fun invoke(scope: CoroutineScope) {
        // showFeedback is false here, so this sync shows no toast. The status report below starts
        // only after this suspend call returns.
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
            showFeedback = false
        )
        // Reached only when the sync returns normally, since an exception from
        // synchronizeDevicePlaylists leaves invoke before this line. The report therefore reads
        // connectedPlaylist and xtreamAccessSnapshot after any changes the sync made to them.
        MainActivity.reportPlaylistRuntimeStatus(
            context,
            devicePlaylistSyncRepository,
            connectedPlaylist,
            xtreamAccessSnapshot,
            homeCatalogSyncStatuses
        )
    }
}
