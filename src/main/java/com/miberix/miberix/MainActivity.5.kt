package com.miberix.miberix

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.lifecycleScope

import java.util.Date

import kotlinx.coroutines.launch

// This file shows one part of the MainActivity class: private and internal helpers that
// update screen state, open sections and playlist screens, and manage activation and expiry.
// Members used here but declared in other parts of the class:
//   private fun setBooleanFlag(state: MutableState<Boolean>, value: Boolean)
//   internal fun currentPlaylist(state: MutableState<Playlist?>): Playlist?
//   internal fun sectionRequestCounter(state: MutableState<Long>): Long
//   internal fun setSectionRequestCounter(state: MutableState<Long>, value: Long)
//   internal fun setScreen(state: MutableState<String>, screen: String)
//   internal fun setNavigationSection(state: MutableState<String>, section: String)
//   internal fun setSourceType(state: MutableState<String>, sourceType: String)
//   internal fun setSelectedPlaylist(state: MutableState<Playlist?>, playlist: Playlist?)
//   internal fun setPlaylistTitle(state: MutableState<String?>, title: String?)
//   internal fun setPendingSectionRequest(state: MutableState<DomSectionPreparationRequest?>, request: DomSectionPreparationRequest?)
//   internal fun setDialogVisible(state: MutableState<Boolean>, value: Boolean)
//   internal fun setSheetVisible(state: MutableState<Boolean>, value: Boolean)
//   internal fun setMainTab(state: MutableState<String>, tab: String)
//   internal fun setPreparationUiState(state: MutableState<DomSectionPreparationUiState>, uiState: DomSectionPreparationUiState)
//   internal fun setCurrentPlaylist(state: MutableState<Playlist?>, playlist: Playlist?)
//   internal fun accessSnapshot(state: MutableState<DomXtreamAccessSnapshot?>): DomXtreamAccessSnapshot?
//   internal fun resolvePlaylistForSection(state: MutableState<Playlist?>): Playlist?
//   internal fun selectedPlaylist(state: MutableState<Playlist?>): Playlist?
//   internal fun refreshCounter(state: MutableState<Long>): Long
//   internal fun setRefreshCounter(state: MutableState<Long>, value: Long)
//   internal fun activationUiState(state: State<ActivationUiState>): ActivationUiState
//   internal fun appLanguage(state: MutableState<DomAppLanguage>): DomAppLanguage
class MainActivity : ComponentActivity() {
    private fun requestOpenSection(
        context: Context,
        language: DomAppLanguage,
        currentPlaylistState: MutableState<Playlist?>,
        selectedPlaylistState: MutableState<Playlist?>,
        screenState: MutableState<String>,
        accessSnapshotState: MutableState<DomXtreamAccessSnapshot?>,
        navigationSectionState: MutableState<String>,
        preparationUiState: MutableState<DomSectionPreparationUiState>,
        preparationRequestState: MutableState<DomSectionPreparationRequest?>,
        requestCounterState: MutableState<Long>,
        sectionKey: String,
        targetScreen: String,
        targetNavigationSection: String,
        explicitPlaylist: Playlist? = null
    ) {
        // An explicit playlist wins over the one resolved from state. With neither, the selection
        // is cleared and the user is sent to the playlist screen to pick one, so no section opens
        // without a playlist.
        val playlist = explicitPlaylist ?: resolvePlaylistForSection(currentPlaylistState)
        if (playlist == null) {
            setSelectedPlaylist(selectedPlaylistState, null)
            setScreen(screenState, "playlist")
            return
        }
        val current = currentPlaylist(currentPlaylistState)
        // The current playlist is written only when it differs by isSamePlaylist. An equivalent
        // playlist that is already current is kept as is.
        if (current == null || !PlaylistStorage.isSamePlaylist(current, playlist)) {
            setCurrentPlaylist(currentPlaylistState, playlist)
        }
        val snapshot = accessSnapshot(accessSnapshotState)
        val cacheKey = domCacheKey(playlist)
        // Ignore a cached access snapshot that belongs to another playlist.
        val effectiveSnapshot = snapshot?.takeIf { it.playlistKey == cacheKey }
        // The later of the two expirations wins, and 0 stands for "unknown" from either source.
        // Example: persisted 0 and snapshot 1700000000 give 1700000000.
        val expirationTimestamp = maxOf(
            loadPersistedAccountExpiration(context, playlist),
            effectiveSnapshot?.expirationTimestamp ?: 0L
        )
        if (
            shouldBlockSectionAccessForExpiration(
                expiredStatus = loadPersistedExpiredStatus(context, playlist),
                snapshotStatus = effectiveSnapshot?.status,
                snapshotExpirationTimestamp = expirationTimestamp
            )
        ) {
            // Persisting the expired flag lets later checks block from stored data alone, without
            // a matching snapshot. retrySection relies on that, since it passes no snapshot
            // status.
            savePersistedExpiredStatus(context, playlist, true)
            // The target navigation section is still selected when access is blocked, so the
            // expiry message is shown against the section the user picked.
            setNavigationSection(navigationSectionState, targetNavigationSection)
            setPreparationUiState(
                preparationUiState,
                DomSectionPreparationUiState(
                    title = domText(language, DomTextKey.SUBSCRIPTION_EXPIRED),
                    message = if (expirationTimestamp > 0L) {
                        // The expiration is in seconds and Date takes milliseconds. Example:
                        // 1700000000 s becomes 1700000000000 ms.
                        String.format(
                            domText(language, DomTextKey.SUBSCRIPTION_EXPIRED_ON),
                            formatDomDateTime(context, Date(expirationTimestamp * 1000L))
                        )
                    } else {
                        // Without a known expiration there is no date to show, so the message
                        // repeats the title text.
                        domText(language, DomTextKey.SUBSCRIPTION_EXPIRED)
                    },
                    itemLabel = domSectionItemLabel(sectionKey, 0, language),
                    isError = true,
                    canDismiss = true
                )
            )
            // A pending preparation request is cleared so that no earlier request goes ahead for a
            // blocked playlist.
            setPendingSectionRequest(
                preparationRequestState,
                null
            )
            return
        }
        setNavigationSection(navigationSectionState, targetNavigationSection)
        // Sections that need no preparation switch screens at once, and no request or counter
        // change is made.
        if (!shouldPrepareSectionBeforeNavigation(playlist, sectionKey)) {
            setScreen(screenState, targetScreen)
            return
        }
        // The counter is raised before the request is built, and the id is read back after the
        // write. Each request therefore gets a new id, for example counter 4 gives id 5.
        // requestedAtRealtimeMs uses elapsedRealtime, which keeps counting when the wall clock is
        // changed.
        setSectionRequestCounter(requestCounterState, sectionRequestCounter(requestCounterState) + 1L)
        setPendingSectionRequest(
            preparationRequestState,
            DomSectionPreparationRequest(
                id = sectionRequestCounter(requestCounterState),
                playlist = playlist,
                sectionKey = sectionKey,
                targetScreen = targetScreen,
                targetNavigationSection = targetNavigationSection,
                requestedAtRealtimeMs = SystemClock.elapsedRealtime()
            )
        )
    }

