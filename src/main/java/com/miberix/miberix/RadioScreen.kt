/*
 * Builds the radios screen for a TV remote: a side menu, a category panel and a station grid, with
 * the radio player laid over them while a playback session is set. RadioViewModel holds the
 * catalog, the section, the category and the selection for each playlist key. The composable
 * copies parts of that state into local snapshot states, which the plain helper functions below
 * read and write. Focus moves when a request counter (one for categories, one for the grid) is
 * incremented, right after the target section or index for that request has been written. On entry
 * one effect loads the recent and favourite lists, shows the catalog from Room or the cache
 * storage, restores the stored section, and may then run one incremental refresh and apply the
 * catalog again.
 */
package com.miberix.miberix

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.annotation.DrawableRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import android.content.Context
import androidx.compose.ui.focus.FocusProperties
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import java.text.Normalizer
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import radioplayer.RadioPlayerScreen

/**
 * The radios screen (route "radios"): the section side menu, the categories ("recent",
 * "favourites", "all", then the provider's radio categories) with the search box, and the grid of
 * stations. The catalog is read from Room (filled by the catalog sync), else from the radios cache
 * storage, and refreshed from the server at most every 15 minutes (or at once when nothing is
 * stored). OK on a station adds it to the recent list and opens the radio player over its list;
 * a long OK, or the heart in the player, toggles the favourite. Leaving the player gives the focus
 * back to the grid, on the station that was playing.
 */
