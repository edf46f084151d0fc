/*
 * Holds the playlist state that the app shell keeps, and starts the background playlist jobs as
 * keyed effects. PlaylistShellJobs builds a single PlaylistSyncAction and stores it in the shared
 * PlaylistShellState, so the playlist list can reload through it. Each job then runs in its own
 * LaunchedEffect, and the effect's keys decide when it restarts: activation, foreground and route
 * for the loops, and the connected playlist's cache key for the catalog jobs. The PIN-reset poll
 * fills in the pending request, the dialog writes a decision, and a change of decision starts the
 * handling.
 */
package com.miberix.miberix

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * The states of the playlist routes that the shell keeps while the app runs: the sync shown on the
 * playlist list, the playlist the options or form are about (title, source kind), and the website's
 * PIN-reset request being decided.
 */
internal class PlaylistShellState {
    val playlistTitle = mutableStateOf<String?>(null)
    /**
     * Starts as "xtream" until something sets another source kind.
     */
    val sourceType = mutableStateOf("xtream")
    val isLoading = mutableStateOf(false)
    val errorMessage = mutableStateOf("")
    val syncProgress = mutableStateOf(0f)
    val refreshCounter = mutableStateOf(0L)
    val isSyncing = mutableStateOf(false)
    val lastSync = mutableStateOf("")
    /**
     * Non-null while a reset request waits for a decision. The dialog appears only while this is
     * set and the route is "playlist".
     */
    val pendingPlaylistPinReset = mutableStateOf<PlaylistPinResetRequest?>(null)
    /**
     * Null means no choice yet; the dialog's buttons write false or true.
     */
    val playlistPinResetDecision = mutableStateOf<Boolean?>(null)
    val playlistPinResetBusy = mutableStateOf(false)
    val playlistPinResetError = mutableStateOf<String?>(null)

    /** The list's reload: the device playlist sync with the site, then the runtime status. */
    var syncAction: PlaylistSyncAction? = null
}

/**
 * The playlist work that runs beside the routes once the app is entered: the device playlist sync
 * at start, every 30 s and after a PIN reset; the runtime-status heartbeat; the PIN-reset poll and
 * its confirmation dialog on the playlist list; the Xtream account expiry watch; and the catalog
 * sync of the connected playlist with its section statuses and category snapshot, and the watch
 * that turns a section left "running" by an interrupted sync into an error.
 */