    private fun openDialog(target: MutableState<Boolean>) {
        setDialogVisible(target, true)
    }

    /**
     * onScreenVisible runs as soon as the effect starts, and onScreenHidden runs when the effect
     * is disposed. Each visible call is paired with exactly one hidden call.
     */
    private fun ActivationViewModel.activationScreenEffect(): DisposableEffectResult {
        onScreenVisible()
        return object : DisposableEffectResult {
            override fun dispose() {
                onScreenHidden()
            }
        }
    }

    private fun openActivationPage(
        target: State<ActivationUiState>,
        context: Context,
        language: MutableState<DomAppLanguage>
    ) {
        // The link code from the current activation state is built into the manual activation page
        // address.
        val pageUrl = activationManualPageUrl(activationUiState(target).linkCode)
        // Any failure to start the browser intent, such as no app handling ACTION_VIEW for the
        // link, is caught. It ends in a long toast, not a crash.
        runCatching {
            Intent(Intent.ACTION_VIEW, Uri.parse(pageUrl)).apply {
                // CATEGORY_BROWSABLE limits the handlers to apps that accept links opened from a
                // browser.
                addCategory(Intent.CATEGORY_BROWSABLE)
            }.also(context::startActivity)
        }.onFailure {
            Toast.makeText(
                context,
                domAccessibilityText(appLanguage(language), DomAccessibilityTextKey.NO_BROWSER_AVAILABLE),
                Toast.LENGTH_LONG
            ).show()
        }
    }