@Composable
fun RadioScreen(
    playlist: Playlist?,
    viewModel: RadioViewModel,
    catalogRepository: DomCatalogRepository,
    isParentalLocked: Boolean = false,
    onParentalClick: () -> Unit = {},
    onNavigateHome: () -> Unit,
    onNavigateLive: () -> Unit = {},
    onNavigateMovies: () -> Unit = {},
    onNavigateSeries: () -> Unit = {},
    onNavigateSettings: () -> Unit = {},
    onExitRequest: () -> Unit = {}
) {
    val context = LocalContext.current
    // The language is read during composition, so status texts follow a language change, but a
    // message passed to updateLoadState keeps the language in use when it was built.
    val language = LocalDomLanguageController.current.language
    // The key is empty when there is no playlist. Every remember keyed on it below starts over
    // when it changes, so switching playlists drops the local lists, the focus targets and the
    // playback session.
    val playlistKey = remember(playlist) { playlist?.let(::domCacheKey).orEmpty() }
    // The repository is remembered without a key, so one instance serves every playlist this
    // composition shows.
    val radiosRepository = remember { RadiosRepository() }
    // The stored navigation is read once per playlist; it seeds a state the view model does not
    // hold yet.
    val storedNavigation = remember(playlistKey) {
        // With no playlist, the default RadioNavigationSnapshot supplies the section, the category
        // index and the focused stream.
        playlist?.let { RadioNavigationStorage.load(context, it) } ?: RadioNavigationSnapshot()
    }
    // stateFor receives a seed built from the stored section and category index. collectAsState
    // then recomposes the screen whenever the view model publishes a new state for this key.
    val uiStateState = remember(playlistKey) {
        viewModel.stateFor(
            playlistKey,
            RadioScreenUiState(
                activeSection = storedNavigation.activeSection,
                selectedCategoryIndex = storedNavigation.selectedCategoryIndex
            )
        )
    }.collectAsState()
    // This is the value for the current composition. Lambdas created below capture it, so they act
    // on the state as of the last recomposition, not on later changes.
    val uiState = readUiState(uiStateState)
    // The view model's current state, for steps that run before the collected state catches up.
    val liveUiState = remember(playlistKey) {
        // The getter asks the view model each time it is read instead of holding a value. Code
        // inside the LaunchedEffect therefore sees the result of applyCatalogSnapshot or
        // selectContent immediately after making the call.
        object : State<RadioScreenUiState> {
            override val value: RadioScreenUiState get() = viewModel.stateFor(playlistKey).value
        }
    }

    // Recent and favourite stations are held locally and filled by the effect below. The
    // favourites are also written back by toggleFavoriteRadio, the recents by addRecentRadio.
    val recentRadios = remember(playlistKey) { mutableStateListOf<XtreamRadio>() }
    val favoriteRadios = remember(playlistKey) { mutableStateListOf<XtreamRadio>() }
    // Holds the stream ids of favoriteRadios. toggleFavoriteRadio updates both together, and the
    // player reads only this set to draw its heart.
    val favoriteRadioIds = remember(playlistKey) { mutableStateOf<Set<Int>>(emptySet()) }
    // A stored stream id of 0 or below means no station. selectSection stores -1 when it has no
    // anchor, so that case reads back here as null.
    val lastFocusedStreamId = remember(playlistKey) { mutableStateOf(storedNavigation.focusedStreamId.takeIf { it > 0 }) }
    // While this is non-null the player is drawn over the grid and the back handler is disabled.
    val playbackSession = remember(playlistKey) { mutableStateOf<RadioPlaybackSession?>(null) }
    // The grid request that must be confirmed before the player closes over it.
    val pendingGridFocusRequest = remember(playlistKey) { mutableStateOf<Int?>(null) }
    // selectSection sets this flag when the active entry is chosen again. The second
    // LaunchedEffect consumes it and resets it to false.
    val scrollGridPending = remember { mutableStateOf(false) }

    // Mirrors of the view model's section and category, for the focus helpers that read them.
    val activeSectionState = remember(playlistKey) { mutableStateOf(uiState.activeSection) }
    val selectedCategoryIndexState = remember(playlistKey) { mutableIntStateOf(uiState.selectedCategoryIndex) }
    // SideEffect runs after each committed composition. The mirrors therefore carry the last
    // committed section and index when focus helpers read them from key and focus callbacks.
    SideEffect {
        setCategoryType(activeSectionState, uiState.activeSection)
        setIntStateValue(selectedCategoryIndexState, uiState.selectedCategoryIndex)
    }
    // These two states hold the entry the category panel should focus on its next request.
    // onSectionChanged updates them as focus moves through the panel, and requestCategoryFocus
    // rewrites them before each request.
    val focusedSectionState = remember(playlistKey) { mutableStateOf(uiState.activeSection) }
    val focusedCategoryIndexState = remember(playlistKey) { mutableIntStateOf(uiState.selectedCategoryIndex) }
    // The counters are only ever incremented in this file. Each new value is a fresh request, so
    // the panels act again even when the target has not changed.
    val categoryFocusRequestCounter = remember(playlistKey) { mutableIntStateOf(0) }
    val radioGridFocusRequestCounter = remember(playlistKey) { mutableIntStateOf(0) }
    // The grid index the latest grid focus request aims at. It stays null until
    // requestRadioGridFocus runs for the first time.
    val requestedRadioGridIndex = remember(playlistKey) { mutableStateOf<Int?>(null) }

    val menuExpanded = remember { mutableStateOf(false) }
    // The column's focus callback in RadioSideBar sets the expanded flag from hasFocus. The width
    // animates between 72 dp and 200 dp, and the focus helpers set the flag to false before moving
    // focus away.
    val sidebarWidth by animateDpAsState(if (readFlag(menuExpanded)) 200.dp else 72.dp, label = "radioSidebarWidth")
    val sidebarHomeFocusRequester = remember { FocusRequester() }
    val sidebarLiveFocusRequester = remember { FocusRequester() }
    val sidebarMoviesFocusRequester = remember { FocusRequester() }
    val sidebarSeriesFocusRequester = remember { FocusRequester() }
    val sidebarRadiosFocusRequester = remember { FocusRequester() }
    val sidebarLockFocusRequester = remember { FocusRequester() }
    val sidebarSettingsFocusRequester = remember { FocusRequester() }
    val sidebarExitFocusRequester = remember { FocusRequester() }
    // This requester is the Right target in every side menu item's focus properties, and it is
    // also passed to the category panel as allFocusRequester.
    val allCategoryFocusRequester = remember { FocusRequester() }
    // Handed to the category panel as its right target toward the grid area.
    val contentFocusRequester = remember { FocusRequester() }
    // Left from the categories returns to the side menu entry focus came from.
    val sideMenuReturnTarget = remember { mutableStateOf(sidebarRadiosFocusRequester) }
    // These flags drive the highlight of each side menu item and are written by that item's focus
    // callback.
    val homeFocused = remember { mutableStateOf(false) }
    val liveFocused = remember { mutableStateOf(false) }
    val moviesFocused = remember { mutableStateOf(false) }
    val seriesFocused = remember { mutableStateOf(false) }
    val radiosFocused = remember { mutableStateOf(false) }
    val lockFocused = remember { mutableStateOf(false) }
    val settingsFocused = remember { mutableStateOf(false) }
    val exitFocused = remember { mutableStateOf(false) }

    // Hidden categories and the custom order come from the settings of this playlist.
    val hiddenCategoryIds = remember(playlistKey, DomCategoryVisibilityStorage.revision) {
        // The remember is also keyed on the storage revision, so hidden categories are read again
        // when that revision changes. With no playlist, nothing is hidden.
        playlist?.let { DomCategoryVisibilityStorage.load(context, it, DomCategoryVisibilitySection.RADIOS) } ?: emptySet()
    }
    // Keyed on the playlist only, so the custom order is read once per playlist and a later change
    // is picked up when the key changes.
    val categoryOrderIds = remember(playlistKey) {
        playlist?.let { DomCategoryOrderStorage.load(context, it, DomCategoryOrderSection.RADIOS) } ?: emptyList()
    }

    // Search names are normalized once per catalog, then matched as the query changes.
    val searchableRadios = remember(uiState.allRadios) {
        // Pairs each station with its normalized name, so a keystroke only has to normalize the
        // query. The list is rebuilt only when allRadios changes.
        uiState.allRadios.map { radio -> radio to normalizeRadioSearchText(radio.name) }
    }
    val currentRadiosState = remember(searchableRadios) {
        // Reading the collected state inside derivedStateOf makes the result follow both the query
        // and currentRadios. A blank query shows the active section's list. Any other query
        // searches searchableRadios, which covers the whole catalog rather than just the active
        // section.
        derivedStateOf {
            val query = readUiState(uiStateState).searchQuery
            if (query.isBlank()) readUiState(uiStateState).currentRadios
            else searchRadios(searchableRadios, normalizeRadioSearchText(query))
        }
    }
    val currentRadios = readRadioList(currentRadiosState)

    // The effect runs once per playlist key and is cancelled and restarted when the key changes.
    // With no playlist it returns at once, and the status text shows the no-playlist message.
    LaunchedEffect(playlistKey) {
        val activePlaylist = playlist ?: return@LaunchedEffect
        // The pair holds the recent list first and the favourites second, both read on the IO
        // dispatcher.
        val storedLists = withContext(Dispatchers.IO) { loadStoredRadioLists(context, activePlaylist) }
        recentRadios.clear()
        recentRadios.addAll(storedLists.first)
        favoriteRadios.clear()
        favoriteRadios.addAll(storedLists.second)
        setIntSetValue(favoriteRadioIds, storedLists.second.map { it.stream_id }.toSet())

        // firstEntry is read before any snapshot is applied. It is true when the view model held
        // no categories for this key, so the stored IPTV category is looked up again only on a
        // first visit and not when an existing state is kept.
        val firstEntry = readUiState(liveUiState).categories.isEmpty()
        // Each call reads the live state, so the section, category and selected station left by an
        // earlier call carry into the next snapshot. For example, a station selected from the
        // cache is kept after the Room refresh.
        val applySnapshot: (RadioCatalogSnapshot) -> Unit = { snapshot ->
            applyRoomSnapshot(
                hiddenCategoryIds, categoryOrderIds, recentRadios, favoriteRadios, viewModel, playlistKey,
                liveUiState, lastFocusedStreamId, snapshot, readUiState(liveUiState)
            )
        }
        // Room first; the radios cache storage stands in while Room holds nothing.
        var shown = radiosRepository.readRoomSnapshot(activePlaylist, catalogRepository)
        // A snapshot that is not ready makes the radios cache storage the source. It is read on
        // the IO dispatcher with the same three parts Room provides.
        if (!shown.isReady) {
            shown = withContext(Dispatchers.IO) {
                RadioCatalogSnapshot(
                    categories = RadiosCacheStorage.loadCategories(context, activePlaylist),
                    categoryCounts = RadiosCacheStorage.loadCategoryCounts(context, activePlaylist),
                    allRadios = RadiosCacheStorage.loadAllRadios(context, activePlaylist)
                )
            }
        }
        // When neither source is ready, the view model is told loading has started with no
        // message. The status text then shows the loading text until the refresh ends.
        if (shown.isReady) applySnapshot(shown) else viewModel.updateLoadState(playlistKey, true, null)
        // A stored IPTV category is found again once its menu is known.
        if (firstEntry && shown.isReady && storedNavigation.activeSection == RadioCategoryType.IPTV_CATEGORY) {
            // The empty query leaves any search untouched, and false keeps the grid's scroll. The
            // stored index is looked up in the menu just applied; an index past its end gives an
            // empty list and no category id.
            selectSection(
                "", viewModel, playlistKey, readUiState(liveUiState).categories, recentRadios, favoriteRadios,
                readUiState(liveUiState).allRadios, activePlaylist, liveUiState, lastFocusedStreamId, context,
                scrollGridPending, RadioCategoryType.IPTV_CATEGORY, storedNavigation.selectedCategoryIndex, false
            )
        }
        if (shown.isReady) {
            // Once a catalog is shown, focus goes to the category entry that matches the active
            // section.
            requestCategoryFocus(
                readUiState(liveUiState).categories, menuExpanded, activeSectionState, selectedCategoryIndexState,
                focusedSectionState, focusedCategoryIndexState, categoryFocusRequestCounter
            )
        }

        // Nothing stored forces the refresh; otherwise the view model allows one every 15 minutes.
        if (!viewModel.tryStartBackgroundRefresh(playlistKey, force = !shown.isReady)) return@LaunchedEffect
        // The CancellationException branch must stay before the Exception branch, because the
        // latter would catch cancellation as well. Cancellation tells the view model the refresh
        // ended, then rethrows so the coroutine still stops. Any other exception counts as a
        // failed refresh.
        val refreshed = try {
            radiosRepository.refreshRoomIncrementally(activePlaylist, catalogRepository)
            true
        } catch (e: CancellationException) {
            viewModel.finishBackgroundRefresh(playlistKey, false)
            throw e
        } catch (e: Exception) {
            false
        }
        viewModel.finishBackgroundRefresh(playlistKey, refreshed)
        // Room is read again after success and after failure alike, and what it holds decides what
        // is shown.
        val fresh = radiosRepository.readRoomSnapshot(activePlaylist, catalogRepository)
        if (fresh.isReady) {
            applySnapshot(fresh)
            // The fresh catalog is copied to the cache storage, which is what the next entry shows
            // if Room is not ready.
            withContext(Dispatchers.IO) {
                RadiosCacheStorage.saveCategories(context, activePlaylist, fresh.categories)
                RadiosCacheStorage.saveCategoryCounts(context, activePlaylist, fresh.categoryCounts)
                RadiosCacheStorage.saveAllRadios(context, activePlaylist, fresh.allRadios)
            }
            // Focus is requested here only when nothing was shown before the refresh, because the
            // earlier request has already placed it otherwise.
            if (!shown.isReady) {
                requestCategoryFocus(
                    readUiState(liveUiState).categories, menuExpanded, activeSectionState, selectedCategoryIndexState,
                    focusedSectionState, focusedCategoryIndexState, categoryFocusRequestCounter
                )
            }
        } else if (!shown.isReady) {
            // Room still being empty after a successful refresh is reported as no radio
            // subscription. A failed refresh is reported as a load failure.
            viewModel.updateLoadState(
                playlistKey,
                false,
                domText(language, if (refreshed) DomTextKey.NO_RADIO_SUBSCRIPTION else DomTextKey.LOAD_ALL_RADIOS_FAILED)
            )
        }
    }

    // Selecting the active section again sends the focus to the top of its grid.
    LaunchedEffect(readFlag(scrollGridPending)) {
        // The effect restarts on every change of the flag, including the reset to false, and that
        // restart returns here.
        if (!readFlag(scrollGridPending)) return@LaunchedEffect
        // Clearing the flag first lets the next reselection set it to true and start the effect
        // again.
        writeFlag(scrollGridPending, false)
        // currentRadios is the list captured by the composition that launched this effect.
        if (currentRadios.isNotEmpty()) {
            requestRadioGridFocus(
                viewModel, playlistKey, currentRadiosState, radioGridFocusRequestCounter, requestedRadioGridIndex, 0
            )
        }
    }

    // Back leads home only while no player is open. While a session is set, this handler is
    // disabled.
    BackHandler(enabled = readPlaybackSession(playbackSession) == null) { onNavigateHome() }

    // Uses the categories captured at this composition together with the mirrored section and
    // index.
    val requestCategoryFocusNow: () -> Unit = {
        requestCategoryFocus(
            uiState.categories, menuExpanded, activeSectionState, selectedCategoryIndexState,
            focusedSectionState, focusedCategoryIndexState, categoryFocusRequestCounter
        )
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF070A14))
    ) {
        Row(modifier = Modifier.fillMaxSize()) {
            // Right from any side menu item records that item as the category panel's left target,
            // then requests focus on the categories.
            RadioSideBar(
                sidebarWidth = sidebarWidth,
                menuExpanded = readFlag(menuExpanded),
                onMenuExpandedChange = { writeFlag(menuExpanded, it) },
                sidebarHomeFocusRequester = sidebarHomeFocusRequester,
                sidebarLiveFocusRequester = sidebarLiveFocusRequester,
                sidebarMoviesFocusRequester = sidebarMoviesFocusRequester,
                sidebarSeriesFocusRequester = sidebarSeriesFocusRequester,
                sidebarRadiosFocusRequester = sidebarRadiosFocusRequester,
                sidebarLockFocusRequester = sidebarLockFocusRequester,
                sidebarSettingsFocusRequester = sidebarSettingsFocusRequester,
                sidebarExitFocusRequester = sidebarExitFocusRequester,
                allCategoryFocusRequester = allCategoryFocusRequester,
                homeFocused = homeFocused.value,
                liveFocused = liveFocused.value,
                moviesFocused = moviesFocused.value,
                seriesFocused = seriesFocused.value,
                radiosFocused = radiosFocused.value,
                lockFocused = lockFocused.value,
                isParentalLocked = isParentalLocked,
                settingsFocused = settingsFocused.value,
                exitFocused = exitFocused.value,
                onHomeFocusChanged = { homeFocused.value = it },
                onLiveFocusChanged = { liveFocused.value = it },
                onMoviesFocusChanged = { moviesFocused.value = it },
                onSeriesFocusChanged = { seriesFocused.value = it },
                onRadiosFocusChanged = { radiosFocused.value = it },
                onLockFocusChanged = { lockFocused.value = it },
                onSettingsFocusChanged = { settingsFocused.value = it },
                onExitFocusChanged = { exitFocused.value = it },
                onMoveRight = { requester ->
                    onReturnTargetReady(
                        sideMenuReturnTarget, uiState.categories, menuExpanded, activeSectionState,
                        selectedCategoryIndexState, focusedSectionState, focusedCategoryIndexState,
                        categoryFocusRequestCounter, requester
                    )
                },
                onParentalClick = onParentalClick,
                onNavigateHome = onNavigateHome,
                onNavigateLive = onNavigateLive,
                onNavigateMovies = onNavigateMovies,
                onNavigateSeries = onNavigateSeries,
                onNavigateRadios = requestCategoryFocusNow,
                onNavigateSettings = onNavigateSettings,
                onExitRequest = onExitRequest
            )
            // Moving through the panel only records the focused entry and preselects a grid row. A
            // confirm selects the section through onSectionSelected. focusRestorationReady lets
            // the panel restore focus once categories exist or loading has stopped.
            RadioCategoryPanel(
                modifier = Modifier
                    .width(260.dp)
                    .padding(vertical = 12.dp),
                categories = uiState.categories,
                categoryCounts = uiState.categoryCounts,
                activeSection = uiState.activeSection,
                selectedCategoryIndex = uiState.selectedCategoryIndex,
                recentCount = recentRadios.size,
                favoritesCount = favoriteRadios.size,
                allCount = uiState.radioSectionTotal,
                searchQuery = uiState.searchQuery,
                onSearchQueryChange = { query -> updateRadioSearch(viewModel, playlistKey, query) },
                onSectionFocused = { section, index ->
                    onSectionChanged(
                        focusedSectionState, focusedCategoryIndexState, viewModel, playlistKey,
                        uiState.selectedRadioIndex, lastFocusedStreamId, currentRadiosState, section, index
                    )
                },
                onSectionSelected = { section, index ->
                    onSectionSelected(
                        uiState.activeSection, uiState.selectedCategoryIndex, uiState.searchQuery, viewModel,
                        playlistKey, uiState.categories, recentRadios, favoriteRadios, uiState.allRadios, playlist,
                        uiStateState, lastFocusedStreamId, context, scrollGridPending, section, index
                    )
                },
                allFocusRequester = allCategoryFocusRequester,
                leftMenuFocusRequester = sideMenuReturnTarget.value,
                rightContentFocusRequester = contentFocusRequester,
                // Stations are read from the catalog in memory, so no category is ever loading.
                onMoveRightToContent = {
                    reopenRadioFocus(
                        uiState.isLoading && uiState.searchQuery.isNotBlank(), null, menuExpanded, currentRadiosState,
                        uiState.categories, activeSectionState, selectedCategoryIndexState, focusedSectionState,
                        focusedCategoryIndexState, categoryFocusRequestCounter, uiState.selectedRadioIndex,
                        lastFocusedStreamId, viewModel, playlistKey, radioGridFocusRequestCounter, requestedRadioGridIndex
                    )
                },
                focusRestoreRequest = readIntState(categoryFocusRequestCounter),
                focusRestorationReady = uiState.categories.isNotEmpty() || !uiState.isLoading,
                focusTargetSection = readCategoryType(focusedSectionState),
                focusTargetCategoryIndex = readIntState(focusedCategoryIndexState)
            )
            // The grid takes the width left over after the side menu and the 260 dp category
            // panel.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .padding(top = 12.dp)
            ) {
                // Moving over a station stores its index in the view model and its stream id as
                // the last focused one. OK opens the player and a long OK toggles the favourite.
                // onRadioFocusConfirmed passes the request number that took focus, and the player
                // closes when it matches the pending one.
                RadioGridPanel(
                    radios = currentRadios,
                    selectedRadio = uiState.selectedRadioIndex,
                    onRadioSelected = { index ->
                        selectRadioIndex(viewModel, playlistKey, index)
                        setIntOrNull(lastFocusedStreamId, currentRadios.getOrNull(index)?.stream_id)
                    },
                    radioFocusRequest = readIntState(radioGridFocusRequestCounter),
                    radioFocusTargetIndex = readOptionalInt(requestedRadioGridIndex),
                    onRadioFocusConfirmed = { request ->
                        clearSelectionIfMatches(pendingGridFocusRequest, playbackSession, request)
                    },
                    onRadioClick = { radio ->
                        onRadioItemClicked(
                            viewModel, playlistKey, lastFocusedStreamId, currentRadiosState, playlist,
                            recentRadios, context, uiState.activeSection, playbackSession, radio
                        )
                    },
                    onRadioLongClick = { radio ->
                        onFavoriteClicked(
                            playlist, favoriteRadios, context, uiState.activeSection, viewModel, playlistKey,
                            favoriteRadioIds, radio
                        )
                    },
                    onMoveLeftToCategories = requestCategoryFocusNow
                )
                // The order decides which message wins. No playlist comes first, any shown station
                // hides the message, then loading, an error, an empty search, and empty recents or
                // favourites follow. For example, a search with no match while still loading shows
                // the loading text.
                val statusText = when {
                    playlist == null -> domText(language, DomTextKey.NO_CONNECTED_PLAYLIST_SHORT)
                    currentRadios.isNotEmpty() -> null
                    uiState.isLoading -> domText(language, DomTextKey.LOADING_RADIOS)
                    uiState.error != null -> uiState.error
                    uiState.searchQuery.isNotBlank() -> domText(language, DomTextKey.NO_RADIO_SEARCH_RESULTS)
                    uiState.activeSection == RadioCategoryType.RECENT -> domText(language, DomTextKey.NO_RECENT_RADIOS)
                    uiState.activeSection == RadioCategoryType.FAVORITES -> domText(language, DomTextKey.NO_FAVORITE_RADIOS)
                    else -> domText(language, DomTextKey.NO_RADIOS_AVAILABLE)
                }
                if (statusText != null) {
                    Text(
                        text = statusText,
                        modifier = Modifier
                            .align(Alignment.Center)
                            .padding(24.dp),
                        color = Color.White.copy(alpha = 0.72f),
                        fontSize = 16.sp,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }

        // The player covers the screen; it closes once the grid has taken the focus back.
        val session = readPlaybackSession(playbackSession)
        // The player is shown only when there is a playlist. onClose receives the stream that was
        // playing, and the session stays set until the grid confirms focus on that station. The
        // options action does nothing.
        if (session != null && playlist != null) {
            RadioPlayerScreen(
                radios = session.radios,
                startIndex = session.startIndex,
                playlist = playlist,
                onClose = { streamId ->
                    onRadioSessionChanged(
                        session, lastFocusedStreamId, currentRadiosState, viewModel, playlistKey,
                        radioGridFocusRequestCounter, requestedRadioGridIndex, pendingGridFocusRequest, playbackSession,
                        uiState.categories, menuExpanded, activeSectionState, selectedCategoryIndexState,
                        focusedSectionState, focusedCategoryIndexState, categoryFocusRequestCounter, streamId
                    )
                },
                favoriteRadioIds = readIntSetState(favoriteRadioIds),
                onToggleFavorite = { radio ->
                    onRadioFavoriteToggled(
                        playlist, favoriteRadios, context, uiState.activeSection, viewModel, playlistKey,
                        favoriteRadioIds, radio
                    )
                },
                onOptions = ::ignoreRadio
            )
        }
    }
}

/**
 * NFD splits accents into combining marks, which are dropped; each run of other non-letters and
 * non-digits becomes one space, so "Radio Café-FM" and "radio cafe fm" match.
 */
private fun normalizeRadioSearchText(rawValue: String): String =
    Normalizer.normalize(rawValue, Normalizer.Form.NFD)
        .replace(Regex("\\p{Mn}+"), "")
        .lowercase(Locale.ROOT)
        .replace(Regex("[^\\p{L}\\p{N}]+"), " ")
        .trim()

/**
 * Lays out the eight side menu entries in one column. The column sets the expanded flag from
 * hasFocus, so it collapses once focus leaves every item, and each item's focus callback expands
 * it again. Every item passes its own requester to onMoveRight, so the caller knows where Left
 * from the categories should return.
 */
@Composable
private fun RadioSideBar(
    sidebarWidth: Dp,
    menuExpanded: Boolean,
    onMenuExpandedChange: (Boolean) -> Unit,
    sidebarHomeFocusRequester: FocusRequester,
    sidebarLiveFocusRequester: FocusRequester,
    sidebarMoviesFocusRequester: FocusRequester,
    sidebarSeriesFocusRequester: FocusRequester,
    sidebarRadiosFocusRequester: FocusRequester,
    sidebarLockFocusRequester: FocusRequester,
    sidebarSettingsFocusRequester: FocusRequester,
    sidebarExitFocusRequester: FocusRequester,
    allCategoryFocusRequester: FocusRequester,
    homeFocused: Boolean,
    liveFocused: Boolean,
    moviesFocused: Boolean,
    seriesFocused: Boolean,
    radiosFocused: Boolean,
    lockFocused: Boolean,
    isParentalLocked: Boolean,
    settingsFocused: Boolean,
    exitFocused: Boolean,
    onHomeFocusChanged: (Boolean) -> Unit,
    onLiveFocusChanged: (Boolean) -> Unit,
    onMoviesFocusChanged: (Boolean) -> Unit,
    onSeriesFocusChanged: (Boolean) -> Unit,
    onRadiosFocusChanged: (Boolean) -> Unit,
    onLockFocusChanged: (Boolean) -> Unit,
    onSettingsFocusChanged: (Boolean) -> Unit,
    onExitFocusChanged: (Boolean) -> Unit,
    onMoveRight: (FocusRequester) -> Unit,
    onParentalClick: () -> Unit,
    onNavigateHome: () -> Unit,
    onNavigateLive: () -> Unit,
    onNavigateMovies: () -> Unit,
    onNavigateSeries: () -> Unit,
    onNavigateRadios: () -> Unit,
    onNavigateSettings: () -> Unit,
    onExitRequest: () -> Unit
) {
    val language = LocalDomLanguageController.current.language
    // SpaceBetween spreads the top box and the eight items over the full height. Items are
    // left-aligned while expanded and centred while collapsed.
    Column(
        modifier = Modifier
            .width(sidebarWidth)
            .fillMaxHeight()
            .background(
                color = Color(0xD9050A15),
                shape = RoundedCornerShape(topStart = 0.dp, topEnd = 12.dp, bottomStart = 0.dp, bottomEnd = 12.dp)
            )
            .padding(vertical = 8.dp, horizontal = 0.dp)
            .onFocusChanged { onMenuExpandedChange(it.hasFocus) },
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = if (menuExpanded) Alignment.Start else Alignment.CenterHorizontally
    ) {
        // An empty 78 dp box sits above Home at the top of the column.
        Box(modifier = Modifier.fillMaxWidth().height(78.dp))
        // Home is the first item, so it is the only one that cancels Up.
        RadioSideMenuItem(
            iconRes = R.drawable.ic_accueil,
            text = domText(language, DomTextKey.HOME_MENU),
            selected = homeFocused,
            menuExpanded = menuExpanded,
            height = 44.dp,
            allCategoryFocusRequester = allCategoryFocusRequester,
            focusRequester = sidebarHomeFocusRequester,
            cancelUp = true,
            onMoveRight = { onMoveRight(sidebarHomeFocusRequester) },
            onFocusChanged = { focused ->
                onHomeFocusChanged(focused)
                if (focused) onMenuExpandedChange(true)
            },
            onClick = onNavigateHome
        )
        // Live is the one entry 38 dp high; the others are 44 dp.
        RadioSideMenuItem(
            iconVector = cyberLiveOutline,
            text = domText(language, DomTextKey.LIVE_MENU),
            selected = liveFocused,
            menuExpanded = menuExpanded,
            height = 38.dp,
            allCategoryFocusRequester = allCategoryFocusRequester,
            focusRequester = sidebarLiveFocusRequester,
            onMoveRight = { onMoveRight(sidebarLiveFocusRequester) },
            onFocusChanged = { focused ->
                onLiveFocusChanged(focused)
                if (focused) onMenuExpandedChange(true)
            },
            onClick = onNavigateLive
        )
        RadioSideMenuItem(
            iconVector = cyberFilmsOutline,
            text = domText(language, DomTextKey.MOVIES_MENU),
            selected = moviesFocused,
            menuExpanded = menuExpanded,
            height = 44.dp,
            allCategoryFocusRequester = allCategoryFocusRequester,
            focusRequester = sidebarMoviesFocusRequester,
            onMoveRight = { onMoveRight(sidebarMoviesFocusRequester) },
            onFocusChanged = { focused ->
                onMoviesFocusChanged(focused)
                if (focused) onMenuExpandedChange(true)
            },
            onClick = onNavigateMovies
        )
        RadioSideMenuItem(
            iconVector = cyberSeriesOutline,
            text = domText(language, DomTextKey.SERIES_MENU),
            selected = seriesFocused,
            menuExpanded = menuExpanded,
            height = 44.dp,
            allCategoryFocusRequester = allCategoryFocusRequester,
            focusRequester = sidebarSeriesFocusRequester,
            onMoveRight = { onMoveRight(sidebarSeriesFocusRequester) },
            onFocusChanged = { focused ->
                onSeriesFocusChanged(focused)
                if (focused) onMenuExpandedChange(true)
            },
            onClick = onNavigateSeries
        )
        RadioSideMenuItem(
            iconVector = cyberRadioOutline,
            text = domText(language, DomTextKey.RADIOS_MENU),
            selected = radiosFocused,
            menuExpanded = menuExpanded,
            height = 44.dp,
            allCategoryFocusRequester = allCategoryFocusRequester,
            focusRequester = sidebarRadiosFocusRequester,
            onMoveRight = { onMoveRight(sidebarRadiosFocusRequester) },
            onFocusChanged = { focused ->
                onRadiosFocusChanged(focused)
                if (focused) onMenuExpandedChange(true)
            },
            onClick = onNavigateRadios
        )
        // The label follows isParentalLocked: the unlock text while locked, the lock text
        // otherwise. A click calls onParentalClick in both cases.
        RadioSideMenuItem(
            iconRes = R.drawable.ic_verrouiller,
            text = if (isParentalLocked) domText(language, DomTextKey.UNLOCK_ACTION) else domText(language, DomTextKey.LOCK_ACTION),
            selected = lockFocused,
            menuExpanded = menuExpanded,
            height = 44.dp,
            allCategoryFocusRequester = allCategoryFocusRequester,
            focusRequester = sidebarLockFocusRequester,
            onMoveRight = { onMoveRight(sidebarLockFocusRequester) },
            onFocusChanged = { focused ->
                onLockFocusChanged(focused)
                if (focused) onMenuExpandedChange(true)
            },
            onClick = onParentalClick
        )
        RadioSideMenuItem(
            iconVector = cyberSettingsOutline,
            text = domText(language, DomTextKey.SETTINGS_MENU),
            selected = settingsFocused,
            menuExpanded = menuExpanded,
            height = 44.dp,
            allCategoryFocusRequester = allCategoryFocusRequester,
            focusRequester = sidebarSettingsFocusRequester,
            onMoveRight = { onMoveRight(sidebarSettingsFocusRequester) },
            onFocusChanged = { focused ->
                onSettingsFocusChanged(focused)
                if (focused) onMenuExpandedChange(true)
            },
            onClick = onNavigateSettings
        )
        // Exit is the only item that cancels Down, so it must stay the final child if items are
        // reordered or added.
        RadioSideMenuItem(
            iconRes = R.drawable.ic_quitter,
            text = domText(language, DomTextKey.QUIT_MENU),
            selected = exitFocused,
            menuExpanded = menuExpanded,
            height = 44.dp,
            allCategoryFocusRequester = allCategoryFocusRequester,
            focusRequester = sidebarExitFocusRequester,
            cancelDown = true,
            onMoveRight = { onMoveRight(sidebarExitFocusRequester) },
            onFocusChanged = { focused ->
                onExitFocusChanged(focused)
                if (focused) onMenuExpandedChange(true)
            },
            onClick = onExitRequest
        )
    }
}

// Reports false once focus has left the side bar.
private fun RadioSideBarLambda259Lambda258(function: (Boolean) -> Unit, f: FocusState) {
    // Only a loss of focus is forwarded. Gaining focus makes no call.
    if (!f.hasFocus) {
        function(false)
    }
}

/**
 * Passes the requester to function unchanged.
 */
private fun RadioSideBarLambda292Lambda261Lambda260(function: (FocusRequester) -> Unit, it: FocusRequester) {
    function(it)
}

/**
 * Forwards the focus value. When it is true, it also calls function1 with true, the same steps
 * each side menu item runs on a focus change.
 */
private fun RadioSideBarLambda292Lambda263Lambda262(
    function: (Boolean) -> Unit,
    function1: (Boolean) -> Unit,
    it: Boolean
) {
    function(it)
    if (it) {
        function1(true)
    }
}

/**
 * Passes the requester to function unchanged.
 */
private fun RadioSideBarLambda292Lambda265Lambda264(function: (FocusRequester) -> Unit, it: FocusRequester) {
    function(it)
}

/**
 * Forwards the value, then calls function1 with true only when the value is true.
 */
private fun RadioSideBarLambda292Lambda267Lambda266(
    function: (Boolean) -> Unit,
    function1: (Boolean) -> Unit,
    it: Boolean
) {
    function(it)
    if (it) {
        function1(true)
    }
}

/**
 * Passes the requester to function unchanged.
 */
private fun RadioSideBarLambda292Lambda269Lambda268(function: (FocusRequester) -> Unit, it: FocusRequester) {
    function(it)
}

/**
 * Forwards the value, then calls function1 with true only when the value is true.
 */
private fun RadioSideBarLambda292Lambda271Lambda270(
    function: (Boolean) -> Unit,
    function1: (Boolean) -> Unit,
    it: Boolean
) {
    function(it)
    if (it) {
        function1(true)
    }
}

/**
 * Passes the requester to function unchanged.
 */
private fun RadioSideBarLambda292Lambda273Lambda272(function: (FocusRequester) -> Unit, it: FocusRequester) {
    function(it)
}

/**
 * Forwards the value, then calls function1 with true only when the value is true.
 */
private fun RadioSideBarLambda292Lambda275Lambda274(
    function: (Boolean) -> Unit,
    function1: (Boolean) -> Unit,
    it: Boolean
) {
    function(it)
    if (it) {
        function1(true)
    }
}

/**
 * Passes the requester to function unchanged.
 */
private fun RadioSideBarLambda292Lambda277Lambda276(function: (FocusRequester) -> Unit, it: FocusRequester) {
    function(it)
}

/**
 * Forwards the value, then calls function1 with true only when the value is true.
 */
private fun RadioSideBarLambda292Lambda279Lambda278(
    function: (Boolean) -> Unit,
    function1: (Boolean) -> Unit,
    it: Boolean
) {
    function(it)
    if (it) {
        function1(true)
    }
}

/**
 * Passes the requester to function unchanged.
 */
private fun RadioSideBarLambda292Lambda281Lambda280(function: (FocusRequester) -> Unit, it: FocusRequester) {
    function(it)
}

/**
 * Forwards the value, then calls function1 with true only when the value is true.
 */
private fun RadioSideBarLambda292Lambda283Lambda282(
    function: (Boolean) -> Unit,
    function1: (Boolean) -> Unit,
    it: Boolean
) {
    function(it)
    if (it) {
        function1(true)
    }
}

/**
 * Passes the requester to function unchanged.
 */
private fun RadioSideBarLambda292Lambda285Lambda284(function: (FocusRequester) -> Unit, it: FocusRequester) {
    function(it)
}

/**
 * Forwards the value, then calls function1 with true only when the value is true.
 */
private fun RadioSideBarLambda292Lambda287Lambda286(
    function: (Boolean) -> Unit,
    function1: (Boolean) -> Unit,
    it: Boolean
) {
    function(it)
    if (it) {
        function1(true)
    }
}

/**
 * Passes the requester to function unchanged.
 */
private fun RadioSideBarLambda292Lambda289Lambda288(function: (FocusRequester) -> Unit, it: FocusRequester) {
    function(it)
}

/**
 * Forwards the value, then calls function1 with true only when the value is true.
 */
private fun RadioSideBarLambda292Lambda291Lambda290(
    function: (Boolean) -> Unit,
    function1: (Boolean) -> Unit,
    it: Boolean
) {
    function(it)
    if (it) {
        function1(true)
    }
}

/**
 * Each item is one focusable box, with the requester attached only when one is given. Right and
 * confirm keys are handled in the preview pass and consumed. A Right press therefore does its work
 * through onMoveRight rather than through the right target set in the focus properties.
 */
@Composable
private fun RadioSideMenuItem(
    @DrawableRes iconRes: Int? = null,
    iconVector: ImageVector? = null,
    text: String,
    selected: Boolean,
    menuExpanded: Boolean,
    notificationCount: Int = 0,
    allCategoryFocusRequester: FocusRequester,
    height: Dp,
    focusRequester: FocusRequester? = null,
    cancelUp: Boolean = false,
    cancelDown: Boolean = false,
    onMoveRight: () -> Unit,
    onFocusChanged: (Boolean) -> Unit,
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(height)
            .padding(horizontal = 8.dp)
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .onFocusChanged { notifyFocusChanged(onFocusChanged, it) }
            .focusProperties {
                // Left is blocked and Right points to the 'all' category. Up or Down is blocked
                // only on the item that asks for it.
                setFocusProperties(allCategoryFocusRequester, cancelUp, cancelDown, this)
            }
            // Right moves on when pressed; confirm keys click on release. Both are consumed.
            .onPreviewKeyEvent { event ->
                val isConfirm = event.key == Key.DirectionCenter
                    || event.key == Key.Enter
                    || event.key == Key.NumPadEnter
                // Keys other than Right and the three confirm keys return false and go on to the
                // default handling, so Up and Down still move through the menu.
                when {
                    event.key == Key.DirectionRight -> {
                        // Right acts on KeyDown. Its KeyUp is consumed with no action.
                        if (event.type == KeyEventType.KeyDown) onMoveRight()
                        true
                    }

                    isConfirm -> {
                        // Confirm acts on KeyUp, so one press gives one click. KeyDown events,
                        // including repeats from a held key, are consumed with no action.
                        if (event.type == KeyEventType.KeyUp) onClick()
                        true
                    }

                    else -> false
                }
            }
            .clickable { runAction(onClick) }
            .focusable(),
        contentAlignment = Alignment.CenterStart
    ) {
        // When both icons are given the vector is used. When neither is given the box draws
        // nothing.
        when {
            iconVector != null -> IPTVMenuIcon(
                iconRes = null,
                iconVector = iconVector,
                text = text,
                selected = selected,
                menuExpanded = menuExpanded,
                notificationCount = notificationCount
            )

            iconRes != null -> IPTVMenuIcon(
                iconRes = iconRes,
                iconVector = null,
                text = text,
                selected = selected,
                menuExpanded = menuExpanded,
                notificationCount = notificationCount
            )
        }
    }
}

