/*
 * Builds the live TV screen. Navigation state lives per playlist key in LiveViewModel, while
 * TvScreen remembers the loaded data as snapshot lists and maps: categories, channels per
 * category, the "all" list, favourites, recents and the playing channel. Suspend loaders fill that
 * data from Room, TvCache or the server and drop their result once the newest playlist key no
 * longer matches. Derived states combine it with the parental policy, the category settings and
 * the sort order to give the list on screen. Focus moves go through launchFocusMove, whose version
 * counter lets only the newest move land, and every Back goes through handleBackNavigation.
 */
package com.miberix.miberix

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.exoplayer.ExoPlayer
import com.miberix.miberix.ui.theme.white
import java.util.Date
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import player.PauseVideoPlaybackWhenBackgrounded
import player.VideoPlayer
import player.dispatchLiveTvPlaybackKey

// The first "all" page of a provider-ordered list, and the later pages, hold this many channels.
private const val ALL_CHANNELS_PAGE_SIZE = 480

// The next page is asked for once focus comes this close to the end of the loaded channels.
private const val ALL_CHANNELS_PREFETCH_THRESHOLD = 40

// Only the 20 most recent channels are kept, as for radios and series.
private const val RECENT_CHANNELS_LIMIT = 20

/**
 * Cap on the rows asked of Room's search; the fallback search over loaded channels has no cap.
 */
private const val SEARCH_RESULTS_LIMIT = 300

// The OSD of the full-screen player hides after five seconds without a key.
private const val OSD_VISIBLE_MS = 5_000L

private val LiveScreenBackground = Color(0xFF070A14)
/**
 * Accent for the focused borders and fills of the preview, the search box and the preview buttons.
 */
private val LiveAccent = Color(0xFF0A84FF)

/**
 * The live TV screen (route "tv"): the section side menu, the search field and the categories
 * ("all", favourites, recent, then the provider's), the channel list, and the embedded preview of
 * the playing channel with its favourite and TV guide buttons. OK on the playing channel, or on
 * the preview, opens the full-screen player (zap with up and down, the channel list on the left,
 * the OSD with OK); Back returns to the row it came from (FullscreenLiveReturnTarget).
 * Channels come from Room after the catalog sync, else from the server.
 */