    private fun openSheet(target: MutableState<Boolean>) {
        setSheetVisible(target, true)
    }

    private fun openLiveSection(
        context: Context,
        language: DomAppLanguage,
        currentPlaylistState: MutableState<Playlist?>,
        selectedPlaylistState: MutableState<Playlist?>,
        screenState: MutableState<String>,
        accessSnapshotState: MutableState<DomXtreamAccessSnapshot?>,
        navigationSectionState: MutableState<String>,
        preparationUiState: MutableState<DomSectionPreparationUiState>,
        preparationRequestState: MutableState<DomSectionPreparationRequest?>,
        requestCounterState: MutableState<Long>
    ) {
        // Live is the one section whose screen and navigation keys differ from its section key
        // ("tv" and "en_direct").
        requestOpenSection(
            context = context,
            language = language,
            currentPlaylistState = currentPlaylistState,
            selectedPlaylistState = selectedPlaylistState,
            screenState = screenState,
            accessSnapshotState = accessSnapshotState,
            navigationSectionState = navigationSectionState,
            preparationUiState = preparationUiState,
            preparationRequestState = preparationRequestState,
            requestCounterState = requestCounterState,
            sectionKey = "live",
            targetScreen = "tv",
            targetNavigationSection = "en_direct"
        )
    }

    private fun openMoviesSection(
        context: Context,
        language: DomAppLanguage,
        currentPlaylistState: MutableState<Playlist?>,
        selectedPlaylistState: MutableState<Playlist?>,
        screenState: MutableState<String>,
        accessSnapshotState: MutableState<DomXtreamAccessSnapshot?>,
        navigationSectionState: MutableState<String>,
        preparationUiState: MutableState<DomSectionPreparationUiState>,
        preparationRequestState: MutableState<DomSectionPreparationRequest?>,
        requestCounterState: MutableState<Long>
    ) {
        requestOpenSection(
            context = context,
            language = language,
            currentPlaylistState = currentPlaylistState,
            selectedPlaylistState = selectedPlaylistState,
            screenState = screenState,
            accessSnapshotState = accessSnapshotState,
            navigationSectionState = navigationSectionState,
            preparationUiState = preparationUiState,
            preparationRequestState = preparationRequestState,
            requestCounterState = requestCounterState,
            sectionKey = "movies",
            targetScreen = "movies",
            targetNavigationSection = "films"
        )
    }

    private fun openSeriesSection(
        context: Context,
        language: DomAppLanguage,
        currentPlaylistState: MutableState<Playlist?>,
        selectedPlaylistState: MutableState<Playlist?>,
        screenState: MutableState<String>,
        accessSnapshotState: MutableState<DomXtreamAccessSnapshot?>,
        navigationSectionState: MutableState<String>,
        preparationUiState: MutableState<DomSectionPreparationUiState>,
        preparationRequestState: MutableState<DomSectionPreparationRequest?>,
        requestCounterState: MutableState<Long>
    ) {
        requestOpenSection(
            context = context,
            language = language,
            currentPlaylistState = currentPlaylistState,
            selectedPlaylistState = selectedPlaylistState,
            screenState = screenState,
            accessSnapshotState = accessSnapshotState,
            navigationSectionState = navigationSectionState,
            preparationUiState = preparationUiState,
            preparationRequestState = preparationRequestState,
            requestCounterState = requestCounterState,
            sectionKey = "series",
            targetScreen = "series",
            targetNavigationSection = "series"
        )
    }