/**
 * Calls the action directly; clickable uses it for touch and pointer clicks.
 */
private fun runAction(action: () -> Unit) {
    action()
}

private fun noOpHandler() = Unit

/**
 * Each of these readers returns the current value of the state it is given. Reading inside
 * composition or derivedStateOf subscribes the reader to that state.
 */
private fun readFocusRequester(state: MutableState<FocusRequester>): FocusRequester = state.value

private fun readString(state: MutableState<String>): String = state.value

private fun readIntSetState(state: MutableState<Set<Int>>): Set<Int> = state.value

private fun readRadioList(state: MutableState<List<XtreamRadio>?>): List<XtreamRadio>? = state.value

/**
 * A blank type returns fallback. Otherwise the cached list is returned, or fallback when the cache
 * holds null; for example, "5" with a null cache gives fallback.
 */
private fun pickRadioList(
    type: String,
    fallback: List<XtreamRadio>,
    cache: MutableState<List<XtreamRadio>?>
): List<XtreamRadio> =
    if (type.isBlank()) fallback else readRadioList(cache) ?: fallback

private fun readOptionalInt(state: MutableState<Int?>): Int? = state.value

private fun readPlaybackSession(state: MutableState<RadioPlaybackSession?>): RadioPlaybackSession? = state.value