@Composable
internal fun PlaylistShellJobs(
    activity: MainActivity,
    context: Context,
    activationUiState: State<ActivationUiState>,
    appInForeground: MutableState<Boolean>,
    currentScreen: MutableState<String>,
    playlists: SnapshotStateList<Playlist>,
    connectedPlaylist: MutableState<Playlist?>,
    devicePlaylistSyncRepository: DevicePlaylistSyncRepository,
    showPlaylistStorageError: () -> Unit,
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
    homeCatalogSyncStatuses: MutableState<Map<String, String>>,
    categoryCatalogSyncTrigger: MutableState<Long>,
    catalogRepository: DomCatalogRepository,
    shellState: PlaylistShellState
) {
    // Read on every composition. Effects keyed by it restart each time it flips, and the startup
    // sync returns at once while it is false.
    val canEnterApp = activationUiState.value.canEnterApp
    // Created only once for the life of this composable.
    val pinResetRepository = remember { PlaylistPinResetRepository(context) }
    // Null when nothing is connected. Effects keyed by it restart only when the key changes, not
    // when an equal playlist object is set again.
    val connectedPlaylistCacheKey = connectedPlaylist.value?.let(::domCacheKey)
    // remember has no keys, so the action keeps the arguments from the first composition. The
    // assignment repeats on every composition but always stores that same instance.
    shellState.syncAction = remember {
        PlaylistSyncAction(
            playlists, devicePlaylistSyncRepository, context, showPlaylistStorageError, activity, connectedPlaylist,
            moviesViewModel, seriesViewModel, radioViewModel, liveViewModel, xtreamAccessSnapshot, homeCatalogCounts,
            homeCatalogCountsPlaylistKey, liveOpeningPlaylistKey, liveOpeningCategories, liveOpeningChannels,
            liveOpeningChannelsByCategoryId, liveOpeningCategoryCounts, liveOpeningTotal, homeCatalogCountsRefreshRequest,
            catalogRepository, homeCatalogSyncStatuses
        )
    }

    LaunchedEffect(canEnterApp) {
        if (!canEnterApp) return@LaunchedEffect
        // Runs each time canEnterApp becomes true, including again after it has been false.
        syncDevicePlaylistsOnStartup(
            playlists, devicePlaylistSyncRepository, context, showPlaylistStorageError, activity, connectedPlaylist,
            moviesViewModel, seriesViewModel, radioViewModel, liveViewModel, xtreamAccessSnapshot, homeCatalogCounts,
            homeCatalogCountsPlaylistKey, liveOpeningPlaylistKey, liveOpeningCategories, liveOpeningChannels,
            liveOpeningChannelsByCategoryId, liveOpeningCategoryCounts, liveOpeningTotal, homeCatalogCountsRefreshRequest,
            catalogRepository
        )
    }
    // Each loop reads its gate once, so it restarts whenever what the gate reads changes.
    LaunchedEffect(canEnterApp, appInForeground.value, currentScreen.value) {
        runPlaylistAutoSyncLoop(
            devicePlaylistSyncRepository, activationUiState, appInForeground, currentScreen, playlists, context,
            showPlaylistStorageError, activity, connectedPlaylist, moviesViewModel, seriesViewModel, radioViewModel,
            liveViewModel, xtreamAccessSnapshot, homeCatalogCounts, homeCatalogCountsPlaylistKey, liveOpeningPlaylistKey,
            liveOpeningCategories, liveOpeningChannels, liveOpeningChannelsByCategoryId, liveOpeningCategoryCounts,
            liveOpeningTotal, homeCatalogCountsRefreshRequest, catalogRepository
        )
    }
    LaunchedEffect(canEnterApp, appInForeground.value) {
        runPlaylistRuntimeStatusLoop(
            activationUiState, appInForeground, context, devicePlaylistSyncRepository, connectedPlaylist,
            xtreamAccessSnapshot, homeCatalogSyncStatuses
        )
    }
    LaunchedEffect(canEnterApp, currentScreen.value) {
        pollPlaylistPinResets(
            activationUiState, currentScreen, shellState.pendingPlaylistPinReset, shellState.playlistPinResetDecision,
            shellState.playlistPinResetBusy, shellState.playlistPinResetError, pinResetRepository
        )
    }
    // Keyed by the decision's value. Writing true or false starts the handling, but writing the
    // same value again does not, because the state ignores an equal value.
    LaunchedEffect(shellState.playlistPinResetDecision.value) {
        decidePlaylistPinReset(
            pinResetRepository, shellState.pendingPlaylistPinReset, shellState.playlistPinResetDecision,
            shellState.playlistPinResetBusy, shellState.playlistPinResetError, playlists, devicePlaylistSyncRepository,
            context, showPlaylistStorageError, activity, connectedPlaylist, moviesViewModel, seriesViewModel,
            radioViewModel, liveViewModel, xtreamAccessSnapshot, homeCatalogCounts, homeCatalogCountsPlaylistKey,
            liveOpeningPlaylistKey, liveOpeningCategories, liveOpeningChannels, liveOpeningChannelsByCategoryId,
            liveOpeningCategoryCounts, liveOpeningTotal, homeCatalogCountsRefreshRequest, catalogRepository
        )
    }
    LaunchedEffect(connectedPlaylistCacheKey, canEnterApp) {
        // Checked only once the app can be entered, and again whenever the connected key changes.
        if (canEnterApp) xtreamAccessCheck(context, connectedPlaylist, xtreamAccessSnapshot)
    }
    LaunchedEffect(connectedPlaylistCacheKey, canEnterApp) {
        // This one is not gated here; the starter receives the activation state itself.
        BackgroundSyncStarter(context, activationUiState, connectedPlaylist).run()
    }
    LaunchedEffect(connectedPlaylistCacheKey) {
        // Receives the trigger state, whose changes restart the category snapshot effect below.
        launchCatalogSyncs(connectedPlaylistCacheKey, catalogRepository, homeCatalogSyncStatuses, categoryCatalogSyncTrigger)
    }
    // A section left "running" by an interrupted sync turns into an error, so it can be retried.
    LaunchedEffect(connectedPlaylistCacheKey) {
        watchPlaylistCatalog(connectedPlaylistCacheKey, catalogRepository)
    }
    // A section whose catalog finished syncing sends its category list to the site.
    LaunchedEffect(connectedPlaylistCacheKey, categoryCatalogSyncTrigger.value) {
        // Restarts when the connected key or the trigger counter changes, with the effect's
        // previous run cancelled.
        immediateCategorySnapshotSync(activationUiState, appInForeground, connectedPlaylist, devicePlaylistSyncRepository, catalogRepository)
    }

    val pinReset = shellState.pendingPlaylistPinReset.value
    // Shown only on the playlist list. On other routes the request stays pending until the user
    // returns there.
    if (pinReset != null && currentScreen.value == "playlist") {
        PlaylistPinResetConfirmationDialog(
            request = pinReset,
            isBusy = shellState.playlistPinResetBusy.value,
            errorMessage = shellState.playlistPinResetError.value,
            onReject = { shellState.playlistPinResetDecision.value = false },
            onConfirm = { shellState.playlistPinResetDecision.value = true }
        )
    }
}