@Composable
fun TvScreen(
    playlist: Playlist,
    viewModel: LiveViewModel,
    catalogRepository: DomCatalogRepository,
    onBackClick: () -> Unit,
    onNavigateMovies: () -> Unit = {},
    onNavigateSeries: () -> Unit = {},
    onNavigateRadios: () -> Unit = {},
    onNavigateSettings: () -> Unit = {},
    // The shell's parental PIN and exit dialogs, opened from the side menu; the key handlers see them open.
    showPinDialog: MutableState<Boolean> = remember { mutableStateOf(false) },
    showExitDialog: MutableState<Boolean> = remember { mutableStateOf(false) },
) {
    val context = LocalContext.current
    val language = LocalDomLanguageController.current.language
    val scope = rememberCoroutineScope()
    // Recomputed only when the playlist object changes. Most remembered state below is keyed on
    // it, so switching playlist starts from empty lists.
    val playlistStateKey = remember(playlist) { domCacheKey(playlist) }
    // Always holds the newest key. The suspend loaders compare the key they started with against
    // it after each IO step, and drop their result when the playlist changed in the meantime.
    val latestPlaylistStateKey = rememberUpdatedState(playlistStateKey)

    // The live rules are applied once per playlist before the stored navigation is read.
    val stored = remember(playlistStateKey) {
        DomScreenFocusStorage.initializeLiveRulesOnce(context, playlist)
        loadStoredPreferences(context, playlist)
    }
    // The pane that last had focus, saved by rememberLiveFocusArea; with nothing saved, the screen
    // starts on the categories.
    val initialLiveFocusArea = remember(playlistStateKey) {
        DomScreenFocusStorage.load(context, playlist, "live") ?: DomScreenFocusArea.CATEGORY
    }
    // Per-playlist UI state from the view model, seeded with the stored section ("all" when none
    // was saved) and the stored category index; collectAsState recomposes on every update.
    val uiState by remember(playlistStateKey) {
        viewModel.stateFor(
            playlistStateKey,
            LiveScreenUiState(
                activeSection = stored.lastSection ?: "all",
                activeCategoryIndex = stored.lastCategoryIndex
            )
        )
    }.collectAsState()
    val activeSection = uiState.activeSection
    val activeCategoryIndex = uiState.activeCategoryIndex
    val selectedChannelIndex = uiState.selectedChannelIndex
    val searchQuery = uiState.searchQuery
    val isLoading = uiState.isLoading

    // Raw provider categories. Hidden, reordered and parental-blocked ones are only handled in
    // filteredCategories.
    val categories = remember(playlistStateKey) { mutableStateListOf<XtreamCategory>() }
    // Channels per category id. loadLiveCategorySmart fills it one category at a time, and
    // ensureFirstAllChannelsPage fills it all at once when the server list is grouped.
    val channelsByCategoryId = remember(playlistStateKey) { mutableStateMapOf<String, List<XtreamChannel>>() }
    // The "all" list. In provider order from Room it may hold only the pages read so far, and
    // requestNextAllChannelsPageIfNeeded adds to it.
    val allChannelsCache = remember(playlistStateKey) { mutableStateOf<List<XtreamChannel>>(emptyList()) }
    // Favourite stream ids as stored; favoriteChannels holds the channel objects that
    // refreshFavoriteChannels resolves for them.
    val favoriteIds = remember(playlistStateKey) { mutableStateOf(stored.favoriteIds) }
    val favoriteChannels = remember(playlistStateKey) { mutableStateListOf<XtreamChannel>() }
    // Newest first: tvScreenOpenLiveChannel inserts at index 0 and trims the list to
    // RECENT_CHANNELS_LIMIT.
    val recentChannels = remember(playlistStateKey) { mutableStateListOf<XtreamChannel>().apply { addAll(stored.recentChannels) } }
    val playingChannel = remember(playlistStateKey) { mutableStateOf<XtreamChannel?>(null) }
    val searchResults = remember(playlistStateKey) { mutableStateOf<List<XtreamChannel>>(emptyList()) }
    // Starts at the view model's selected row and moves with it through
    // setSelectedChannelIndexState.
    val lastFocusedChannelIndex = remember(playlistStateKey) { mutableStateOf(selectedChannelIndex) }
    // A stored id of 0 or less means none. persistLiveNavigation writes -1 when neither a focused
    // nor a playing stream is known.
    val lastFocusedChannelStreamId = remember(playlistStateKey) { mutableStateOf(stored.lastStreamId.takeIf { it > 0 }) }
    // True when every category source came back empty. This turns the empty channel pane's text
    // into the unavailable message.
    val categoriesLoadFailed = remember(playlistStateKey) { mutableStateOf(false) }
    // Set only in the opening effect's finally block; a true value lets the background refresh
    // start.
    val openedFromRoom = remember(playlistStateKey) { mutableStateOf(false) }

    // The choices the settings made: channel order, live TV format, hidden and ordered categories.
    val liveChannelSortMode = remember(playlistStateKey) { DomLiveChannelSortStorage.load(context, playlist) }
    // Not keyed by playlist: the output format is one setting for every playlist, and the format
    // dialog changes it.
    val liveTvFormat = remember { mutableStateOf(DomLiveTvFormatStorage.load(context)) }
    // Read again whenever DomCategoryVisibilityStorage.revision differs at composition, so a
    // category hidden in the settings disappears here without a playlist switch.
    val hiddenLiveCategoryIds = remember(playlistStateKey, DomCategoryVisibilityStorage.revision) {
        DomCategoryVisibilityStorage.load(context, playlist, DomCategoryVisibilitySection.LIVE)
    }
    val categoryOrderIds = remember(playlistStateKey) {
        DomCategoryOrderStorage.load(context, playlist, DomCategoryOrderSection.LIVE)
    }
    // Locked until the stored state is read, so adult categories never show before it is known.
    val isParentalLocked = remember { mutableStateOf(true) }
    // Rebuilt whenever the lock state or the category list changes, since the derived state reads
    // both. The third argument tells build whether any category is known yet.
    val parentalPolicy = remember(playlistStateKey) {
        derivedStateOf {
            DomParentalClassifier.build(
                isParentalLocked.value,
                categories.toList(),
                categories.isNotEmpty(),
                DomParentalUnclassifiedMode.BLOCK
            )
        }
    }
    // Order and visibility are applied first, then the parental filter. activeCategoryIndex points
    // into this list, so hiding a category shifts the index of every category after it.
    val filteredCategories = remember(playlistStateKey, hiddenLiveCategoryIds, categoryOrderIds) {
        derivedStateOf {
            parentalPolicy.value.filterCategories(
                visibleOrderedCategoryMenu(categories.toList(), hiddenLiveCategoryIds, categoryOrderIds)
            )
        }
    }
    // While the query is not blank, search results replace the section's list and are sorted as
    // "all". An unknown section falls back to the "all" cache. A category not loaded yet gives an
    // empty list until its channels reach channelsByCategoryId, which the derived state reads and
    // so follows. Blocked channels are removed before sorting.
    val displayedChannelsState = remember(playlistStateKey, activeSection, activeCategoryIndex, searchQuery, liveChannelSortMode, language) {
        derivedStateOf {
            val searching = searchQuery.isNotBlank()
            val baseChannels = if (searching) {
                searchResults.value
            } else when (activeSection) {
                "favorites" -> favoriteChannels.toList()
                "recent" -> recentChannels.toList()
                "playing" -> listOfNotNull(playingChannel.value)
                "category" -> filteredCategories.value.getOrNull(activeCategoryIndex)
                    ?.let { channelsByCategoryId[it.category_id] }
                    .orEmpty()
                else -> allChannelsCache.value
            }
            sortLiveChannelsForSection(
                parentalPolicy.value.filterChannels(baseChannels),
                if (searching) "all" else activeSection,
                liveChannelSortMode,
                language.locale
            )
        }
    }
    // The value for this composition. Lambdas that run later read displayedChannelsState.value
    // instead, so they see channels loaded since.
    val displayedChannels = displayedChannelsState.value
    // Maps each stream id to its position in the "all" list, for the channel numbers shown in
    // provider order. Each id has one position because every write to the cache is distinct by
    // stream_id.
    val allChannelPositionByStreamId = remember(allChannelsCache.value) {
        allChannelsCache.value.withIndex().associate { it.value.stream_id to it.index }
    }

    val lazyListState = rememberLazyListState()
    // Opens with three rows above the selected one: a selected index of 10 puts row 7 at the top,
    // and an index below 3 starts at the top.
    val channelsListState = rememberLazyListState((selectedChannelIndex - 3).coerceAtLeast(0))
    // Scroll state of the full-screen channel list, positioned each time that list opens.
    val overlayListState = rememberLazyListState()
    val sidebarLiveFocusRequester = remember { FocusRequester() }
    val searchBoxFocusRequester = remember { FocusRequester() }
    val searchFieldFocusRequester = remember { FocusRequester() }
    // Attached to one category row at a time, the row isCategoryFocusTarget picks from the focus
    // target or the active section.
    val activeCategoryFocusRequester = remember { FocusRequester() }
    val activeChannelFocusRequester = remember { FocusRequester() }
    val playerActionFocusRequester = remember { FocusRequester() }
    val favoriteButtonFocusRequester = remember { FocusRequester() }
    val guideButtonFocusRequester = remember { FocusRequester() }
    val fullscreenFocusRequester = remember { FocusRequester() }
    val overlayFocusRequester = remember { FocusRequester() }
    val settingsOverlayFocusRequester = remember { FocusRequester() }

    // Each launchFocusMove bumps this value, and a pending move gives up once the value is no
    // longer the one it set.
    val focusMoveVersion = remember { mutableStateOf(0) }
    // The row that should carry activeCategoryFocusRequester; null falls back to the active
    // section and index.
    val categoryFocusTargetSection = remember { mutableStateOf<String?>(null) }
    val categoryFocusTargetIndex = remember { mutableStateOf<Int?>(null) }
    // True until the first focus for this playlist has been placed. requestCategoryFocusStable
    // clears it, and so does the content branch of the first-focus effect.
    val initialLiveFocusHandoffPending = remember(playlistStateKey) { mutableStateOf(true) }
    // A request for channel focus that waits until the list has rows; the effect that acts on it
    // clears it.
    val requestChannelFocus = remember { mutableStateOf(false) }
    // Set when Back folds the side menu, so that focus returns to the categories.
    val requestCategoryReturnFocus = remember { mutableStateOf(false) }
    // While true, the search text field is enabled and takes focus; Back or the keyboard action
    // turns it off.
    val isSearchEditing = remember { mutableStateOf(false) }
    val menuExpanded = remember { mutableStateOf(false) }
    val showEpgDialog = remember { mutableStateOf(false) }
    val showFormatDialog = remember { mutableStateOf(false) }
    val showSettingsOverlay = remember { mutableStateOf(false) }
    val showQualityDialog = remember { mutableStateOf(false) }
    val showAudioDialog = remember { mutableStateOf(false) }
    val showSubtitleDialog = remember { mutableStateOf(false) }
    val showSpeedDialog = remember { mutableStateOf(false) }
    val showTimerDialog = remember { mutableStateOf(false) }
    val showInfoDialog = remember { mutableStateOf(false) }
    val showOverlayList = remember { mutableStateOf(false) }
    val isFullscreen = remember { mutableStateOf(false) }
    val isOsdVisible = remember { mutableStateOf(false) }
    // Incremented to restart the OSD hide countdown while the OSD is already visible.
    val osdTimerKey = remember { mutableStateOf(0) }
    val fullscreenReturnFocusPending = remember { mutableStateOf(false) }
    // Each increment after leaving the full screen runs the return-focus effect. The pending flag
    // stops the effect's first run, and any run not caused by a real exit, from moving focus.
    val fullscreenReturnFocusRequest: MutableIntState = remember { mutableIntStateOf(0) }
    // Where focus returns on leaving the full screen; a click on the preview sets EMBEDDED_VIDEO.
    val fullscreenReturnTarget = remember { mutableStateOf(FullscreenLiveReturnTarget.CHANNEL) }
    // The preview button pressed last; null until one is pressed.
    val embeddedReturnTarget = remember { mutableStateOf<EmbeddedLivePlayerReturnTarget?>(null) }
    val playingEpg = remember { mutableStateOf<List<XtreamEpgListing>>(emptyList()) }
    // Sleep timer in minutes, where 0 means off; the settings overlay writes it.
    val sleepTimerMinutes = remember { mutableStateOf(0) }

    // One player for the preview and the full screen, so switching between them keeps the stream.
    val sharedPlayer = remember { ExoPlayer.Builder(context).build() }
    // Keyed on the single player, so the returned result's dispose runs only when TvScreen leaves
    // composition.
    DisposableEffect(sharedPlayer) { SharedPlayerDisposeResult(sharedPlayer) }
    PauseVideoPlaybackWhenBackgrounded(sharedPlayer, trickPlayActive = false, onStopTrickPlay = {}, onSaveProgress = {})
    // Its result is ignored; tvScreenOpenLiveChannel launches the external player's intent through
    // it.
    val externalLiveLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { }

    // One Back path for the system Back button and the full-screen key handler, so both go through
    // the same steps.
    val backNavigation: () -> Unit = {
        handleBackNavigation(
            isLoading = isLoading,
            onBackClick = onBackClick,
            isSearchEditing = isSearchEditing,
            showExitDialog = showExitDialog,
            showEpgDialog = showEpgDialog,
            showFormatDialog = showFormatDialog,
            showSettingsOverlay = showSettingsOverlay,
            showQualityDialog = showQualityDialog,
            showAudioDialog = showAudioDialog,
            showSubtitleDialog = showSubtitleDialog,
            showSpeedDialog = showSpeedDialog,
            showTimerDialog = showTimerDialog,
            showInfoDialog = showInfoDialog,
            showPinDialog = showPinDialog,
            showOverlayList = showOverlayList,
            isFullscreen = isFullscreen,
            isOsdVisible = isOsdVisible,
            fullscreenReturnFocusPending = fullscreenReturnFocusPending,
            fullscreenReturnFocusRequest = fullscreenReturnFocusRequest,
            menuExpanded = menuExpanded,
            requestCategoryReturnFocus = requestCategoryReturnFocus
        )
    }
    // Always enabled, so system Back never leaves the screen without following
    // handleBackNavigation's order.
    BackHandler(onBack = backNavigation)

    // Recreated on each composition, so it passes the current section and category index, which
    // tvScreenOpenLiveChannel saves with the channel.
    val openLiveChannel: (XtreamChannel) -> Unit = { channel ->
        tvScreenOpenLiveChannel(
            context = context,
            sharedPlayer = sharedPlayer,
            parentalPolicy = parentalPolicy,
            playingChannel = playingChannel,
            externalLiveLauncher = externalLiveLauncher,
            playlist = playlist,
            recentChannels = recentChannels,
            activeSection = activeSection,
            activeCategoryIndex = activeCategoryIndex,
            scope = scope,
            isFullscreen = isFullscreen,
            showOverlayList = showOverlayList,
            showSettingsOverlay = showSettingsOverlay,
            isOsdVisible = isOsdVisible,
            language = language,
            channel = channel
        )
    }
    // Reads displayedChannelsState.value at call time rather than the composed list, so a request
    // made right after a load sees the new channels.
    val focusChannels: () -> Unit = {
        requestSmartChannelFocusFromCategory(
            displayedChannels = displayedChannelsState.value,
            scope = scope,
            playingChannel = playingChannel,
            lastFocusedChannelIndex = lastFocusedChannelIndex,
            viewModel = viewModel,
            playlistStateKey = playlistStateKey,
            focusMoveVersion = focusMoveVersion,
            channelsListState = channelsListState,
            activeChannelFocusRequester = activeChannelFocusRequester
        )
    }
    // Reads displayedChannelsState.value at call time as well; every category focus, whether from
    // the side menu, Back or the first focus, goes through here.
    val focusCategories: () -> Unit = {
        requestCategoryFocusStable(
            scope = scope,
            focusMoveVersion = focusMoveVersion,
            lazyListState = lazyListState,
            initialLiveFocusArea = initialLiveFocusArea,
            displayedChannels = displayedChannelsState.value,
            categoryFocusTargetSection = categoryFocusTargetSection,
            filteredCategories = filteredCategories,
            categoryFocusTargetIndex = categoryFocusTargetIndex,
            initialLiveFocusHandoffPending = initialLiveFocusHandoffPending,
            requestChannelFocus = requestChannelFocus,
            activeCategoryFocusRequester = activeCategoryFocusRequester
        )
    }

    // Read again as the PIN dialog opens and closes, so a lock changed there shows at once.
    LaunchedEffect(showPinDialog.value) {
        // Runs on the first composition and again whenever the PIN dialog opens or closes; a
        // failed read keeps the screen locked.
        isParentalLocked.value = withContext(Dispatchers.IO) {
            runCatching { PlaylistStorage.loadParentalLockState(context) }.getOrDefault(true)
        }
    }

    // Opening: the categories and the first "all" page from Room, else from the server, then the
    // remembered category and the favourites.
    LaunchedEffect(playlistStateKey) {
        val key = playlistStateKey
        // Stays false unless the categories came from Room. It is copied into openedFromRoom in
        // finally, which decides the background refresh.
        var loadedFromRoom = false
        // Loading is switched off in finally, so an exception, or a cancellation when the playlist
        // changes, never leaves the screen on the loading text.
        viewModel.setLoading(key, true)
        try {
            val roomCategories = withContext(Dispatchers.IO) { catalogRepository.getCategories(key, "live") }
                .map { it.toXtreamCategory() }
            if (roomCategories.isNotEmpty()) {
                // Counts are read only when Room holds this section, and an empty result keeps the
                // counts already held.
                val roomCounts = withContext(Dispatchers.IO) { catalogRepository.getCategoryCounts(key, "live") }
                if (roomCounts.isNotEmpty()) viewModel.setChannelCounts(key, roomCounts)
            }
            // A playlist not in Room yet opens from what this process last read from its server.
            val cached = if (roomCategories.isEmpty()) TvCache.snapshot(key, playlist.server) else null
            // Tries Room first, then this process's snapshot for the same server, then the server.
            // Each ifEmpty runs only when the source before it is empty, so a playlist never
            // synced but already opened in this process opens without a network call.
            val liveCategories = roomCategories
                .ifEmpty { cached?.categories.orEmpty() }
                .ifEmpty { withContext(Dispatchers.IO) { loadLiveCategories(playlist) } }
            // The playlist changed during the loads, so nothing is written for the old key;
            // finally still clears its loading flag.
            if (key != latestPlaylistStateKey.value) return@LaunchedEffect
            categories.clear()
            categories.addAll(liveCategories)
            categoriesLoadFailed.value = liveCategories.isEmpty()
            val cachedChannels = cached?.allChannels
            // A full snapshot list fills the "all" cache only when the cache is empty, and its
            // per-category lists fill only ids not loaded yet. ensureFirstAllChannelsPage then
            // finds the cache filled and only resolves the favourites.
            if (cachedChannels != null && allChannelsCache.value.isEmpty()) {
                allChannelsCache.value = cachedChannels
                viewModel.markAllChannelsFullyLoaded(key, cachedChannels.size, cachedChannels.size)
                viewModel.setChannelCounts(key, ChannelsByCategoryIncrementalGrouping(cachedChannels).eachCount())
                cached.channelsByCategory.forEach { (categoryId, channels) -> channelsByCategoryId.putIfAbsent(categoryId, channels) }
            }
            // The arguments read viewModel.stateFor(key).value rather than uiState, because
            // uiState here is the value captured when this coroutine started.
            ensureFirstAllChannelsPage(
                allChannelsCacheState = allChannelsCache,
                viewModel = viewModel,
                catalogRepository = catalogRepository,
                liveChannelSortMode = liveChannelSortMode,
                allChannelsPageSize = ALL_CHANNELS_PAGE_SIZE,
                latestPlaylistStateKeyState = latestPlaylistStateKey,
                allChannelsFullyLoaded = viewModel.stateFor(key).value.allChannelsFullyLoaded,
                categories = categories,
                channelsByCategoryId = channelsByCategoryId,
                activeSection = viewModel.stateFor(key).value.activeSection,
                activeCategoryIndex = viewModel.stateFor(key).value.activeCategoryIndex,
                filteredCategoriesState = filteredCategories,
                scope = scope,
                playlistStateKey = key,
                favoriteChannels = favoriteChannels,
                favoriteIdsState = favoriteIds,
                recentChannels = recentChannels,
                playingChannelState = playingChannel,
                playlist = playlist
            )
            loadedFromRoom = roomCategories.isNotEmpty()
            // Only a catalog that did not come from Room is cached. allChannels is stored only
            // when the list is fully loaded, so a partial page never becomes a snapshot's whole
            // list.
            if (roomCategories.isEmpty() && categories.isNotEmpty()) {
                TvCache.updateFromRoomOrNetwork(
                    playlistKey = key,
                    baseUrl = playlist.server,
                    categories = categories.toList(),
                    allChannels = allChannelsCache.value.takeIf { viewModel.stateFor(key).value.allChannelsFullyLoaded },
                    channelsByCategory = channelsByCategoryId.toMap()
                )
            }
            val openedState = viewModel.stateFor(key).value
            // Loads the saved category's channels now when that category is open and its list is
            // missing. onLoadStarted does nothing because the loading flag is already on.
            val rememberedCategory = filteredCategories.value.getOrNull(openedState.activeCategoryIndex)
            if (openedState.activeSection == "category" && rememberedCategory != null &&
                channelsByCategoryId[rememberedCategory.category_id] == null
            ) {
                loadLiveCategorySmart(
                    channelsByCategoryId = channelsByCategoryId,
                    latestPlaylistStateKey = latestPlaylistStateKey,
                    catalogRepository = catalogRepository,
                    allChannelsFullyLoaded = viewModel.stateFor(key).value.allChannelsFullyLoaded,
                    categories = categories,
                    viewModel = viewModel,
                    activeSection = openedState.activeSection,
                    activeCategoryIndex = openedState.activeCategoryIndex,
                    allChannelsCache = allChannelsCache,
                    filteredCategories = filteredCategories,
                    scope = scope,
                    playlistStateKey = key,
                    favoriteChannels = favoriteChannels,
                    favoriteIds = favoriteIds,
                    recentChannels = recentChannels,
                    playingChannel = playingChannel,
                    playlist = playlist,
                    categoryId = rememberedCategory.category_id,
                    onLoadStarted = {}
                )
            }
        } finally {
            viewModel.setLoading(key, false)
            openedFromRoom.value = loadedFromRoom
        }
    }

    // Opened from Room, the lists are then refreshed from the server without a loading screen, at
    // most once every 15 minutes per playlist (LiveViewModel.tryStartBackgroundRefresh).
    LaunchedEffect(playlistStateKey, openedFromRoom.value) {
        // Nothing happens unless the lists came from Room and the view model grants a refresh;
        // once one is granted, finishBackgroundRefresh always runs in finally.
        if (!openedFromRoom.value || !viewModel.tryStartBackgroundRefresh(playlistStateKey)) return@LaunchedEffect
        // A mutable holder that starts false and is handed to refreshLiveCatalog. Whatever it
        // holds when the block ends, exceptions included, is reported as the refresh result.
        val refreshSucceeded = Ref.BooleanRef()
        try {
            // Read fresh from the view model, since this effect may start well after the
            // composition that keyed it.
            val state = viewModel.stateFor(playlistStateKey).value
            refreshLiveCatalog(
                activeSection = state.activeSection,
                activeCategoryIndex = state.activeCategoryIndex,
                displayedChannels = displayedChannelsState.value,
                selectedChannelIndex = state.selectedChannelIndex,
                currentPlaylist = playlist,
                refreshPlaylistKey = playlistStateKey,
                hiddenLiveCategoryIds = hiddenLiveCategoryIds,
                categoryOrderIds = categoryOrderIds,
                categories = categories,
                channelsByCategoryId = channelsByCategoryId,
                liveChannelSortMode = liveChannelSortMode,
                allChannelsPageSize = ALL_CHANNELS_PAGE_SIZE,
                viewModel = viewModel,
                favoriteChannels = favoriteChannels,
                recentChannels = recentChannels,
                language = language,
                refreshSucceeded = refreshSucceeded,
                filteredCategories = filteredCategories,
                playingChannel = playingChannel,
                latestPlaylistStateKey = latestPlaylistStateKey,
                catalogRepository = catalogRepository,
                isParentalLocked = isParentalLocked,
                playlistStateKey = playlistStateKey,
                categoryFocusTargetIndex = categoryFocusTargetIndex,
                searchQuery = state.searchQuery,
                allChannelsCache = allChannelsCache,
                favoriteIds = favoriteIds,
                lastFocusedChannelIndex = lastFocusedChannelIndex
            )
        } finally {
            viewModel.finishBackgroundRefresh(playlistStateKey, refreshSucceeded.element)
        }
    }

    // The category row holding activeCategoryFocusRequester follows the active section.
    LaunchedEffect(activeSection, activeCategoryIndex) {
        // Keeps the category focus target on the active row after every section or category
        // change, whoever made it.
        categoryFocusTargetSection.value = activeSection
        categoryFocusTargetIndex.value = activeCategoryIndex
    }

    // First focus once the lists are there: the pane the user left the screen in.
    LaunchedEffect(initialLiveFocusHandoffPending.value, isLoading, filteredCategories.value.size) {
        if (!initialLiveFocusHandoffPending.value || isLoading) return@LaunchedEffect
        // A saved CONTENT focus is used only when there are channels to focus; an empty section
        // sends focus to the categories instead.
        if (initialLiveFocusArea == DomScreenFocusArea.CONTENT && displayedChannelsState.value.isNotEmpty()) {
            initialLiveFocusHandoffPending.value = false
            requestChannelFocus.value = true
        } else {
            focusCategories()
        }
    }
    // Waits for both the flag and a non-empty list, and clears the flag first so each request is
    // acted on once.
    LaunchedEffect(requestChannelFocus.value, displayedChannels.isNotEmpty()) {
        if (requestChannelFocus.value && displayedChannels.isNotEmpty()) {
            requestChannelFocus.value = false
            focusChannels()
        }
    }
    LaunchedEffect(requestCategoryReturnFocus.value) {
        if (requestCategoryReturnFocus.value) {
            requestCategoryReturnFocus.value = false
            focusCategories()
        }
    }

    // Search: Room's catalog first, else the channels already loaded.
    LaunchedEffect(playlistStateKey, searchQuery) {
        // A blank query clears the results at once, with no debounce.
        val query = searchQuery.trim()
        if (query.isEmpty()) {
            searchResults.value = emptyList()
            return@LaunchedEffect
        }
        // Each keystroke changes searchQuery and cancels this coroutine during the wait, so only a
        // query left unchanged for 250 ms reaches Room.
        delay(250)
        val fromRoom = withContext(Dispatchers.IO) {
            catalogRepository.searchItemsBySection(playlistStateKey, "live", query, SEARCH_RESULTS_LIMIT)
        }.map { it.toXtreamChannel() }
        // With no Room hit, the loaded channels are searched by name, ignoring case, so "news"
        // matches "CNN News HD". Nothing is filtered here; the parental filter applies when the
        // results are displayed.
        searchResults.value = fromRoom.ifEmpty {
            (allChannelsCache.value + channelsByCategoryId.values.flatten())
                .distinctBy { it.stream_id }
                .filter { it.name.contains(query, ignoreCase = true) }
        }.distinctBy { it.stream_id }
    }

    // The short EPG of the playing channel (the current programme, and the TV guide dialog).
    LaunchedEffect(playingChannel.value?.stream_id) {
        // Cleared before the load, so a previous channel's programmes never show under the new
        // one. It is keyed by stream id, so reopening the same channel loads nothing.
        playingEpg.value = emptyList()
        val channel = playingChannel.value ?: return@LaunchedEffect
        playingEpg.value = withContext(Dispatchers.IO) { loadShortEpg(playlist, channel.stream_id) }
    }

    // Entering the full screen closes the overlay list, shows the OSD and restarts its countdown,
    // then focuses the key-handling box.
    LaunchedEffect(isFullscreen.value) {
        if (isFullscreen.value) {
            showOverlayList.value = false
            isOsdVisible.value = true
            osdTimerKey.value += 1
            requestFocusWhenAttached(fullscreenFocusRequester)
        }
    }
    // Any change of osdTimerKey cancels the running delay and starts five seconds again; hiding
    // the OSD cancels the delay.
    LaunchedEffect(isOsdVisible.value, osdTimerKey.value) {
        if (isOsdVisible.value) {
            delay(OSD_VISIBLE_MS)
            isOsdVisible.value = false
        }
    }
    // Ignored outside the full screen, which also covers the first run. Opening the list scrolls
    // to the selected row, clamped to the list: index 50 with 20 channels gives 19, and an empty
    // list gives 0.
    LaunchedEffect(showOverlayList.value) {
        if (!isFullscreen.value) return@LaunchedEffect
        if (showOverlayList.value) {
            overlayListState.scrollToItem(selectedChannelIndex.coerceIn(0, (displayedChannels.size - 1).coerceAtLeast(0)))
            requestFocusWhenAttached(overlayFocusRequester)
        } else {
            requestFocusWhenAttached(fullscreenFocusRequester)
        }
    }
    // Leaving the full screen gives focus back to where it was opened from.
    LaunchedEffect(fullscreenReturnFocusRequest.intValue) {
        // The counter starts at 0 and the first run finds no pending exit, so only a real exit
        // moves focus.
        if (!fullscreenReturnFocusPending.value) return@LaunchedEffect
        fullscreenReturnFocusPending.value = false
        // One frame passes so the embedded layout is composed again before focus is requested.
        withFrameNanos { }
        when (fullscreenReturnTarget.value) {
            FullscreenLiveReturnTarget.CHANNEL -> focusChannels()
            FullscreenLiveReturnTarget.EMBEDDED_VIDEO -> requestFocusWhenAttached(playerActionFocusRequester)
        }
    }
    // Closing the TV guide gives focus back to the control that opened it.
    LaunchedEffect(showEpgDialog.value) {
        // Only closing acts. A close in the full screen returns focus to its box; after the
        // FAVORITE button, or when no button was used, nothing is requested.
        if (showEpgDialog.value) return@LaunchedEffect
        when {
            isFullscreen.value -> requestFocusWhenAttached(fullscreenFocusRequester)
            embeddedReturnTarget.value == EmbeddedLivePlayerReturnTarget.TV_GUIDE -> requestFocusWhenAttached(guideButtonFocusRequester)
            else -> Unit
        }
    }
    // The sleep timer pauses the player when it runs out; choosing another duration restarts it.
    LaunchedEffect(sleepTimerMinutes.value) {
        if (sleepTimerMinutes.value <= 0) return@LaunchedEffect
        // Converts minutes to milliseconds as a Long: 90 gives 5_400_000. Any new value, 0
        // included, cancels this delay. After pausing, the value goes back to 0, so the dialog
        // shows the timer as off.
        delay(sleepTimerMinutes.value * 60_000L)
        sharedPlayer.pause()
        sleepTimerMinutes.value = 0
    }
    LaunchedEffect(showSettingsOverlay.value) {
        // Closing the settings panel in the full screen gives focus back to the box that handles
        // zapping and the other keys.
        if (!showSettingsOverlay.value && isFullscreen.value) requestFocusWhenAttached(fullscreenFocusRequester)
    }
    LaunchedEffect(isSearchEditing.value) {
        // The text field inside the search box takes focus once editing starts.
        if (isSearchEditing.value) requestFocusWhenAttached(searchFieldFocusRequester)
    }

    // Empty when nothing plays; the preview then shows a placeholder icon and the full screen
    // stays black.
    val streamUrl = playingChannel.value?.let { liveChannelStreamUrl(playlist, it) }.orEmpty()
    // Null when there is no EPG; the screen then shows NO_PROGRAM_INFO.
    val currentProgramme = currentEpgListing(playingEpg.value)?.getDecodedTitle()

    Box(Modifier.fillMaxSize().background(LiveScreenBackground)) {
        // The two trees are exclusive, so VideoPlayer is composed with sharedPlayer in only one
        // place at a time.
        if (!isFullscreen.value) {
            Row(Modifier.fillMaxSize().padding(horizontal = 10.dp, vertical = 12.dp)) {
                // Section side menu: live, home, the other sections, the lock, settings and Quit.
                Column(
                    Modifier
                        .width(if (menuExpanded.value) 150.dp else 48.dp)
                        .fillMaxHeight()
                        .onFocusChanged { menuExpanded.value = it.hasFocus },
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // The only side entry with a requester; both click and Right return to the
                    // categories. The column widens while any entry has focus.
                    LiveSideMenuEntry(
                        focusRequester = sidebarLiveFocusRequester,
                        onClick = focusCategories,
                        onRight = focusCategories
                    ) { IPTVMenuIcon(iconVector = cyberLiveOutline, text = domText(language, DomTextKey.LIVE_MENU), selected = true, menuExpanded = menuExpanded.value) }
                    // Home uses the same callback as leaving the screen.
                    LiveSideMenuEntry(
                        focusRequester = null,
                        onClick = onBackClick,
                        onRight = focusCategories
                    ) { IPTVMenuIcon(iconRes = R.drawable.ic_accueil, text = domText(language, DomTextKey.HOME_MENU), selected = false, menuExpanded = menuExpanded.value) }
                    listOf(
                        Triple(cyberFilmsOutline, DomTextKey.MOVIES_MENU, onNavigateMovies),
                        Triple(cyberSeriesOutline, DomTextKey.SERIES_MENU, onNavigateSeries),
                        Triple(cyberRadioOutline, DomTextKey.RADIOS_MENU, onNavigateRadios)
                    ).forEach { (icon, label, onClick) ->
                        LiveSideMenuEntry(focusRequester = null, onClick = onClick, onRight = focusCategories) {
                            IPTVMenuIcon(iconVector = icon, text = domText(language, label), selected = false, menuExpanded = menuExpanded.value)
                        }
                    }
                    // Opens the shell's PIN dialog. The label follows the lock state, which is
                    // read again when the dialog closes.
                    LiveSideMenuEntry(focusRequester = null, onClick = { showPinDialog.value = true }, onRight = focusCategories) {
                        val lockLabel = if (isParentalLocked.value) DomTextKey.UNLOCK_ACTION else DomTextKey.LOCK_ACTION
                        IPTVMenuIcon(iconRes = R.drawable.ic_verrouiller, text = domText(language, lockLabel), selected = false, menuExpanded = menuExpanded.value)
                    }
                    LiveSideMenuEntry(focusRequester = null, onClick = onNavigateSettings, onRight = focusCategories) {
                        IPTVMenuIcon(iconVector = cyberSettingsOutline, text = domText(language, DomTextKey.SETTINGS_MENU), selected = false, menuExpanded = menuExpanded.value)
                    }
                    LiveSideMenuEntry(focusRequester = null, onClick = { showExitDialog.value = true }, onRight = focusCategories) {
                        IPTVMenuIcon(iconRes = R.drawable.ic_quitter, text = domText(language, DomTextKey.QUIT_MENU), selected = false, menuExpanded = menuExpanded.value)
                    }
                }
                Spacer(Modifier.width(8.dp))

                // The search field, then the categories.
                LazyColumn(state = lazyListState, modifier = Modifier.width(200.dp).fillMaxHeight()) {
                    // requestCategoryFocusStable scrolls by this item order: search at 0, "all" at
                    // 1, favourites at 2, recent at 3 and the categories from 4. Any change to the
                    // order must be matched there.
                    item(key = "search") {
                        val searchKeyHandler = TvScreenKeyHandler(
                            this, displayedChannels, isSearchEditing, sidebarLiveFocusRequester, scope, playingChannel,
                            lastFocusedChannelIndex, viewModel, playlistStateKey, focusMoveVersion, channelsListState,
                            activeChannelFocusRequester, lazyListState, initialLiveFocusArea, categoryFocusTargetSection,
                            filteredCategories, categoryFocusTargetIndex, initialLiveFocusHandoffPending, requestChannelFocus,
                            activeCategoryFocusRequester, isLoading, onBackClick, showExitDialog, showEpgDialog, showFormatDialog,
                            showSettingsOverlay, showQualityDialog, showAudioDialog, showSubtitleDialog, showSpeedDialog,
                            showTimerDialog, showInfoDialog, showPinDialog, showOverlayList, isFullscreen, isOsdVisible,
                            fullscreenReturnFocusPending, fullscreenReturnFocusRequest, menuExpanded, requestCategoryReturnFocus
                        )
                        // Leaving edit mode refocuses the outer box once it is attached, so D-pad
                        // navigation goes on from the search box.
                        LiveSearchField(
                            query = searchQuery,
                            editing = isSearchEditing.value,
                            placeholder = domText(language, DomTextKey.SEARCH_CONTENT),
                            boxFocusRequester = searchBoxFocusRequester,
                            fieldFocusRequester = searchFieldFocusRequester,
                            onKey = searchKeyHandler,
                            onQueryChange = { viewModel.updateSearchQuery(playlistStateKey, it) },
                            onDone = {
                                isSearchEditing.value = false
                                scope.launch { requestFocusWhenAttached(searchBoxFocusRequester) }
                            }
                        )
                    }
                    item(key = "all") {
                        // Shows the section total when the view model knows it, else the number
                        // loaded: 480 channels loaded of a total of 5200 reads 5200.
                        LiveCategoryRow(
                            title = domText(language, DomTextKey.ALL_LABEL),
                            count = (uiState.liveSectionTotal.takeIf { it > 0 } ?: allChannelsCache.value.size).toString(),
                            selected = activeSection == "all" && searchQuery.isBlank(),
                            focusRequester = activeCategoryFocusRequester.takeIf { isCategoryFocusTarget("all", 0, categoryFocusTargetSection, categoryFocusTargetIndex, activeSection, activeCategoryIndex) },
                            onFocused = { rememberLiveFocusArea(playlist, context, DomScreenFocusArea.CATEGORY) },
                            onKey = TvScreenChannelKeyHandler(
                                scope, displayedChannels, playingChannel, lastFocusedChannelIndex, viewModel, playlistStateKey,
                                focusMoveVersion, channelsListState, activeChannelFocusRequester, searchQuery, playlist, context,
                                lastFocusedChannelStreamId, allChannelsCache, catalogRepository, liveChannelSortMode,
                                ALL_CHANNELS_PAGE_SIZE, latestPlaylistStateKey, uiState.allChannelsFullyLoaded, categories,
                                channelsByCategoryId, activeSection, activeCategoryIndex, filteredCategories, favoriteChannels,
                                favoriteIds, recentChannels
                            )
                        )
                    }
                    // Shows the resolved count, which is lower than the number of stored ids while
                    // some ids are not found yet.
                    item(key = "favorites") {
                        LiveCategoryRow(
                            title = domText(language, DomTextKey.FAVORITES_LABEL),
                            count = favoriteChannels.size.toString(),
                            selected = activeSection == "favorites" && searchQuery.isBlank(),
                            focusRequester = activeCategoryFocusRequester.takeIf { isCategoryFocusTarget("favorites", 0, categoryFocusTargetSection, categoryFocusTargetIndex, activeSection, activeCategoryIndex) },
                            onFocused = { rememberLiveFocusArea(playlist, context, DomScreenFocusArea.CATEGORY) },
                            onKey = TvScreenFavoritesKeyHandler(
                                scope, displayedChannels, playingChannel, lastFocusedChannelIndex, viewModel, playlistStateKey,
                                focusMoveVersion, channelsListState, activeChannelFocusRequester, searchQuery, playlist, context,
                                lastFocusedChannelStreamId, favoriteChannels, favoriteIds, latestPlaylistStateKey, catalogRepository,
                                channelsByCategoryId, recentChannels, allChannelsCache
                            )
                        )
                    }
                    // Highlighted only while no search runs, like the rows above, since a search
                    // replaces the section's list.
                    item(key = "recent") {
                        LiveCategoryRow(
                            title = domText(language, DomTextKey.RECENTLY_WATCHED),
                            count = recentChannels.size.toString(),
                            selected = activeSection == "recent" && searchQuery.isBlank(),
                            focusRequester = activeCategoryFocusRequester.takeIf { isCategoryFocusTarget("recent", 0, categoryFocusTargetSection, categoryFocusTargetIndex, activeSection, activeCategoryIndex) },
                            onFocused = { rememberLiveFocusArea(playlist, context, DomScreenFocusArea.CATEGORY) },
                            onKey = ChannelKeyHandler(
                                scope, displayedChannels, playingChannel, lastFocusedChannelIndex, viewModel, playlistStateKey,
                                focusMoveVersion, channelsListState, activeChannelFocusRequester, searchQuery, playlist, context,
                                lastFocusedChannelStreamId
                            )
                        )
                    }
                    // Keyed by category id, so a row keeps its identity when the categories are
                    // reordered. The index passed on is the position in filteredCategories, the
                    // same index activeCategoryIndex holds. The count uses the view model's count,
                    // then the loaded list size, else nothing.
                    itemsIndexed(filteredCategories.value, key = { _, category -> "category:" + category.category_id }) { index, category ->
                        LiveCategoryRow(
                            title = category.category_name,
                            count = (uiState.channelCounts[category.category_id] ?: channelsByCategoryId[category.category_id]?.size)
                                ?.toString().orEmpty(),
                            selected = activeSection == "category" && activeCategoryIndex == index && searchQuery.isBlank(),
                            focusRequester = activeCategoryFocusRequester.takeIf { isCategoryFocusTarget("category", index, categoryFocusTargetSection, categoryFocusTargetIndex, activeSection, activeCategoryIndex) },
                            onFocused = { rememberLiveFocusArea(playlist, context, DomScreenFocusArea.CATEGORY) },
                            onKey = TvChannelKeyHandler(
                                index, scope, displayedChannels, playingChannel, lastFocusedChannelIndex, viewModel,
                                playlistStateKey, focusMoveVersion, channelsListState, activeChannelFocusRequester, searchQuery,
                                playlist, context, lastFocusedChannelStreamId, category, channelsByCategoryId,
                                latestPlaylistStateKey, catalogRepository, uiState.allChannelsFullyLoaded, categories,
                                activeSection, activeCategoryIndex, allChannelsCache, filteredCategories, favoriteChannels,
                                favoriteIds, recentChannels
                            )
                        )
                    }
                }
                Spacer(Modifier.width(8.dp))

                // The channels of the active section.
                Box(Modifier.weight(1f).fillMaxHeight()) {
                    // Loading is checked before failure. An empty section that loaded fine, such
                    // as empty favourites, shows no text.
                    if (displayedChannels.isEmpty()) {
                        Text(
                            text = when {
                                isLoading -> domText(language, DomTextKey.PREPARING_CHANNELS)
                                categoriesLoadFailed.value -> domText(language, DomTextKey.LIVE_CATEGORIES_UNAVAILABLE)
                                else -> ""
                            },
                            modifier = Modifier.align(Alignment.Center).padding(16.dp),
                            color = white.copy(alpha = 0.7f),
                            fontSize = 13.sp,
                            textAlign = TextAlign.Center
                        )
                    }
                    // Keyed by stream_id, which every source keeps unique. The loaders and the
                    // search apply distinctBy, new pages skip known ids, and a recent channel is
                    // removed before it is added again.
                    LazyColumn(state = channelsListState, modifier = Modifier.fillMaxSize()) {
                        // TvScreenChannelItem returns a row builder, which is called at once with
                        // this item scope and the index.
                        itemsIndexed(displayedChannels, key = { _, channel -> channel.stream_id }) { index, _ ->
                            TvScreenChannelItem(
                                items = displayedChannels,
                                liveChannelSortMode = liveChannelSortMode,
                                allChannelPositionByStreamId = allChannelPositionByStreamId,
                                selectedChannelIndex = selectedChannelIndex,
                                activeChannelFocusRequester = activeChannelFocusRequester,
                                playingChannel = playingChannel,
                                playlist = playlist,
                                context = context,
                                lastFocusedChannelStreamId = lastFocusedChannelStreamId,
                                lastFocusedChannelIndex = lastFocusedChannelIndex,
                                viewModel = viewModel,
                                playlistStateKey = playlistStateKey,
                                activeSection = activeSection,
                                activeCategoryIndex = activeCategoryIndex,
                                searchQuery = searchQuery,
                                latestPlaylistStateKey = latestPlaylistStateKey,
                                scope = scope,
                                catalogRepository = catalogRepository,
                                filteredCategories = filteredCategories,
                                lazyListState = lazyListState,
                                initialLiveFocusHandoffPending = initialLiveFocusHandoffPending,
                                initialLiveFocusArea = initialLiveFocusArea,
                                displayedChannels = displayedChannels,
                                parentalPolicy = parentalPolicy,
                                language = language,
                                externalLiveLauncher = externalLiveLauncher,
                                sharedPlayer = sharedPlayer,
                                activeCategoryFocusRequester = activeCategoryFocusRequester,
                                playerActionFocusRequester = playerActionFocusRequester,
                                allChannelsPrefetchThreshold = ALL_CHANNELS_PREFETCH_THRESHOLD,
                                allChannelsCache = allChannelsCache,
                                categories = categories,
                                channelsByCategoryId = channelsByCategoryId,
                                allChannelsPageSize = ALL_CHANNELS_PAGE_SIZE,
                                focusMoveVersion = focusMoveVersion,
                                categoryFocusTargetSection = categoryFocusTargetSection,
                                categoryFocusTargetIndex = categoryFocusTargetIndex,
                                requestChannelFocus = requestChannelFocus,
                                favoriteIds = favoriteIds,
                                favoriteChannels = favoriteChannels,
                                recentChannels = recentChannels,
                                fullscreenReturnTarget = fullscreenReturnTarget,
                                isFullscreen = isFullscreen,
                                showOverlayList = showOverlayList,
                                showSettingsOverlay = showSettingsOverlay,
                                isOsdVisible = isOsdVisible
                            )(this, index)
                        }
                    }
                }
                Spacer(Modifier.width(10.dp))

                // The embedded preview of the playing channel, with its favourite and guide buttons.
                Column(Modifier.width(300.dp).fillMaxHeight()) {
                    val previewFocused = remember { mutableStateOf(false) }
                    // Left goes to the active channel and down to the favourite button. Keys are
                    // handed to dispatchLiveTvPlaybackKey as embedded playback, with no
                    // information toggle. A click works only while a channel plays; it opens the
                    // full screen and records the preview as the place to return to.
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .aspectRatio(16f / 9f)
                            .border(
                                if (previewFocused.value) 2.dp else 1.dp,
                                if (previewFocused.value) LiveAccent else Color.White.copy(alpha = 0.12f),
                                RoundedCornerShape(10.dp)
                            )
                            .padding(2.dp)
                            .focusRequester(playerActionFocusRequester)
                            .focusProperties {
                                left = activeChannelFocusRequester
                                down = favoriteButtonFocusRequester
                            }
                            .onFocusChanged { previewFocused.value = it.isFocused }
                            .onPreviewKeyEvent { event ->
                                dispatchLiveTvPlaybackKey(
                                    event.key, event.type == KeyEventType.KeyUp, isFullscreen = false,
                                    onToggleInformation = {},
                                    onTogglePlayback = { if (sharedPlayer.isPlaying) sharedPlayer.pause() else sharedPlayer.play() },
                                    onPlay = sharedPlayer::play,
                                    onPause = sharedPlayer::pause
                                )
                            }
                            .clickable(enabled = playingChannel.value != null) {
                                fullscreenReturnTarget.value = FullscreenLiveReturnTarget.EMBEDDED_VIDEO
                                isFullscreen.value = true
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        if (streamUrl.isNotBlank()) {
                            VideoPlayer(streamUrl, sharedPlayer, liveTvFormat.value, Modifier.fillMaxSize())
                        } else {
                            Icon(cyberLiveOutline, null, Modifier.size(42.dp), tint = white.copy(alpha = 0.25f))
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                    Text(
                        playingChannel.value?.name.orEmpty(),
                        color = white,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // The programme line and both buttons are composed only while a channel plays.
                    if (playingChannel.value != null) {
                        Text(
                            "${domText(language, DomTextKey.CURRENT_PROGRAM)} : ${currentProgramme ?: domText(language, DomTextKey.NO_PROGRAM_INFO)}",
                            color = white.copy(alpha = 0.7f),
                            fontSize = 12.sp,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                        Spacer(Modifier.height(10.dp))
                        val playing = playingChannel.value
                        // A channel counts as a favourite when its stream id is in the stored set,
                        // whether or not it has been resolved into favoriteChannels.
                        val isFavorite = playing != null && playing.stream_id in favoriteIds.value
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Records FAVORITE as the last button used;
                            // TvScreenFavoriteToggleAction builds the toggle, which is invoked at
                            // once. A channel that stopped between composition and click is
                            // ignored.
                            LivePreviewButton(
                                text = domText(language, if (isFavorite) DomTextKey.REMOVE_FROM_FAVORITES else DomTextKey.ADD_TO_FAVORITES),
                                focusRequester = favoriteButtonFocusRequester,
                                upFocusRequester = playerActionFocusRequester,
                                modifier = Modifier.weight(1f)
                            ) {
                                val channel = playingChannel.value ?: return@LivePreviewButton
                                embeddedReturnTarget.value = EmbeddedLivePlayerReturnTarget.FAVORITE
                                TvScreenFavoriteToggleAction(
                                    channel, playlist, favoriteIds, context, scope, favoriteChannels, latestPlaylistStateKey,
                                    catalogRepository, channelsByCategoryId, recentChannels, allChannelsCache, playingChannel
                                )()
                            }
                            // Remembers the guide button, so closing the guide returns focus to
                            // it.
                            LivePreviewButton(
                                text = domText(language, DomTextKey.TV_GUIDE_EPG),
                                focusRequester = guideButtonFocusRequester,
                                upFocusRequester = playerActionFocusRequester,
                                modifier = Modifier.weight(1f)
                            ) {
                                embeddedReturnTarget.value = EmbeddedLivePlayerReturnTarget.TV_GUIDE
                                showEpgDialog.value = true
                            }
                        }
                    }
                }
            }
        } else {
            // The full-screen player: up and down zap, left shows the channel list, right the settings, OK
            // the OSD.
            val zap: (Int) -> Unit = zap@{ step ->
                val channels = displayedChannelsState.value
                // Zapping walks the list on screen, the search results or the section, and wraps
                // within it.
                if (channels.isEmpty()) return@zap
                val current = channels.indexOfFirst { it.stream_id == playingChannel.value?.stream_id }
                // A playing channel not in the list starts from the first row. Otherwise mod wraps
                // both ways: with 10 channels, 9 + 1 gives 0 and 0 - 1 gives 9.
                val next = if (current < 0) 0 else (current + step).mod(channels.size)
                // The selected row follows the zap, and the OSD shows the new channel for a fresh
                // five seconds.
                setSelectedChannelIndexState(viewModel, playlistStateKey, lastFocusedChannelIndex, next)
                openLiveChannel(channels[next])
                isOsdVisible.value = true
                osdTimerKey.value += 1
            }
            // While the channel list or the settings panel is open, keys go to them. Zapping acts
            // on key down, so a held key keeps zapping through the repeated key-down events, while
            // Back and the overlays act on key up. Every handled key is consumed in both
            // directions.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Color.Black)
                    .focusRequester(fullscreenFocusRequester)
                    .onPreviewKeyEvent { event ->
                        if (showOverlayList.value || showSettingsOverlay.value) return@onPreviewKeyEvent false
                        val isKeyUp = event.type == KeyEventType.KeyUp
                        when (event.key) {
                            Key.Back, Key.Escape -> {
                                if (isKeyUp) backNavigation()
                                true
                            }
                            Key.DirectionUp, Key.ChannelUp -> {
                                if (!isKeyUp) zap(-1)
                                true
                            }
                            Key.DirectionDown, Key.ChannelDown -> {
                                if (!isKeyUp) zap(1)
                                true
                            }
                            Key.DirectionLeft -> {
                                if (isKeyUp) showOverlayList.value = true
                                true
                            }
                            Key.DirectionRight, Key.Menu -> {
                                if (isKeyUp) showSettingsOverlay.value = true
                                true
                            }
                            Key.Guide, Key.Info -> {
                                if (isKeyUp) showEpgDialog.value = true
                                true
                            }
                            else -> dispatchLiveTvPlaybackKey(
                                event.key, isKeyUp, isFullscreen = true,
                                onToggleInformation = {
                                    isOsdVisible.value = !isOsdVisible.value
                                    osdTimerKey.value += 1
                                },
                                onTogglePlayback = { if (sharedPlayer.isPlaying) sharedPlayer.pause() else sharedPlayer.play() },
                                onPlay = sharedPlayer::play,
                                onPause = sharedPlayer::pause
                            )
                        }
                    }
                    .focusable()
            ) {
                if (streamUrl.isNotBlank()) {
                    VideoPlayer(streamUrl, sharedPlayer, liveTvFormat.value, Modifier.fillMaxSize())
                }
                val playing = playingChannel.value
                // The OSD needs a playing channel as well as its visible flag.
                if (isOsdVisible.value && playing != null) {
                    // The number is the row position plus one; in provider order it is the
                    // position in the whole "all" list when that is known. A channel third in its
                    // category (2) and 120th overall (119) reads 120 in provider order and 3
                    // otherwise. A channel not in the list shows no number.
                    val number = displayedChannels.indexOfFirst { it.stream_id == playing.stream_id }
                        .takeIf { it >= 0 }
                        ?.let { index ->
                            if (liveChannelSortMode == DomLiveChannelSort.PROVIDER) {
                                allChannelPositionByStreamId[playing.stream_id] ?: index
                            } else index
                        }
                        ?.plus(1)
                    Column(
                        Modifier
                            .align(Alignment.BottomCenter)
                            .fillMaxWidth()
                            .background(Color.Black.copy(alpha = 0.62f))
                            .padding(horizontal = 24.dp, vertical = 14.dp)
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                listOfNotNull(number?.toString(), playing.name).joinToString("  "),
                                color = white,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier.weight(1f),
                                maxLines = 1
                            )
                            if (playing.stream_id in favoriteIds.value) {
                                Icon(cyberStar, null, Modifier.size(16.dp), tint = Color.Yellow)
                                Spacer(Modifier.width(10.dp))
                            }
                            Text(rememberDomCurrentTimeText(), color = white.copy(alpha = 0.8f), fontSize = 14.sp)
                        }
                        Text(
                            "${domText(language, DomTextKey.CURRENT_PROGRAM)} : ${currentProgramme ?: domText(language, DomTextKey.NO_PROGRAM_INFO)}",
                            color = white.copy(alpha = 0.75f),
                            fontSize = 13.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
                // Composed for the whole full-screen session, so its selected row is kept. It
                // draws nothing until showSettingsOverlay is set, while its dialogs follow their
                // own flags.
                TvPlayerSettingsOverlay(
                    sharedPlayer = sharedPlayer,
                    language = language,
                    liveTvFormat = liveTvFormat,
                    sleepTimerMinutes = sleepTimerMinutes,
                    showSettingsOverlay = showSettingsOverlay,
                    showFormatDialog = showFormatDialog,
                    showQualityDialog = showQualityDialog,
                    showAudioDialog = showAudioDialog,
                    showSubtitleDialog = showSubtitleDialog,
                    showSpeedDialog = showSpeedDialog,
                    showTimerDialog = showTimerDialog,
                    showInfoDialog = showInfoDialog,
                    settingsOverlayFocusRequester = settingsOverlayFocusRequester,
                    modifier = Modifier.align(Alignment.CenterEnd)
                )
                // ChannelItemContent builds each row and is given overlayFocusRequester, which the
                // open effect above asks for focus.
                if (showOverlayList.value) {
                    LazyColumn(
                        state = overlayListState,
                        modifier = Modifier
                            .align(Alignment.CenterStart)
                            .width(320.dp)
                            .fillMaxHeight()
                            .background(Color.Black.copy(alpha = 0.78f))
                            .padding(8.dp)
                    ) {
                        itemsIndexed(displayedChannels, key = { _, channel -> channel.stream_id }) { index, _ ->
                            ChannelItemContent(
                                displayedChannels, liveChannelSortMode, allChannelPositionByStreamId, selectedChannelIndex,
                                overlayFocusRequester, lastFocusedChannelIndex, viewModel, playlistStateKey, activeSection,
                                searchQuery, playlist, latestPlaylistStateKey, scope, catalogRepository, isLoading, onBackClick,
                                playingChannel, showOverlayList, ALL_CHANNELS_PREFETCH_THRESHOLD, allChannelsCache, categories,
                                channelsByCategoryId, ALL_CHANNELS_PAGE_SIZE, isSearchEditing, showExitDialog, showEpgDialog,
                                showFormatDialog, showSettingsOverlay, showQualityDialog, showAudioDialog, showSubtitleDialog,
                                showSpeedDialog, showTimerDialog, showInfoDialog, showPinDialog, isFullscreen, isOsdVisible,
                                fullscreenReturnFocusPending, fullscreenReturnFocusRequest, menuExpanded,
                                requestCategoryReturnFocus, osdTimerKey, favoriteIds
                            )(this, index)
                        }
                    }
                }
            }
        }

        // Placed outside both trees, so the guide opens over the preview and the full screen
        // alike. EPG timestamps are seconds, multiplied by 1000 for Date; a missing or non-numeric
        // one shows as empty.
        if (showEpgDialog.value) {
            EpgDialog(
                channelName = playingChannel.value?.name.orEmpty(),
                epgList = playingEpg.value,
                formatTimeFn = { timestamp ->
                    timestamp?.toLongOrNull()?.let { formatDomTime(context, Date(it * 1000L)) }.orEmpty()
                },
                onDismiss = { showEpgDialog.value = false }
            )
        }
    }
}

/** The programme on air now, else the first one listed. */
private fun currentEpgListing(listings: List<XtreamEpgListing>): XtreamEpgListing? {
    // In seconds, the same unit as the EPG timestamps.
    val nowSeconds = System.currentTimeMillis() / 1000L
    return listings.firstOrNull { listing ->
        val start = listing.start_timestamp?.toLongOrNull() ?: return@firstOrNull false
        // stop_timestamp is preferred over end_timestamp. A listing without a parsable start or
        // end is never the current one.
        val end = (listing.stop_timestamp ?: listing.end_timestamp)?.toLongOrNull() ?: return@firstOrNull false
        // The start is included and the end excluded: with now at 1000, a listing from 900 to 1000
        // has ended and one from 1000 to 1100 is on air.
        nowSeconds in start until end
    } ?: listings.firstOrNull()
}

/** A channel's own stream (M3U, or already built), else the Xtream live stream of its id. */
private fun liveChannelStreamUrl(playlist: Playlist?, channel: XtreamChannel): String =
    channel.stream_url.ifBlank { playlist?.let { XtreamApi.liveStreamUrl(it, channel.stream_id) }.orEmpty() }

/**
 * Decides which category row carries the shared requester. A null target falls back to the active
 * section and index, and sections other than "category" match on the section alone. With a null
 * target and the active section "category" at 3, only the row at index 3 matches.
 */
private fun isCategoryFocusTarget(
    section: String,
    index: Int,
    categoryFocusTargetSection: MutableState<String?>,
    categoryFocusTargetIndex: MutableState<Int?>,
    activeSection: String,
    activeCategoryIndex: Int,
): Boolean {
    val targetSection = categoryFocusTargetSection.value ?: activeSection
    if (targetSection != section) return false
    return section != "category" || (categoryFocusTargetIndex.value ?: activeCategoryIndex) == index
}

/**
 * Requests focus once the requester's node is composed: a node that appears with this change is
 * only attached after the next frames, so up to five frames are waited for.
 */
private suspend fun requestFocusWhenAttached(focusRequester: FocusRequester) {
    repeat(5) {
        withFrameNanos { }
        // requestFocus returns false when the node can't take focus yet; that, or an exception,
        // waits one more frame. After five failures it gives up without notice.
        if (runCatching { focusRequester.requestFocus(FocusDirection.Enter) }.getOrDefault(false)) return
    }
}

/**
 * Right is consumed in both directions but acts on key down only. Other keys pass on, so up and
 * down move between entries, and clickable gives the entry its focus and OK handling.
 */
@Composable
private fun LiveSideMenuEntry(
    focusRequester: FocusRequester?,
    onClick: () -> Unit,
    onRight: () -> Unit,
    content: @Composable () -> Unit,
) {
    Box(
        Modifier
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .onPreviewKeyEvent { event ->
                if (event.key == Key.DirectionRight) {
                    if (event.type == KeyEventType.KeyDown) onRight()
                    true
                } else false
            }
            .clickable(onClick = onClick)
    ) { content() }
}

/**
 * A category row has no click modifier, so the confirm key and the arrows reach it only through
 * onKey. Each time it gains focus, the CATEGORY pane is saved as the place to return to.
 */
@Composable
private fun LiveCategoryRow(
    title: String,
    count: String,
    selected: Boolean,
    focusRequester: FocusRequester?,
    onFocused: () -> Unit,
    onKey: (KeyEvent) -> Boolean,
) {
    val focused = remember { mutableStateOf(false) }
    Box(
        Modifier
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .onFocusChanged {
                focused.value = it.isFocused
                if (it.isFocused) onFocused()
            }
            .onPreviewKeyEvent(onKey)
            .focusable()
    ) {
        IPTVCategory(title = title, count = count, selected = selected, isFocused = focused.value, showIndicator = selected)
    }
}

/**
 * The focusable outer box is where D-pad navigation stops while the text field is disabled. The
 * field is enabled only in edit mode and is focused through fieldFocusRequester. hasFocus keeps
 * the highlight while the inner field holds focus, and both the Search and Done keyboard actions
 * end editing.
 */
@Composable
private fun LiveSearchField(
    query: String,
    editing: Boolean,
    placeholder: String,
    boxFocusRequester: FocusRequester,
    fieldFocusRequester: FocusRequester,
    onKey: (KeyEvent) -> Boolean,
    onQueryChange: (String) -> Unit,
    onDone: () -> Unit,
) {
    val focused = remember { mutableStateOf(false) }
    Box(
        Modifier
            .fillMaxWidth()
            .padding(bottom = 6.dp)
            .height(34.dp)
            .focusRequester(boxFocusRequester)
            .onFocusChanged { focused.value = it.hasFocus }
            .onPreviewKeyEvent(onKey)
            .focusable()
            .background(Color.White.copy(alpha = if (focused.value) 0.14f else 0.06f), RoundedCornerShape(8.dp))
            .border(1.dp, if (focused.value) LiveAccent else Color.Transparent, RoundedCornerShape(8.dp))
            .padding(horizontal = 10.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        // The placeholder hides as soon as editing starts, before any character is typed.
        if (query.isEmpty() && !editing) {
            Text(placeholder, color = white.copy(alpha = 0.5f), fontSize = 12.sp, maxLines = 1)
        }
        BasicTextField(
            value = query,
            onValueChange = onQueryChange,
            enabled = editing,
            singleLine = true,
            textStyle = TextStyle(color = Color.White, fontSize = 12.sp),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { onDone() }, onDone = { onDone() }),
            modifier = Modifier.fillMaxWidth().focusRequester(fieldFocusRequester)
        )
    }
}

/**
 * A preview action button: up always goes back to the preview, and clickable gives it focus and OK
 * handling.
 */
@Composable
private fun LivePreviewButton(
    text: String,
    focusRequester: FocusRequester,
    upFocusRequester: FocusRequester,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val focused = remember { mutableStateOf(false) }
    Box(
        modifier
            .height(34.dp)
            .focusRequester(focusRequester)
            .focusProperties { up = upFocusRequester }
            .onFocusChanged { focused.value = it.isFocused }
            .background(if (focused.value) LiveAccent.copy(alpha = 0.45f) else Color.White.copy(alpha = 0.07f), RoundedCornerShape(8.dp))
            .border(1.dp, if (focused.value) LiveAccent else Color.White.copy(alpha = 0.12f), RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 6.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(text, color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Moves focus from a category into the channels: to the playing channel when the list holds it,
 * else to the last focused row. A later focus move (focusMoveVersion) cancels this one.
 */
internal fun requestSmartChannelFocusFromCategory(
    displayedChannels: List<XtreamChannel>,
    scope: CoroutineScope,
    playingChannel: State<XtreamChannel?>,
    lastFocusedChannelIndex: MutableState<Int>,
    viewModel: LiveViewModel,
    playlistStateKey: String?,
    focusMoveVersion: MutableState<Int>,
    channelsListState: LazyListState,
    activeChannelFocusRequester: FocusRequester,
) {
    // With no rows, neither the selection nor the focus changes.
    if (displayedChannels.isEmpty()) return
    val playingIndex = displayedChannels.indexOfFirst { it.stream_id == playingChannel.value?.stream_id }
    // A playing channel in the list comes first; otherwise the last focused row is used, clamped,
    // so row 57 with 40 channels becomes 39.
    val target = if (playingIndex >= 0) playingIndex else lastFocusedChannelIndex.value.coerceIn(0, displayedChannels.lastIndex)
    setSelectedChannelIndexState(viewModel, playlistStateKey, lastFocusedChannelIndex, target)
    // Three rows are left above the target when the list has to scroll.
    launchFocusMove(scope, focusMoveVersion, channelsListState, target, rowsAbove = 3, activeChannelFocusRequester)
}

/**
 * Moves focus to the category row of the active section (categoryFocusTargetSection/Index),
 * scrolling the category list to it first. It ends the first-focus handoff and any pending move to
 * the channels.
 */
internal fun requestCategoryFocusStable(
    scope: CoroutineScope,
    focusMoveVersion: MutableState<Int>,
    lazyListState: LazyListState,
    initialLiveFocusArea: DomScreenFocusArea?,
    displayedChannels: List<XtreamChannel>,
    categoryFocusTargetSection: MutableState<String?>,
    filteredCategories: State<List<XtreamCategory>>,
    categoryFocusTargetIndex: MutableState<Int?>,
    initialLiveFocusHandoffPending: MutableState<Boolean>,
    requestChannelFocus: MutableState<Boolean>,
    activeCategoryFocusRequester: FocusRequester,
) {
    initialLiveFocusHandoffPending.value = false
    requestChannelFocus.value = false
    // The list holds the search field, "all", favourites and recent, then the categories.
    val categoryIndex = (categoryFocusTargetIndex.value ?: 0)
        .coerceIn(0, (filteredCategories.value.size - 1).coerceAtLeast(0))
    // The target index is clamped first: index 5 with three categories focuses category 2, which
    // is list row 6. A "category" target with no categories goes to "all" at row 1.
    val listIndex = when (categoryFocusTargetSection.value) {
        "favorites" -> 2
        "recent" -> 3
        "category" -> if (filteredCategories.value.isEmpty()) 1 else 4 + categoryIndex
        else -> 1
    }
    // Without categories no "category" row exists, so the target moves to "all" and that row takes
    // the requester.
    if (categoryFocusTargetSection.value == "category" && filteredCategories.value.isEmpty()) {
        categoryFocusTargetSection.value = "all"
    }
    launchFocusMove(scope, focusMoveVersion, lazyListState, listIndex, rowsAbove = 2, activeCategoryFocusRequester)
}

/**
 * A focus move to row index of the list: the list scrolls to it (rowsAbove rows shown above) when it
 * is not laid out, then the requester is asked for focus for up to five frames, unless a newer move
 * (focusMoveVersion) has started in the meantime.
 */
private fun launchFocusMove(
    scope: CoroutineScope,
    focusMoveVersion: MutableState<Int>,
    listState: LazyListState,
    index: Int,
    rowsAbove: Int,
    focusRequester: FocusRequester,
) {
    // The version is taken before the coroutine starts; any later move bumps it, and this one
    // stops at its next frame check.
    val version = focusMoveVersion.value + 1
    focusMoveVersion.value = version
    scope.launch {
        // Checked against the last layout, so a target already laid out does not scroll. Otherwise
        // index 10 with rowsAbove 2 scrolls item 8 to the top.
        val visible = listState.layoutInfo.visibleItemsInfo.any { it.index == index }
        if (!visible) listState.scrollToItem((index - rowsAbove).coerceAtLeast(0))
        repeat(5) {
            withFrameNanos { }
            if (focusMoveVersion.value != version) return@launch
            // On each of the five frames a newer move is checked for first, then focus is tried;
            // success ends the coroutine.
            if (runCatching { focusRequester.requestFocus(FocusDirection.Enter) }.getOrDefault(false)) return@launch
        }
    }
}

/**
 * Back, one step at a time: leave search editing, close the open dialog or overlay, leave the full
 * screen (focus returns where it was opened from), fold the side menu, then leave the screen.
 */
internal fun handleBackNavigation(
    isLoading: Boolean,
    onBackClick: () -> Unit,
    isSearchEditing: MutableState<Boolean>,
    showExitDialog: MutableState<Boolean>,
    showEpgDialog: MutableState<Boolean>,
    showFormatDialog: MutableState<Boolean>,
    showSettingsOverlay: MutableState<Boolean>,
    showQualityDialog: MutableState<Boolean>,
    showAudioDialog: MutableState<Boolean>,
    showSubtitleDialog: MutableState<Boolean>,
    showSpeedDialog: MutableState<Boolean>,
    showTimerDialog: MutableState<Boolean>,
    showInfoDialog: MutableState<Boolean>,
    showPinDialog: MutableState<Boolean>,
    showOverlayList: MutableState<Boolean>,
    isFullscreen: MutableState<Boolean>,
    isOsdVisible: MutableState<Boolean>,
    fullscreenReturnFocusPending: MutableState<Boolean>,
    fullscreenReturnFocusRequest: MutableIntState,
    menuExpanded: MutableState<Boolean>,
    requestCategoryReturnFocus: MutableState<Boolean>,
) {
    // Only the first open dialog in this order closes per press, and the PIN dialog comes first.
    // The settings panel is checked after its dialogs, so Back from a dialog lands on the panel
    // rows, and the next press closes the panel.
    val openDialog = listOf(
        showPinDialog, showInfoDialog, showTimerDialog, showSpeedDialog, showSubtitleDialog,
        showAudioDialog, showQualityDialog, showFormatDialog, showEpgDialog, showExitDialog
    ).firstOrNull { it.value }
    when {
        isSearchEditing.value -> isSearchEditing.value = false
        openDialog != null -> openDialog.value = false
        showSettingsOverlay.value -> showSettingsOverlay.value = false
        showOverlayList.value -> showOverlayList.value = false
        // Leaving the full screen hides the OSD, sets the pending flag and bumps the counter,
        // which makes TvScreen's return effect put focus back where the player was opened from.
        isFullscreen.value -> {
            isFullscreen.value = false
            isOsdVisible.value = false
            fullscreenReturnFocusPending.value = true
            fullscreenReturnFocusRequest.intValue += 1
        }
        // While the lists are still loading Back leaves at once.
        isLoading -> onBackClick()
        // An expanded menu is folded before the screen is left: the first Back folds it and sends
        // focus to the categories.
        menuExpanded.value -> {
            menuExpanded.value = false
            requestCategoryReturnFocus.value = true
        }
        else -> onBackClick()
    }
}

/** A section change: the section is recorded; choosing one with focus leaves a running search. */
internal fun setActiveSectionState(
    searchQuery: String,
    viewModel: LiveViewModel,
    playlistStateKey: String?,
    sectionKey: String,
    focusSection: Boolean,
) {
    // A null key changes nothing.
    val key = playlistStateKey ?: return
    viewModel.setActiveSection(key, sectionKey)
    // Only a section chosen with focus clears the search; otherwise the query stays and keeps
    // replacing the list.
    if (focusSection && searchQuery.isNotEmpty()) viewModel.updateSearchQuery(key, "")
}

internal fun setActiveCategoryIndexState(viewModel: LiveViewModel, playlistStateKey: String?, index: Int) {
    val key = playlistStateKey ?: return
    viewModel.setActiveCategoryIndex(key, index)
}

/**
 * The local index is updated even without a key; the view model only when there is one.
 */
internal fun setSelectedChannelIndexState(
    viewModel: LiveViewModel,
    playlistStateKey: String?,
    lastFocusedChannelIndex: MutableState<Int>,
    index: Int,
) {
    playlistStateKey?.let { viewModel.setSelectedChannelIndex(it, index) }
    lastFocusedChannelIndex.value = index
}

internal fun setLoadingState(viewModel: LiveViewModel, playlistStateKey: String?, isLoading: Boolean) {
    val key = playlistStateKey ?: return
    viewModel.setLoading(key, isLoading)
}

/** After a section change the list starts again at its first row, with no remembered stream. */
internal fun prepareChannelListAfterSectionSelection(
    lastFocusedChannelIndex: MutableState<Int>,
    lastFocusedChannelStreamId: MutableState<Int?>,
) {
    lastFocusedChannelIndex.value = 0
    lastFocusedChannelStreamId.value = null
}

/**
 * Saves where the user is (PlaylistStorage.saveLastState): the section, the category index, and
 * the focused stream, else the playing one.
 */
internal fun persistLiveNavigation(
    playlist: Playlist?,
    context: Context,
    lastFocusedChannelStreamIdState: MutableState<Int?>,
    playingChannelState: State<XtreamChannel?>,
    pendingSection: String,
    pendingCategoryIndex: Int,
) {
    val currentPlaylist = playlist ?: return
    // The focused stream first, then the playing one, else -1, which TvScreen reads back as no
    // stream.
    val streamId = lastFocusedChannelStreamIdState.value ?: playingChannelState.value?.stream_id ?: -1
    PlaylistStorage.saveLastState(context, currentPlaylist, pendingSection, pendingCategoryIndex, streamId)
}

internal fun rememberLiveFocusArea(playlist: Playlist?, context: Context, area: DomScreenFocusArea) {
    val currentPlaylist = playlist ?: return
    // Read before writing, so moving from one category to the next writes only when the area
    // changes.
    if (DomScreenFocusStorage.load(context, currentPlaylist, "live") != area) {
        DomScreenFocusStorage.save(context, currentPlaylist, "live", area)
    }
}

/** A channel row sends left to the categories, and right to the preview while a channel plays. */
internal fun channelFocusProperties(
    activeCategoryFocusRequester: FocusRequester,
    playerActionFocusRequester: FocusRequester,
    playingChannel: State<XtreamChannel?>,
    properties: FocusProperties,
) {
    properties.left = activeCategoryFocusRequester
    // FocusRequester.Cancel stops the move to the right while nothing plays.
    properties.right = if (playingChannel.value != null) playerActionFocusRequester else FocusRequester.Cancel
}

/**
 * The first "all" page: Room's rows after the catalog sync (one page in provider order, the whole
 * section for the name orders), else every channel from the server, grouped by category so the
 * categories need no second call. The favourites are resolved against what was loaded.
 */
internal suspend fun ensureFirstAllChannelsPage(
    allChannelsCacheState: MutableState<List<XtreamChannel>>,
    viewModel: LiveViewModel,
    catalogRepository: DomCatalogRepository,
    liveChannelSortMode: DomLiveChannelSort,
    allChannelsPageSize: Int,
    latestPlaylistStateKeyState: State<String?>,
    allChannelsFullyLoaded: Boolean,
    categories: SnapshotStateList<XtreamCategory>,
    channelsByCategoryId: SnapshotStateMap<String, List<XtreamChannel>>,
    activeSection: String,
    activeCategoryIndex: Int,
    filteredCategoriesState: State<List<XtreamCategory>>,
    scope: CoroutineScope,
    playlistStateKey: String?,
    favoriteChannels: SnapshotStateList<XtreamChannel>,
    favoriteIdsState: MutableState<Set<Int>>,
    recentChannels: SnapshotStateList<XtreamChannel>,
    playingChannelState: MutableState<XtreamChannel?>,
    playlist: Playlist,
) {
    // Uses the caller's key first, else the newest one; with neither, nothing is loaded.
    val key = playlistStateKey ?: latestPlaylistStateKeyState.value ?: return
    // A cache that is already filled skips the loads, and only the favourites are resolved.
    if (allChannelsCacheState.value.isEmpty()) {
        val roomChannels = withContext(Dispatchers.IO) {
            loadRoomChannelEntities(false, catalogRepository, key, "", liveChannelSortMode, allChannelsPageSize)
        }.map { it.toXtreamChannel() }.distinctBy { it.stream_id }
        if (roomChannels.isNotEmpty()) {
            // The section count is raised to at least the rows read: a Room count of 0 next to 480
            // rows gives 480.
            val total = withContext(Dispatchers.IO) { countActualLiveItems(catalogRepository, key) }
                .coerceAtLeast(roomChannels.size)
            if (key != latestPlaylistStateKeyState.value) return
            allChannelsCacheState.value = roomChannels
            viewModel.initializeAllChannelsPagination(key, total)
            // The list counts as complete when the rows reach the total: 300 rows of 300 is
            // complete, 480 of 5200 is not.
            viewModel.updateAllChannelsPagination(key, roomChannels.size, roomChannels.size >= total, total)
        } else {
            // The server path reads the whole list at once, so the cache is complete and the
            // counts come from it.
            val serverChannels = withContext(Dispatchers.IO) { loadAllLiveChannels(playlist) }.distinctBy { it.stream_id }
            if (key != latestPlaylistStateKeyState.value) return
            allChannelsCacheState.value = serverChannels
            viewModel.markAllChannelsFullyLoaded(key, serverChannels.size, serverChannels.size)
            viewModel.setChannelCounts(key, ChannelsByCategoryIncrementalGrouping(serverChannels).eachCount())
            // Groups the list by category, starting a new ArrayList per key and appending in list
            // order; putIfAbsent keeps any category list already loaded.
            ChannelsByCategoryForPlaylistGrouping(serverChannels)
                .fold({ _, _ -> ArrayList<XtreamChannel>() }) { _, group, channel -> group.apply { add(channel) } }
                .forEach { (categoryId, channels) -> channelsByCategoryId.putIfAbsent(categoryId, channels) }
        }
    }
    refreshFavoriteChannels(
        favoriteChannels = favoriteChannels,
        favoriteIds = favoriteIdsState,
        latestPlaylistStateKey = latestPlaylistStateKeyState,
        catalogRepository = catalogRepository,
        channelsByCategoryId = channelsByCategoryId,
        recentChannels = recentChannels,
        allChannelsCache = allChannelsCacheState,
        playingChannel = playingChannelState,
        playlist = playlist
    )
}

/**
 * One category's channels: taken from the whole list when it is all loaded, else from Room, else
 * from the server (onLoadStarted runs only then, before the download).
 */
internal suspend fun loadLiveCategorySmart(
    channelsByCategoryId: SnapshotStateMap<String, List<XtreamChannel>>,
    latestPlaylistStateKey: State<String?>,
    catalogRepository: DomCatalogRepository,
    allChannelsFullyLoaded: Boolean,
    categories: SnapshotStateList<XtreamCategory>,
    viewModel: LiveViewModel,
    activeSection: String,
    activeCategoryIndex: Int,
    allChannelsCache: MutableState<List<XtreamChannel>>,
    filteredCategories: State<List<XtreamCategory>>,
    scope: CoroutineScope,
    playlistStateKey: String?,
    favoriteChannels: SnapshotStateList<XtreamChannel>,
    favoriteIds: MutableState<Set<Int>>,
    recentChannels: SnapshotStateList<XtreamChannel>,
    playingChannel: MutableState<XtreamChannel?>,
    playlist: Playlist,
    categoryId: String,
    onLoadStarted: () -> Unit,
) {
    val key = playlistStateKey ?: latestPlaylistStateKey.value ?: return
    // A complete "all" list serves the category without IO, matching channels by the
    // domSafeCategoryId of their category_id.
    val channels = if (allChannelsFullyLoaded && allChannelsCache.value.isNotEmpty()) {
        allChannelsCache.value.filter { domSafeCategoryId(it.category_id) == categoryId }
    } else {
        val roomChannels = withContext(Dispatchers.IO) {
            loadRoomChannelEntities(true, catalogRepository, key, categoryId, DomLiveChannelSort.PROVIDER, 0)
        }.map { it.toXtreamChannel() }.distinctBy { it.stream_id }
        // Room rows come next; only an empty Room answer calls onLoadStarted and goes to the
        // server.
        roomChannels.ifEmpty {
            onLoadStarted()
            withContext(Dispatchers.IO) { loadLiveChannels(playlist, categoryId) }.distinctBy { it.stream_id }
        }
    }
    // The result is dropped when the playlist changed during the load.
    if (key != latestPlaylistStateKey.value) return
    channelsByCategoryId[categoryId] = channels
    // The count becomes the loaded size and replaces any earlier count for this id.
    viewModel.updateChannelCount(key, categoryId, channels.size)
    refreshFavoriteChannels(
        favoriteChannels = favoriteChannels,
        favoriteIds = favoriteIds,
        latestPlaylistStateKey = latestPlaylistStateKey,
        catalogRepository = catalogRepository,
        channelsByCategoryId = channelsByCategoryId,
        recentChannels = recentChannels,
        allChannelsCache = allChannelsCache,
        playingChannel = playingChannel,
        playlist = playlist
    )
}

/**
 * The favourite channels, in Room's order, completed by the channels already loaded for the ids
 * Room does not hold (a catalog not synced yet).
 */
internal suspend fun refreshFavoriteChannels(
    favoriteChannels: SnapshotStateList<XtreamChannel>,
    favoriteIds: MutableState<Set<Int>>,
    latestPlaylistStateKey: State<String?>,
    catalogRepository: DomCatalogRepository,
    channelsByCategoryId: SnapshotStateMap<String, List<XtreamChannel>>,
    recentChannels: SnapshotStateList<XtreamChannel>,
    allChannelsCache: MutableState<List<XtreamChannel>>,
    playingChannel: State<XtreamChannel?>,
    playlist: Playlist,
) {
    val key = latestPlaylistStateKey.value ?: return
    val ids = favoriteIds.value
    // No ids means no Room call.
    val fromRoom = if (ids.isEmpty()) emptyList() else withContext(Dispatchers.IO) {
        loadRoomFavoriteChannels(catalogRepository, key, favoriteIds)
    }
    // Channels already in memory, by stream id. associateBy keeps the last source, so the playing
    // channel wins over the same id in the cache.
    val known = (allChannelsCache.value + channelsByCategoryId.values.flatten() + recentChannels + listOfNotNull(playingChannel.value))
        .associateBy { it.stream_id }
    // Room rows come first in their own order, then the other ids in set order; distinctBy keeps
    // the first, so a Room row wins. Ids are checked again against favoriteIds.value, which may
    // have changed during the read. A channel with no stream address gets one written into it.
    val resolved = (fromRoom + ids.mapNotNull { known[it] })
        .filter { it.stream_id in favoriteIds.value }
        .distinctBy { it.stream_id }
        .onEach { if (it.stream_url.isBlank()) it.stream_url = liveChannelStreamUrl(playlist, it) }
    // The list is not replaced once the playlist has changed.
    if (key != latestPlaylistStateKey.value) return
    favoriteChannels.clear()
    favoriteChannels.addAll(resolved)
}

/**
 * A fire-and-forget form of refreshFavoriteChannels for callers outside a coroutine; it is
 * cancelled along with the scope.
 */
internal fun tvScreenRefreshFavoriteChannelsAsync(
    scope: CoroutineScope,
    favoriteChannels: SnapshotStateList<XtreamChannel>,
    favoriteIds: MutableState<Set<Int>>,
    latestPlaylistStateKey: State<String?>,
    catalogRepository: DomCatalogRepository,
    channelsByCategoryId: SnapshotStateMap<String, List<XtreamChannel>>,
    recentChannels: SnapshotStateList<XtreamChannel>,
    allChannelsCache: MutableState<List<XtreamChannel>>,
    playingChannel: State<XtreamChannel?>,
    playlist: Playlist,
) {
    scope.launch {
        refreshFavoriteChannels(
            favoriteChannels, favoriteIds, latestPlaylistStateKey, catalogRepository, channelsByCategoryId,
            recentChannels, allChannelsCache, playingChannel, playlist
        )
    }
}

/**
 * In provider order the "all" list is read from Room a page at a time: once focus comes within
 * the prefetch threshold of the loaded end, the next page is appended (one page load at a time,
 * LiveViewModel.tryStartNextAllChannelsPageLoad).
 */
internal fun requestNextAllChannelsPageIfNeeded(
    activeSection: String,
    searchQuery: String,
    liveChannelSortMode: DomLiveChannelSort,
    allChannelsPrefetchThreshold: Int,
    playlist: Playlist?,
    viewModel: LiveViewModel,
    scope: CoroutineScope,
    allChannelsCacheState: MutableState<List<XtreamChannel>>,
    latestPlaylistStateKeyState: State<String?>,
    categories: SnapshotStateList<XtreamCategory>,
    channelsByCategoryId: SnapshotStateMap<String, List<XtreamChannel>>,
    catalogRepository: DomCatalogRepository,
    allChannelsPageSize: Int,
    focusedIndex: Int,
) {
    // Only the "all" section pages, and only without a search and in provider order; the name
    // orders load the whole section at once.
    if (playlist == null || activeSection != "all" || searchQuery.isNotBlank()) return
    if (liveChannelSortMode != DomLiveChannelSort.PROVIDER) return
    // The page load starts once focus reaches the threshold from the end: with 480 loaded and a
    // threshold of 40, index 440 triggers it and 439 does not.
    if (focusedIndex < allChannelsCacheState.value.size - allChannelsPrefetchThreshold) return
    val key = latestPlaylistStateKeyState.value ?: return
    // The view model returns the next offset only when it starts a load; null means no load was
    // started.
    val offset = viewModel.tryStartNextAllChannelsPageLoad(key) ?: return
    scope.launch {
        try {
            val page = withContext(Dispatchers.IO) {
                catalogRepository.getItemsBySectionPage(key, "live", allChannelsPageSize, offset)
            }.map { it.toXtreamChannel() }
            if (key != latestPlaylistStateKeyState.value) return@launch
            val known = allChannelsCacheState.value.mapTo(HashSet()) { it.stream_id }
            // Ids already held are skipped, so overlapping pages add no duplicate keys to the
            // list.
            allChannelsCacheState.value = allChannelsCacheState.value + page.filter { it.stream_id !in known }
            viewModel.completeNextAllChannelsPageLoad(key, offset, page.size)
        } finally {
            // Runs whether the page arrived, failed or was cancelled, after
            // completeNextAllChannelsPageLoad when it succeeded.
            viewModel.finishNextAllChannelsPageLoad(key)
        }
    }
}

/**
 * Opens a channel: a channel of a category the parental control blocks is refused; it goes to the
 * recent channels and the saved navigation; the external player chosen for live TV in the
 * settings gets it (an ACTION_VIEW intent with the stream) when it is installed, else the internal
 * player plays it.
 */
internal fun tvScreenOpenLiveChannel(
    context: Context,
    sharedPlayer: ExoPlayer?,
    parentalPolicy: State<DomParentalContentPolicy>,
    playingChannel: MutableState<XtreamChannel?>,
    externalLiveLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>?,
    playlist: Playlist?,
    recentChannels: SnapshotStateList<XtreamChannel>,
    activeSection: String,
    activeCategoryIndex: Int,
    scope: CoroutineScope,
    isFullscreen: MutableState<Boolean>,
    showOverlayList: MutableState<Boolean>,
    showSettingsOverlay: MutableState<Boolean>,
    isOsdVisible: MutableState<Boolean>,
    language: DomAppLanguage,
    channel: XtreamChannel,
) {
    // A blocked category shows a short toast and nothing else happens: no recent entry and no
    // playback.
    if (!parentalPolicy.value.allows(channel.category_id)) {
        Toast.makeText(context, domText(language, DomTextKey.PROTECTED_CONTENT), Toast.LENGTH_SHORT).show()
        return
    }
    val streamUrl = liveChannelStreamUrl(playlist, channel)
    // The address is written into the channel itself, so later uses of the same object have it.
    if (channel.stream_url.isBlank()) channel.stream_url = streamUrl
    if (playlist != null) {
        // Moved to the front without a duplicate and then trimmed, so a 21st distinct channel
        // drops the oldest.
        recentChannels.removeAll { it.stream_id == channel.stream_id }
        recentChannels.add(0, channel)
        while (recentChannels.size > RECENT_CHANNELS_LIMIT) recentChannels.removeAt(recentChannels.lastIndex)
        // A plain copy is handed to the IO coroutine, so the write never reads the snapshot list
        // while the UI changes it.
        val recentSnapshot = recentChannels.toList()
        scope.launch(Dispatchers.IO) {
            PlaylistStorage.saveRecentChannels(context, playlist, recentSnapshot)
            PlaylistStorage.saveLastState(context, playlist, activeSection, activeCategoryIndex, channel.stream_id)
        }
    }
    // UseInternal gives no toast. Every other plan ends, unless the external player launched, in
    // the toast for its case before the internal player takes over.
    val fallbackKey = when (val plan = DomExternalPlayerIntentFactory.prepare(context, DomPlaybackKind.LIVE, streamUrl)) {
        DomExternalPlaybackPlan.UseInternal -> null
        is DomExternalPlaybackPlan.Ready -> {
            // Counts as launched only when a launcher exists and launch did not throw.
            val launched = externalLiveLauncher != null && runCatching { externalLiveLauncher.launch(plan.intent) }.isSuccess
            if (launched) {
                // The external player has the stream; the preview stops so both do not play.
                sharedPlayer?.stop()
                // Clearing the playing channel empties the preview and its EPG.
                playingChannel.value = null
                return
            }
            DomTextKey.EXTERNAL_PLAYER_LAUNCH_FAILED_FALLBACK
        }
        is DomExternalPlaybackPlan.InvalidStream -> DomTextKey.EXTERNAL_PLAYER_INVALID_STREAM_FALLBACK
        is DomExternalPlaybackPlan.PlayerUnavailable -> DomTextKey.EXTERNAL_PLAYER_UNAVAILABLE_FALLBACK
    }
    // The fallback reason shows as a long toast, and the channel then plays in the internal
    // player.
    fallbackKey?.let { Toast.makeText(context, domText(language, it), Toast.LENGTH_LONG).show() }
    playingChannel.value = channel
    showOverlayList.value = false
    showSettingsOverlay.value = false
    // The OSD shows only when the channel opens in the full screen.
    isOsdVisible.value = isFullscreen.value
}