private fun readIntState(state: MutableIntState): Int = state.intValue

private fun readCategoryType(state: MutableState<RadioCategoryType>): RadioCategoryType = state.value

/**
 * Trims the id and maps null or whitespace-only ids to "0". So " 12 " matches "12", and a station
 * with no category id falls into category "0".
 */
private fun normalizeCategoryId(categoryId: String?): String =
    categoryId?.trim().orEmpty().ifBlank { "0" }

/**
 * Both sides are normalized before comparing, and catalog order is kept. A null categoryId selects
 * the stations whose id is missing or blank.
 */
private fun radiosForCategory(
    allRadios: List<XtreamRadio>,
    categoryId: String?
): List<XtreamRadio> {
    val target = normalizeCategoryId(categoryId)
    return allRadios.filter { radio ->
        normalizeCategoryId(radio.category_id) == target
    }
}

/**
 * Prefers the station at the selected index of the current list. When that index is out of range,
 * for example 5 on a 3-station list, it falls back to the last focused stream id, which may also
 * be null.
 */
private fun selectedStreamId(
    uiStateState: State<RadioScreenUiState>,
    lastFocusedStreamIdState: MutableState<Int?>,
    uiState: RadioScreenUiState = readUiState(uiStateState)
): Int? =
    uiState.currentRadios.getOrNull(uiState.selectedRadioIndex)?.stream_id
        ?: readOptionalInt(lastFocusedStreamIdState)