    private fun openRadiosSection(
        context: Context,
        language: DomAppLanguage,
        currentPlaylistState: MutableState<Playlist?>,
        selectedPlaylistState: MutableState<Playlist?>,
        screenState: MutableState<String>,
        accessSnapshotState: MutableState<DomXtreamAccessSnapshot?>,
        navigationSectionState: MutableState<String>,
        preparationUiState: MutableState<DomSectionPreparationUiState>,
        preparationRequestState: MutableState<DomSectionPreparationRequest?>,
        requestCounterState: MutableState<Long>
    ) {
        requestOpenSection(
            context = context,
            language = language,
            currentPlaylistState = currentPlaylistState,
            selectedPlaylistState = selectedPlaylistState,
            screenState = screenState,
            accessSnapshotState = accessSnapshotState,
            navigationSectionState = navigationSectionState,
            preparationUiState = preparationUiState,
            preparationRequestState = preparationRequestState,
            requestCounterState = requestCounterState,
            sectionKey = "radios",
            targetScreen = "radios",
            targetNavigationSection = "radios"
        )
    }

    private fun openPlaylistHome(
        target: MutableState<String>,
        navigationTarget: MutableState<String>
    ) {
        // The first parameter receives the navigation section and the second receives the screen,
        // so callers must pass them in that order.
        setNavigationSection(target, "playlist")
        setScreen(navigationTarget, "playlist")
    }

    private fun openSettings(
        navigationTarget: MutableState<String>,
        mainTabTarget: MutableState<String>,
        screenTarget: MutableState<String>
    ) {
        setNavigationSection(navigationTarget, "settings")
        // Opening settings also resets the main tab to "home".
        setMainTab(mainTabTarget, "home")
        setScreen(screenTarget, "settings")
    }

    private fun openAccount(
        navigationTarget: MutableState<String>,
        accountTarget: MutableState<Boolean>
    ) {
        // Only the navigation section and the account flag change, and the current screen stays as
        // it is. closeAccount clears only the flag.
        setNavigationSection(navigationTarget, "account")
        setBooleanFlag(accountTarget, true)
    }

    private fun closeAccount(
        target: MutableState<Boolean>
    ) {
        setBooleanFlag(target, false)
    }

    /**
     * This decides only from persisted data, with no snapshot status. It returns false when there
     * is no current playlist or access is blocked, and otherwise returns whatever retrySectionSync
     * returns.
     */
    private fun MutableState<Playlist?>.retrySection(context: Context, section: String): Boolean {
        val playlist = currentPlaylist(this) ?: return false
        val accessBlocked = shouldBlockSectionAccessForExpiration(
            expiredStatus = loadPersistedExpiredStatus(context, playlist),
            snapshotStatus = null,
            snapshotExpirationTimestamp = loadPersistedAccountExpiration(context, playlist)
        )
        if (accessBlocked) {
            return false
        }
        return DomPremiumBackgroundSync.retrySectionSync(context, playlist, section)
    }

    private fun bumpRefreshCounter(target: MutableState<Long>) {
        // Only the change of value matters here. Each call adds 1 to the counter.
        setRefreshCounter(target, refreshCounter(target) + 1L)
    }

    /**
     * This follows the same visible and hidden pairing as activationScreenEffect.
     */
    private fun ActivationViewModel.activationScreenEffectTwo(): DisposableEffectResult {
        onScreenVisible()
        return object : DisposableEffectResult {
            override fun dispose() {
                onScreenHidden()
            }
        }
    }

    private fun openAddPlaylist(
        selectedPlaylistState: MutableState<Playlist?>,
        playlistTitleState: MutableState<String?>,
        sourceTypeState: MutableState<String>,
        screenState: MutableState<String>
    ) {
        // Selection and title are cleared so the add screen starts empty, and the source type
        // defaults to "xtream".
        setSelectedPlaylist(selectedPlaylistState, null)
        setPlaylistTitle(playlistTitleState, null)
        setSourceType(sourceTypeState, "xtream")
        setScreen(screenState, "add_playlist")
    }