/**
 * Applies a catalog to the view model while keeping the user's place. Hidden categories are
 * removed and the custom order is applied first, so every index refers to the menu as shown. The
 * default preferredStreamId is computed from the uiState argument, not from a fresh read.
 */
internal fun applyRoomSnapshot(
    hiddenCategoryIds: Set<String>,
    orderedCategoryIds: List<String>,
    recentState: SnapshotStateList<XtreamRadio>,
    favoritesState: SnapshotStateList<XtreamRadio>,
    viewModel: RadioViewModel,
    catalogScopeKey: String,
    uiStateState: State<RadioScreenUiState>,
    lastFocusedStreamIdState: MutableState<Int?>,
    snapshot: RadioCatalogSnapshot,
    uiState: RadioScreenUiState,
    preferredStreamId: Int? = selectedStreamId(uiStateState, lastFocusedStreamIdState, uiState)
) {
    val shownCategories = snapshot.copy(
        categories = visibleOrderedCategoryMenu(
            snapshot.categories,
            hiddenCategoryIds,
            orderedCategoryIds
        )
    )
    // activeCategoryId is used when set. Otherwise the id is taken from the selected index of the
    // old menu, so a restored index can still be matched by id after reordering.
    var preservedCategoryId = uiState.activeCategoryId
        ?: uiState.categories.getOrNull(uiState.selectedCategoryIndex)?.category_id
    var preservedCategory = uiState.activeSection
    var preservedCategoryIndex = uiState.selectedCategoryIndex
    // Recents and favourites keep the local lists unchanged, 'all' takes the new catalog, and an
    // IPTV category is filtered from the new catalog once it is found again.
    val preservedRadios = when (uiState.activeSection) {
        RadioCategoryType.RECENT -> recentState.toList()
        RadioCategoryType.FAVORITES -> favoritesState.toList()
        RadioCategoryType.ALL -> shownCategories.allRadios
        RadioCategoryType.IPTV_CATEGORY -> {
            // Locate the preserved category in the reordered menu; fall back to "all" when it is no longer shown.
            val matchIndex = preservedCategoryId?.let { categoryId ->
                val target = normalizeCategoryId(categoryId)
                shownCategories.categories.indexOfFirst { normalizeCategoryId(it.category_id) == target }
                    .takeIf { it >= 0 }
            }
            if (matchIndex == null) {
                preservedCategory = RadioCategoryType.ALL
                preservedCategoryId = null
                preservedCategoryIndex = 0
                shownCategories.allRadios
            } else {
                val category = shownCategories.categories[matchIndex]
                preservedCategoryIndex = matchIndex
                preservedCategoryId = category.category_id
                radiosForCategory(shownCategories.allRadios, category.category_id)
            }
        }
    }
    // The selection follows the preferred station to its new position. For example, stream 42 now
    // at position 7 gives index 7; if the stream is gone, or there is no preference, the index is
    // 0.
    val preservedIndex = preferredStreamId?.let { streamId ->
        preservedRadios.indexOfFirst { it.stream_id == streamId }
    }?.takeIf { it >= 0 } ?: 0

    // One call replaces the catalog and the selection together, so observers never see the new
    // menu with an old index.
    viewModel.applyCatalogSnapshot(
        playlistKey = catalogScopeKey,
        categories = shownCategories.categories,
        categoryCounts = shownCategories.categoryCounts,
        totalCount = shownCategories.totalCount,
        allRadios = shownCategories.allRadios,
        currentRadios = preservedRadios,
        activeSection = preservedCategory,
        selectedCategoryIndex = preservedCategoryIndex,
        activeCategoryId = preservedCategoryId,
        selectedRadioIndex = preservedIndex
    )
}

/**
 * Collapses the side menu and writes the entry to focus, then increments the counter. The panel
 * reads the target when the counter changes, so the target must already be written. An IPTV index
 * outside the menu, for example 9 with 4 categories, falls back to 'all'.
 */
private fun requestCategoryFocus(
    categories: List<XtreamCategory>,
    categoryExpandedState: MutableState<Boolean>,
    activeSectionState: MutableState<RadioCategoryType>,
    selectedCategoryIndexState: MutableIntState,
    focusedSectionState: MutableState<RadioCategoryType>,
    focusedCategoryIndexState: MutableIntState,
    categoryFocusRequestCounterState: MutableIntState
) {
    writeFlag(categoryExpandedState, false)
    when (readCategoryType(activeSectionState)) {
        RadioCategoryType.RECENT,
        RadioCategoryType.FAVORITES,
        RadioCategoryType.ALL -> {
            setCategoryType(focusedSectionState, readCategoryType(activeSectionState))
            setIntStateValue(focusedCategoryIndexState, 0)
        }
        RadioCategoryType.IPTV_CATEGORY -> {
            if (readIntState(selectedCategoryIndexState) in categories.indices) {
                setCategoryType(focusedSectionState, RadioCategoryType.IPTV_CATEGORY)
                setIntStateValue(focusedCategoryIndexState, readIntState(selectedCategoryIndexState))
            } else {
                setCategoryType(focusedSectionState, RadioCategoryType.ALL)
                setIntStateValue(focusedCategoryIndexState, 0)
            }
        }
    }
    // Incrementing even when the target is unchanged makes the panel act again.
    setIntStateValue(categoryFocusRequestCounterState, readIntState(categoryFocusRequestCounterState) + 1)
}

/**
 * The last focused station wins while it is still in the list. Otherwise the fallback index is
 * used if it is in range, else 0. For example, a missing id with fallback 12 on a 9-station list
 * gives 0.
 */
private fun smartRadioFocusIndex(
    fallbackIndex: Int,
    lastFocusedStreamIdState: MutableState<Int?>,
    currentRadiosState: State<List<XtreamRadio>>
): Int {
    val lastIndex = readOptionalInt(lastFocusedStreamIdState)
        ?.let { streamId -> readRadioList(currentRadiosState).indexOfFirst { it.stream_id == streamId } }
        ?.takeIf { it >= 0 }
    if (lastIndex != null) return lastIndex
    return fallbackIndex.takeIf { it in readRadioList(currentRadiosState).indices } ?: 0
}

private fun prepareRadioFocusFromCategory(
    viewModel: RadioViewModel,
    regionKey: String,
    fallbackIndex: Int,
    lastFocusedStreamIdState: MutableState<Int?>,
    currentRadiosState: State<List<XtreamRadio>>
) {
    // For example, a target of 19 selects 16, the start of its row.
    val target = smartRadioFocusIndex(
        fallbackIndex = fallbackIndex,
        lastFocusedStreamIdState = lastFocusedStreamIdState,
        currentRadiosState = currentRadiosState
    )
    // Align to the first item of the 8-column grid row.
    viewModel.setSelectedRadioIndex(regionKey, target - (target % 8))
}

/**
 * Writes the target index and the view model's selection, then increments the counter, and returns
 * the new counter value. onRadioSessionChanged keeps that value to match the grid's confirmation.
 */
private fun requestRadioGridFocus(
    viewModel: RadioViewModel,
    regionKey: String,
    currentRadiosState: State<List<XtreamRadio>>,
    radioGridFocusRequestCounterState: MutableIntState,
    requestedRadioGridIndexState: MutableState<Int?>,
    targetIndex: Int
): Int {
    // Every caller in this file checks that the list is not empty before calling, so the range
    // 0..lastIndex has at least one index.
    val safeIndex = targetIndex.coerceIn(0, readRadioList(currentRadiosState).lastIndex)
    val nextCounter = readIntState(radioGridFocusRequestCounterState) + 1
    setIntOrNull(requestedRadioGridIndexState, safeIndex)
    viewModel.setSelectedRadioIndex(regionKey, safeIndex)
    setIntStateValue(radioGridFocusRequestCounterState, nextCounter)
    return nextCounter
}

private fun requestRadioFocusFromCategory(
    shouldShowSearchLoading: Boolean,
    activeCategoryId: String?,
    categoryExpandedState: MutableState<Boolean>,
    currentRadiosState: State<List<XtreamRadio>>,
    categories: List<XtreamCategory>,
    activeSectionState: MutableState<RadioCategoryType>,
    selectedCategoryIndexState: MutableIntState,
    focusedSectionState: MutableState<RadioCategoryType>,
    focusedCategoryIndexState: MutableIntState,
    categoryFocusRequestCounterState: MutableIntState,
    selectedRadioIndex: Int,
    lastFocusedStreamIdState: MutableState<Int?>,
    viewModel: RadioViewModel,
    regionKey: String,
    radioGridFocusRequestCounterState: MutableIntState,
    requestedRadioGridIndexState: MutableState<Int?>
) {
    writeFlag(categoryExpandedState, false)
    // Focus goes to the grid only when it shows stations, no search is loading and no category id
    // is passed. Otherwise it returns to the categories.
    if (readRadioList(currentRadiosState).isNotEmpty() && !shouldShowSearchLoading && activeCategoryId == null) {
        val target = smartRadioFocusIndex(
            fallbackIndex = selectedRadioIndex,
            lastFocusedStreamIdState = lastFocusedStreamIdState,
            currentRadiosState = currentRadiosState
        )
        // Align to the first item of the 8-column grid row.
        val rowStart = (target - (target % 8))
            .coerceIn(0, (readRadioList(currentRadiosState).lastIndex).coerceAtLeast(0))
        requestRadioGridFocus(
            viewModel = viewModel,
            regionKey = regionKey,
            currentRadiosState = currentRadiosState,
            radioGridFocusRequestCounterState = radioGridFocusRequestCounterState,
            requestedRadioGridIndexState = requestedRadioGridIndexState,
            targetIndex = rowStart
        )
    } else {
        requestCategoryFocus(
            categories = categories,
            categoryExpandedState = categoryExpandedState,
            activeSectionState = activeSectionState,
            selectedCategoryIndexState = selectedCategoryIndexState,
            focusedSectionState = focusedSectionState,
            focusedCategoryIndexState = focusedCategoryIndexState,
            categoryFocusRequestCounterState = categoryFocusRequestCounterState
        )
    }
}

/**
 * Switches the shown list to a section or category and saves the navigation. resetScroll asks the
 * grid to refocus its first station afterwards.
 */
private fun selectSection(
    searchQuery: String,
    model: RadioViewModel,
    playlistKey: String,
    categories: List<XtreamCategory>,
    recentRadios: SnapshotStateList<XtreamRadio>,
    favoriteRadios: SnapshotStateList<XtreamRadio>,
    allRadios: List<XtreamRadio>,
    activePlaylist: Playlist?,
    uiState: State<RadioScreenUiState>,
    selectedRadioId: MutableState<Int?>,
    context: Context,
    scrollGridPending: MutableState<Boolean>,
    type: RadioCategoryType,
    categoryIndex: Int,
    resetScroll: Boolean,
) {
    val isSearchActive = searchQuery.isNotBlank()
    // A non-blank query is cleared first, so the chosen section is shown unfiltered.
    if (isSearchActive) {
        model.updateSearchQuery(playlistKey, "")
    }

    // The anchor is the station selected before the switch. If that station is also in the new
    // list, the selection lands on it; otherwise it lands at 0.
    val anchorStreamId = selectedStreamId(uiState, selectedRadioId)
    // An index outside the menu gives a null category, an empty list and a null category id.
    val category = categories.getOrNull(categoryIndex)
    val incomingList = when (type) {
        RadioCategoryType.RECENT -> recentRadios.toList()
        RadioCategoryType.FAVORITES -> favoriteRadios.toList()
        RadioCategoryType.IPTV_CATEGORY ->
            category?.let { radiosForCategory(allRadios, it.category_id) } ?: emptyList()
        RadioCategoryType.ALL -> allRadios
    }
    val preferredIndex = anchorStreamId
        ?.let { id -> incomingList.indexOfFirst { it.stream_id == id }.takeIf { it >= 0 } } ?: 0

    model.selectContent(
        playlistKey,
        type,
        categoryIndex,
        if (type == RadioCategoryType.IPTV_CATEGORY) {
            category?.category_id
        } else {
            null
        },
        incomingList,
        preferredIndex,
    )
    // The application context is used for saving. A missing anchor is stored as -1.
    activePlaylist?.let { RadioNavigationStorage.save(context.applicationContext, it, RadioNavigationSnapshot(type, categoryIndex, anchorStreamId ?: -1)) }
    // An empty list sets no flag, so the grid effect never receives a request for a missing
    // station.
    if (resetScroll && incomingList.isNotEmpty()) {
        writeFlag(scrollGridPending, true)
    }
}

/**
 * Does nothing without a playlist. The id set is updated first, then the list, which is saved
 * whole. When favourites are on screen they are reselected at index 0, so the grid shows the
 * change.
 */
private fun toggleFavoriteRadio(
    activePlaylist: Playlist?,
    favoriteRadios: SnapshotStateList<XtreamRadio>,
    context: Context,
    type: RadioCategoryType,
    model: RadioViewModel,
    playlistKey: String,
    favoriteRadioIds: MutableState<Set<Int>>,
    radio: XtreamRadio,
) {
    val playlist = activePlaylist ?: return
    val wasFavorite = radio.stream_id in readIntSetState(favoriteRadioIds)
    setIntSetValue(
        favoriteRadioIds,
        if (wasFavorite) readIntSetState(favoriteRadioIds) - radio.stream_id else readIntSetState(favoriteRadioIds) + radio.stream_id,
    )
    // removeAll before the insert means a station is never listed twice. A new favourite goes to
    // the front.
    favoriteRadios.removeAll { it.stream_id == radio.stream_id }
    if (!wasFavorite) {
        favoriteRadios.add(0, radio)
    }
    PlaylistStorage.saveFavoriteRadios(context, playlist, favoriteRadios.toList())
    if (type == RadioCategoryType.FAVORITES) {
        model.selectContent(playlistKey, RadioCategoryType.FAVORITES, 0, null, favoriteRadios.toList(), 0)
    }
}