    private fun goHome(
        target: MutableState<String>
    ) {
        setScreen(target, "home")
    }

    private fun openPlaylistOptions(
        selectedPlaylistState: MutableState<Playlist?>,
        playlistTitleState: MutableState<String?>,
        screenState: MutableState<String>,
        playlist: Playlist,
        title: String?
    ) {
        setSelectedPlaylist(selectedPlaylistState, playlist)
        setPlaylistTitle(playlistTitleState, title)
        setScreen(screenState, "playlist_options")
    }

    private fun openPlaylistOptionsFromList(
        selectedPlaylistState: MutableState<Playlist?>,
        playlistTitleState: MutableState<String?>,
        screenState: MutableState<String>,
        playlist: Playlist,
        title: String?
    ) {
        setSelectedPlaylist(selectedPlaylistState, playlist)
        setPlaylistTitle(playlistTitleState, title)
        setScreen(screenState, "playlist_options")
    }

    private fun openXtreamPlaylist(
        sourceTypeState: MutableState<String>,
        screenState: MutableState<String>
    ) {
        setSourceType(sourceTypeState, "xtream")
        setScreen(screenState, "xtream")
    }

    private fun openM3uPlaylist(
        sourceTypeState: MutableState<String>,
        screenState: MutableState<String>
    ) {
        setSourceType(sourceTypeState, "m3u")
        setScreen(screenState, "m3u")
    }

    private fun backToPlaylists(
        target: MutableState<String>
    ) {
        setScreen(target, "playlist")
    }

    private fun openPlaylistOrAdd(
        selectedPlaylistState: MutableState<Playlist?>,
        screenState: MutableState<String>
    ) {
        // A selected playlist leads to its options, and without one the user goes to adding a
        // playlist.
        if (selectedPlaylist(selectedPlaylistState) != null) {
            setScreen(screenState, "playlist_options")
        } else {
            setScreen(screenState, "add_playlist")
        }
    }

    private fun openPlaylistOrAddFromMenu(
        selectedPlaylistState: MutableState<Playlist?>,
        screenState: MutableState<String>
    ) {
        if (selectedPlaylist(selectedPlaylistState) != null) {
            setScreen(screenState, "playlist_options")
        } else {
            setScreen(screenState, "add_playlist")
        }
    }

    private fun backToPlaylistsFromSync(
        target: MutableState<String>
    ) {
        setScreen(target, "playlist")
    }