private fun addRecentRadio(
    activePlaylist: Playlist?,
    recentRadios: SnapshotStateList<XtreamRadio>,
    context: Context,
    type: RadioCategoryType,
    model: RadioViewModel,
    playlistKey: String,
    radio: XtreamRadio,
) {
    val playlist = activePlaylist ?: return
    // For example, with 20 entries a new station goes to the front and the 21st at the end is
    // dropped. A station already listed moves to the front without growing the list.
    recentRadios.removeAll { it.stream_id == radio.stream_id }
    recentRadios.add(0, radio)
    // Keep only the 20 most recent entries
    while (recentRadios.size > 20) {
        recentRadios.removeAt(recentRadios.lastIndex)
    }
    PlaylistStorage.saveRecentRadios(context, playlist, recentRadios.toList())
    // When recents are on screen they are reselected at index 0, so the played station is shown
    // first.
    if (type == RadioCategoryType.RECENT) {
        model.selectContent(playlistKey, RadioCategoryType.RECENT, 0, null, recentRadios.toList(), 0)
    }
}

/**
 * Calls function while the flag is true and leftFunction otherwise.
 */
private fun invokeByFlag(
    function: () -> Unit,
    leftFunction: () -> Unit,
    categoryPanelOpen: MutableState<Boolean>,
) {
    if (readFlag(categoryPanelOpen)) function() else leftFunction()
}

/**
 * Passes every argument on to requestRadioFocusFromCategory in the same order.
 */
private fun reopenRadioFocus(
    shouldShowSearchLoading: Boolean,
    activeCategoryId: String?,
    categoryExpandedState: MutableState<Boolean>,
    currentRadiosState: State<List<XtreamRadio>>,
    categories: List<XtreamCategory>,
    activeSectionState: MutableState<RadioCategoryType>,
    selectedCategoryIndexState: MutableIntState,
    focusedSectionState: MutableState<RadioCategoryType>,
    focusedCategoryIndexState: MutableIntState,
    categoryFocusRequestCounterState: MutableIntState,
    selectedRadioIndex: Int,
    lastFocusedStreamIdState: MutableState<Int?>,
    model: RadioViewModel,
    regionKey: String,
    radioGridFocusRequestCounterState: MutableIntState,
    requestedRadioGridIndexState: MutableState<Int?>,
) {
    requestRadioFocusFromCategory(
        shouldShowSearchLoading,
        activeCategoryId,
        categoryExpandedState,
        currentRadiosState,
        categories,
        activeSectionState,
        selectedCategoryIndexState,
        focusedSectionState,
        focusedCategoryIndexState,
        categoryFocusRequestCounterState,
        selectedRadioIndex,
        lastFocusedStreamIdState,
        model,
        regionKey,
        radioGridFocusRequestCounterState,
        requestedRadioGridIndexState,
    )
}

private fun requestFocusPending(categoryFocusPending: MutableState<Boolean>) {
    // Sets the flag to true; whoever watches it clears it.
    writeFlag(categoryFocusPending, true)
}

private fun updateRadioSearch(model: RadioViewModel, playlistKey: String, query: String) {
    model.updateSearchQuery(playlistKey, query)
}

/**
 * Records the focused entry for later focus restores, then preselects the start of a grid row in
 * the list currently shown. nextCount is the fallback index passed to smartRadioFocusIndex.
 */
private fun onSectionChanged(
    radioCategoryType: MutableState<RadioCategoryType>,
    categoryListIndex: MutableIntState,
    model: RadioViewModel,
    playlistKey: String,
    nextCount: Int,
    pendingRadioFocusId: MutableState<Int?>,
    playlist: State<List<XtreamRadio>>,
    section: RadioCategoryType,
    id: Int,
) {
    setCategoryType(radioCategoryType, section)
    setIntStateValue(categoryListIndex, id)
    prepareRadioFocusFromCategory(model, playlistKey, nextCount, pendingRadioFocusId, playlist)
}

private fun onSectionSelected(
    type: RadioCategoryType,
    id: Int,
    searchQuery: String,
    model: RadioViewModel,
    playlistKey: String,
    categories: List<XtreamCategory>,
    recentRadios: SnapshotStateList<XtreamRadio>,
    favoriteRadios: SnapshotStateList<XtreamRadio>,
    allRadios: List<XtreamRadio>,
    activePlaylist: Playlist?,
    uiState: State<RadioScreenUiState>,
    selectedRadioId: MutableState<Int?>,
    context: Context,
    scrollGridPending: MutableState<Boolean>,
    section: RadioCategoryType,
    id1: Int,
) {
    // True only when the chosen section and index both match the active ones. For example,
    // choosing category 3 while category 3 is active sends focus to the top of its grid.
    val resetScroll = type == section && id == id1
    selectSection(
        searchQuery,
        model,
        playlistKey,
        categories,
        recentRadios,
        favoriteRadios,
        allRadios,
        activePlaylist,
        uiState,
        selectedRadioId,
        context,
        scrollGridPending,
        section,
        id1,
        resetScroll,
    )
}

/**
 * The stored value is the number of the pending grid request. The player closes only when the
 * confirmed request equals it; with nothing pending, or a different number, nothing changes.
 */
private fun clearSelectionIfMatches(
    selectedRadioId: MutableState<Int?>,
    playbackSession: MutableState<RadioPlaybackSession?>,
    streamId: Int,
) {
    val selected = readOptionalInt(selectedRadioId) ?: return
    if (streamId != selected) return

    setIntOrNull(selectedRadioId, null)
    setPlaybackSession(playbackSession, null)
}

private fun selectRadioIndex(model: RadioViewModel, playlistKey: String, index: Int) {
    model.setSelectedRadioIndex(playlistKey, index)
}

/**
 * The steps run in order: the stream is remembered, its index is selected, the station is added to
 * the recents (which may reselect the recent list), and then a session is built from the list as
 * read at that moment.
 */
private fun onRadioItemClicked(
    model: RadioViewModel,
    playlistKey: String,
    selectedStreamId: MutableState<Int?>,
    playlist: State<List<XtreamRadio>>,
    activePlaylist: Playlist?,
    recentRadios: SnapshotStateList<XtreamRadio>,
    context: Context,
    type: RadioCategoryType,
    playbackSession: MutableState<RadioPlaybackSession?>,
    it: XtreamRadio,
) {
    setIntOrNull(selectedStreamId, it.stream_id)
    // The index is -1 when the station is not in the shown list and is then stored as 0.
    val gridIndex = readRadioList(playlist).indexOfFirst { radio -> radio.stream_id == it.stream_id }
    model.setSelectedRadioIndex(playlistKey, gridIndex.coerceAtLeast(0))

    addRecentRadio(
        activePlaylist,
        recentRadios,
        context,
        type,
        model,
        playlistKey,
        it,
    )

    setPlaybackSession(
        playbackSession,
        createRadioPlaybackSession(readRadioList(playlist), it.stream_id),
    )
}

/**
 * Hands the long OK from the grid to toggleFavoriteRadio.
 */
private fun onFavoriteClicked(
    activePlaylist: Playlist?,
    favoriteRadios: SnapshotStateList<XtreamRadio>,
    context: Context,
    type: RadioCategoryType,
    model: RadioViewModel,
    playlistKey: String,
    favoriteRadioIds: MutableState<Set<Int>>,
    it: XtreamRadio,
) {
    toggleFavoriteRadio(
        activePlaylist,
        favoriteRadios,
        context,
        type,
        model,
        playlistKey,
        favoriteRadioIds,
        it,
    )
}

/**
 * Passes every argument on to requestCategoryFocus unchanged.
 */
private fun requestCategoryFocusFromList(
    categories: List<XtreamCategory>,
    categoryExpandedState: MutableState<Boolean>,
    activeSectionState: MutableState<RadioCategoryType>,
    selectedCategoryIndexState: MutableIntState,
    focusedSectionState: MutableState<RadioCategoryType>,
    focusedCategoryIndexState: MutableIntState,
    categoryFocusRequestCounterState: MutableIntState,
) {
    requestCategoryFocus(
        categories,
        categoryExpandedState,
        activeSectionState,
        selectedCategoryIndexState,
        focusedSectionState,
        focusedCategoryIndexState,
        categoryFocusRequestCounterState,
    )
}

private fun updateGridFocusFlag(scrollGrid: MutableState<Boolean>, gridFocused: MutableState<Boolean>, hasFocus: Boolean) {
    // Writes true only when the element has focus and scrollGrid is set; otherwise it writes
    // false.
    writeFlag(gridFocused, hasFocus && readFlag(scrollGrid))
}

/**
 * Writes the value unchanged, as do forwardGridFlagE through forwardGridFlagK below.
 */
private fun forwardGridFlagD(state: MutableState<Boolean>, value: Boolean) {
    writeFlag(state, value)
}

private fun forwardGridFlagE(state: MutableState<Boolean>, value: Boolean) {
    writeFlag(state, value)
}

private fun forwardGridFlagF(state: MutableState<Boolean>, value: Boolean) {
    writeFlag(state, value)
}

private fun forwardGridFlagG(state: MutableState<Boolean>, value: Boolean) {
    writeFlag(state, value)
}