    private fun selectPlaylistAndSync(
        playlist: Playlist,
        context: Context,
        installEntitlementCriticalPlaylistGuards: () -> Unit,
        activity: MainActivity,
        currentPlaylistState: MutableState<Playlist?>,
        selectedPlaylistState: MutableState<Playlist?>,
        playlistTitleState: MutableState<String?>,
        screenState: MutableState<String>,
        playlistItems: SnapshotStateList<Playlist>,
        syncRepository: DevicePlaylistSyncRepository,
        moviesViewModel: MoviesViewModel,
        seriesViewModel: SeriesViewModel,
        radioViewModel: RadioViewModel,
        liveViewModel: LiveViewModel,
        navigationSectionState: MutableState<String>,
        preparationUiState: MutableState<DomSectionPreparationUiState>,
        preparationRequestState: MutableState<DomSectionPreparationRequest?>,
        requestCounterState: MutableState<Long>,
        accessSnapshotState: MutableState<DomXtreamAccessSnapshot?>,
        isLoadingState: MutableState<Boolean>,
        errorMessageState: MutableState<String>,
        syncProgressState: MutableState<Float>,
        refreshCounterState: MutableState<Long>,
        isSyncingState: MutableState<Boolean>,
        catalogRepository: DomCatalogRepository,
        lastSyncState: MutableState<String>,
    ) {
        // All screen state is updated synchronously before the sync starts, so the playlist screen
        // shows the new current playlist at once.
        setCurrentPlaylist(currentPlaylistState, playlist)
        setSelectedPlaylist(selectedPlaylistState, null)
        setPlaylistTitle(playlistTitleState, null)
        setScreen(screenState, "playlist")

        // When saving the last playlist fails, the guards passed in by the caller are installed
        // before the sync starts.
        if (!PlaylistStorage.saveLastPlaylist(context, playlist)) {
            installEntitlementCriticalPlaylistGuards()
        }

        // The sync runs in lifecycleScope, so it is cancelled when the activity is destroyed.
        activity.lifecycleScope.launch {
            runPlaylistSync(
                context = context,
                installCriticalPlaylistGuards = installEntitlementCriticalPlaylistGuards,
                activity = activity,
                playlistItems = playlistItems,
                syncRepository = syncRepository,
                moviesViewModel = moviesViewModel,
                seriesViewModel = seriesViewModel,
                radioViewModel = radioViewModel,
                liveViewModel = liveViewModel,
                currentPlaylistState = currentPlaylistState,
                navigationSectionState = navigationSectionState,
                preparationUiState = preparationUiState,
                preparationRequestState = preparationRequestState,
                requestCounterState = requestCounterState,
                accessSnapshotState = accessSnapshotState,
                isLoadingState = isLoadingState,
                errorMessageState = errorMessageState,
                syncProgressState = syncProgressState,
                refreshCounterState = refreshCounterState,
                isSyncingState = isSyncingState,
                catalogRepository = catalogRepository,
                lastSyncState = lastSyncState,
            )
        }
    }

    private fun setSourceForPlaylist(
        playlist: Playlist,
        screenState: MutableState<String>
    ) {
        // A playlist with an empty username is edited as M3U, and any other playlist as Xtream.
        if (playlist.username.isEmpty()) {
            setScreen(screenState, "m3u")
        } else {
            setScreen(screenState, "xtream")
        }
    }

    private fun applySectionVisibility(
        liveViewModel: LiveViewModel,
        context: Context,
        moviesViewModel: MoviesViewModel,
        seriesViewModel: SeriesViewModel,
        currentPlaylistState: MutableState<Playlist?>,
        section: DomCategoryVisibilitySection,
    ) {
        // Without a current playlist nothing is reset.
        val playlist = currentPlaylist(currentPlaylistState) ?: return
        val cacheKey = domCacheKey(playlist)
        when (section) {
            DomCategoryVisibilitySection.LIVE -> {
                // Live resets to section "all" with the first category and channel. It is the only
                // section whose reset is also saved through PlaylistStorage.saveLastState.
                liveViewModel.setActiveSection(cacheKey, "all")
                liveViewModel.setActiveCategoryIndex(cacheKey, 0)
                liveViewModel.setSelectedChannelIndex(cacheKey, 0)
                PlaylistStorage.saveLastState(context, playlist, "all", 0, 0)
            }

            DomCategoryVisibilitySection.MOVIES -> {
                // Movies and series reset to the "ALL" category type with the first category and
                // item, and their remembered focused item is dropped.
                moviesViewModel.setActiveSection(cacheKey, MovieCategoryType.ALL)
                moviesViewModel.setSelectedCategoryIndex(cacheKey, 0)
                moviesViewModel.setSelectedMovieIndex(cacheKey, 0)
                moviesViewModel.updateMemorySnapshot(cacheKey, focusedItemId = null)
            }

            DomCategoryVisibilitySection.SERIES -> {
                seriesViewModel.setActiveSection(cacheKey, SeriesCategoryType.ALL)
                seriesViewModel.setSelectedCategoryIndex(cacheKey, 0)
                seriesViewModel.setSelectedSeriesIndex(cacheKey, 0)
                seriesViewModel.updateMemorySnapshot(cacheKey, focusedItemId = null)
            }

            // Radios have no stored position to reset.
            DomCategoryVisibilitySection.RADIOS -> Unit
        }
    }
}