private fun forwardGridFlagH(state: MutableState<Boolean>, value: Boolean) {
    writeFlag(state, value)
}

private fun forwardGridFlagI(state: MutableState<Boolean>, value: Boolean) {
    writeFlag(state, value)
}

private fun forwardGridFlagJ(state: MutableState<Boolean>, value: Boolean) {
    writeFlag(state, value)
}

private fun forwardGridFlagK(state: MutableState<Boolean>, value: Boolean) {
    writeFlag(state, value)
}

/**
 * Stores the requester, clears the pending flag and marks the item focused, in that order.
 */
private fun captureFocusRequester(
    focusRequester: FocusRequester,
    radioFocusRequester: MutableState<FocusRequester>,
    pendingFocus: MutableState<Boolean>,
    itemFocused: MutableState<Boolean>,
) {
    setFocusRequesterValue(radioFocusRequester, focusRequester)
    writeFlag(pendingFocus, false)
    writeFlag(itemFocused, true)
}

/**
 * Records the side menu item Left should return to, then focuses the categories.
 */
private fun onReturnTargetReady(
    returnFocusTarget: MutableState<FocusRequester>,
    categories: List<XtreamCategory>,
    categoryExpandedState: MutableState<Boolean>,
    activeSectionState: MutableState<RadioCategoryType>,
    selectedCategoryIndexState: MutableIntState,
    focusedSectionState: MutableState<RadioCategoryType>,
    focusedCategoryIndexState: MutableIntState,
    categoryFocusRequestCounterState: MutableIntState,
    it: FocusRequester,
) {
    setFocusRequesterValue(returnFocusTarget, it)
    requestCategoryFocus(
        categories,
        categoryExpandedState,
        activeSectionState,
        selectedCategoryIndexState,
        focusedSectionState,
        focusedCategoryIndexState,
        categoryFocusRequestCounterState,
    )
}

/**
 * Runs rightFunction first, so any state it writes is in place before the focus request reads the
 * mirrors.
 */
private fun runAndRequestCategoryFocus(
    rightFunction: () -> Unit,
    categories: List<XtreamCategory>,
    categoryExpandedState: MutableState<Boolean>,
    activeSectionState: MutableState<RadioCategoryType>,
    selectedCategoryIndexState: MutableIntState,
    focusedSectionState: MutableState<RadioCategoryType>,
    focusedCategoryIndexState: MutableIntState,
    categoryFocusRequestCounterState: MutableIntState,
) {
    rightFunction()
    requestCategoryFocus(
        categories,
        categoryExpandedState,
        activeSectionState,
        selectedCategoryIndexState,
        focusedSectionState,
        focusedCategoryIndexState,
        categoryFocusRequestCounterState,
    )
}

/**
 * Runs function first, then requests category focus with the same arguments.
 */
private fun runAndRequestCategoryFocusOnExit(
    function: () -> Unit,
    categories: List<XtreamCategory>,
    categoryExpandedState: MutableState<Boolean>,
    activeSectionState: MutableState<RadioCategoryType>,
    selectedCategoryIndexState: MutableIntState,
    focusedSectionState: MutableState<RadioCategoryType>,
    focusedCategoryIndexState: MutableIntState,
    categoryFocusRequestCounterState: MutableIntState,
) {
    function()
    requestCategoryFocus(
        categories,
        categoryExpandedState,
        activeSectionState,
        selectedCategoryIndexState,
        focusedSectionState,
        focusedCategoryIndexState,
        categoryFocusRequestCounterState,
    )
}

/**
 * Writes the value unchanged; forwardGridFlagB always writes false.
 */
private fun forwardGridFlagA(state: MutableState<Boolean>, value: Boolean) {
    writeFlag(state, value)
}

private fun forwardGridFlagB(state: MutableState<Boolean>) {
    writeFlag(state, false)
}

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun emptyAction() = Unit

/**
 * Uses isFocused rather than hasFocus, so focus on a child leaves the flag false.
 */
private fun onFocusChanged(
    state: MutableState<Boolean>,
    it: FocusState,
) {
    writeFlag(state, it.isFocused)
}

// Blocks directional focus movement out of the element
private fun configureFocusProperties(configure: FocusProperties) {
    configure.left = FocusRequester.Cancel
    configure.right = FocusRequester.Cancel
    configure.up = FocusRequester.Cancel
    configure.down = FocusRequester.Cancel
}

private fun invokeAction(action: () -> Unit) {
    action()
}

/**
 * Hands the player's heart to the same toggle as the grid's long OK, so both stay in step.
 */
private fun onRadioFavoriteToggled(
    activePlaylist: Playlist?,
    favoriteRadios: SnapshotStateList<XtreamRadio>,
    context: Context,
    type: RadioCategoryType,
    model: RadioViewModel,
    playlistKey: String,
    favoriteRadioIds: MutableState<Set<Int>>,
    radio: XtreamRadio,
) {
    toggleFavoriteRadio(
        activePlaylist,
        favoriteRadios,
        context,
        type,
        model,
        playlistKey,
        favoriteRadioIds,
        radio,
    )
}

/**
 * Options on a station in the player have no effect on this screen.
 */
private fun ignoreRadio(focusedRadio: XtreamRadio) = Unit

/**
 * Runs when the player closes, receiving the stream that was playing. With an empty grid, the
 * session ends at once and focus goes to the categories. Otherwise the session stays set until the
 * grid confirms the returned request number; for example, a counter at 4 stores 5 as pending, and
 * confirming 5 closes the player.
 */
private fun onRadioSessionChanged(
    session: RadioPlaybackSession,
    lastFocusedStreamIdState: MutableState<Int?>,
    currentRadiosState: State<List<XtreamRadio>>,
    viewModel: RadioViewModel,
    playlistKey: String,
    radioGridFocusRequestCounterState: MutableIntState,
    requestedRadioGridIndexState: MutableState<Int?>,
    pendingGridFocusRequestState: MutableState<Int?>,
    playbackSession: MutableState<RadioPlaybackSession?>,
    categories: List<XtreamCategory>,
    categoryExpandedState: MutableState<Boolean>,
    activeSectionState: MutableState<RadioCategoryType>,
    selectedCategoryIndexState: MutableIntState,
    focusedSectionState: MutableState<RadioCategoryType>,
    focusedCategoryIndexState: MutableIntState,
    categoryFocusRequestCounterState: MutableIntState,
    streamId: Int,
) {
    setIntOrNull(lastFocusedStreamIdState, streamId)
    if (readRadioList(currentRadiosState).isEmpty()) {
        setPlaybackSession(playbackSession, null)
        requestCategoryFocus(
            categories,
            categoryExpandedState,
            activeSectionState,
            selectedCategoryIndexState,
            focusedSectionState,
            focusedCategoryIndexState,
            categoryFocusRequestCounterState,
        )
        return
    }
    // The playing station's index is preferred. If it is gone from the list, the session's start
    // index is clamped to the list.
    val focusIndex = readRadioList(currentRadiosState)
        .indexOfFirst { r -> r.stream_id == streamId }
        .takeIf { it >= 0 }
        ?: session.startIndex.coerceIn(0, readRadioList(currentRadiosState).lastIndex)
    val focusPos = requestRadioGridFocus(
        viewModel,
        playlistKey,
        currentRadiosState,
        radioGridFocusRequestCounterState,
        requestedRadioGridIndexState,
        focusIndex,
    )
    setIntOrNull(pendingGridFocusRequestState, focusPos)
}

/**
 * Reports isFocused, so focus held by a child reads as false.
 */
private fun notifyFocusChanged(onChanged: (Boolean) -> Unit, focusState: FocusState) {
    onChanged(focusState.isFocused)
}

// Side menu items never move focus left; right goes to the content, and the
// first/last items block moving past the ends of the menu.
private fun setFocusProperties(requester: FocusRequester, hasUp: Boolean, hasDown: Boolean, focusProperties: FocusProperties) {
    focusProperties.left = FocusRequester.Cancel
    focusProperties.right = requester
    // Up and Down are left to the default focus search unless the item asks to block them.
    if (hasUp) focusProperties.up = FocusRequester.Cancel
    if (hasDown) focusProperties.down = FocusRequester.Cancel
}

private fun readUiState(state: State<RadioScreenUiState>) = state.value

/**
 * Returns the number without its unit, for example 72f for 72 dp.
 */
private fun readDpValue(state: State<Dp>): Float = state.value.value

private fun setFocusRequesterValue(state: MutableState<FocusRequester>, requester: FocusRequester) {
    state.value = requester
}

private fun setFocusRequesterValue2(state: MutableState<FocusRequester?>, requester: FocusRequester?) {
    state.value = requester
}

private fun setStringValue(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setIntSetValue(state: MutableState<Set<Int>>, value: Set<Int>) {
    state.value = value
}

private fun setRadioList(state: MutableState<List<XtreamRadio>>, value: List<XtreamRadio>) {
    state.value = value
}

/**
 * The overload for non-null lists. The derived currentRadiosState resolves here, while the
 * MutableState overload above takes nullable lists.
 */
private fun readRadioList(state: State<List<XtreamRadio>>): List<XtreamRadio> = state.value

private fun setIntOrNull(state: MutableState<Int?>, value: Int?) {
    state.value = value
}

private fun setPlaybackSession(state: MutableState<RadioPlaybackSession?>, value: RadioPlaybackSession?) {
    state.value = value
}

/**
 * Writes intValue directly, so readers of the int state recompose without boxing.
 */
private fun setIntStateValue(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setCategoryType(state: MutableState<RadioCategoryType>, value: RadioCategoryType) {
    state.value = value
}

private fun setCategoryType2(state: MutableState<RadioCategoryType?>, value: RadioCategoryType?) {
    state.value = value
}
