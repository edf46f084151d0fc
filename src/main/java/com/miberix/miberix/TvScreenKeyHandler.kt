/*
 * Routes key presses on two entries of the live TV screen, the search field and the favorites
 * category entry, into focus moves, section changes and back handling. Each handler is a function
 * object that Compose calls per key event; returning true consumes the event, and false lets it
 * travel on. TvScreenKeyHandler tests the Android native event and behaves differently while
 * isSearchEditing is true: all arrows then pass through, and back or escape runs
 * handleBackNavigation with every dialog, overlay and fullscreen flag it holds.
 * TvScreenFavoritesKeyHandler reads the Compose key API directly and mirrors the recent-section
 * handler, but it refreshes the favorites list before resetting the channel list.
 */
package com.miberix.miberix

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Gestion clavier du champ de recherche de l’écran TvScreen. */
class TvScreenKeyHandler(
    private val itemScope: LazyItemScope,
    private val displayedChannels: List<XtreamChannel>,
    private val isSearchEditing: MutableState<Boolean>,
    private val sidebarLiveFocusRequester: FocusRequester,
    private val scope: CoroutineScope,
    private val playingChannel: MutableState<XtreamChannel?>,
    private val lastFocusedChannelIndex: MutableState<Int>,
    private val viewModel: LiveViewModel,
    private val playlistStateKey: String,
    private val focusMoveVersion: MutableState<Int>,
    private val channelsListState: LazyListState,
    private val activeChannelFocusRequester: FocusRequester,
    private val lazyListState: LazyListState,
    private val initialLiveFocusArea: DomScreenFocusArea,
    private val categoryFocusTargetSection: MutableState<String?>,
    private val filteredCategories: State<List<XtreamCategory>>,
    private val categoryFocusTargetIndex: MutableState<Int?>,
    private val initialLiveFocusHandoffPending: MutableState<Boolean>,
    private val requestChannelFocus: MutableState<Boolean>,
    private val activeCategoryFocusRequester: FocusRequester,
    private val isLoading: Boolean,
    private val onBackClick: () -> Unit,
    private val showExitDialog: MutableState<Boolean>,
    private val showEpgDialog: MutableState<Boolean>,
    private val showFormatDialog: MutableState<Boolean>,
    private val showSettingsOverlay: MutableState<Boolean>,
    private val showQualityDialog: MutableState<Boolean>,
    private val showAudioDialog: MutableState<Boolean>,
    private val showSubtitleDialog: MutableState<Boolean>,
    private val showSpeedDialog: MutableState<Boolean>,
    private val showTimerDialog: MutableState<Boolean>,
    private val showInfoDialog: MutableState<Boolean>,
    private val showPinDialog: MutableState<Boolean>,
    private val showOverlayList: MutableState<Boolean>,
    private val isFullscreen: MutableState<Boolean>,
    private val isOsdVisible: MutableState<Boolean>,
    private val fullscreenReturnFocusPending: MutableState<Boolean>,
    private val fullscreenReturnFocusRequest: androidx.compose.runtime.MutableIntState,
    private val menuExpanded: MutableState<Boolean>,
    private val requestCategoryReturnFocus: MutableState<Boolean>
) : (KeyEvent) -> Boolean {
    // Unwraps the Compose event so the branches below can compare platform key codes and
    // ACTION_DOWN / ACTION_UP.
    override fun invoke(event: KeyEvent): Boolean = handleKeyEvent(event.nativeKeyEvent)



    // Branches are tried in order and the first match decides. A key that matches none, or matches
    // only in the wrong editing state, returns false. For example, left while editing falls
    // through to else. So does the key down of enter while not editing, because the enter branch
    // also requires ACTION_UP.
    fun handleKeyEvent(event: android.view.KeyEvent): Boolean {
        val isActivate =
            event.keyCode == android.view.KeyEvent.KEYCODE_DPAD_CENTER ||
                    event.keyCode == android.view.KeyEvent.KEYCODE_ENTER ||
                    event.keyCode == android.view.KeyEvent.KEYCODE_NUMPAD_ENTER

        return when {

            // DPAD_LEFT → sidebar
            event.keyCode == android.view.KeyEvent.KEYCODE_DPAD_LEFT &&
                    !isSearchEditing.value -> {
                // The sidebar takes focus on key down, and the key up is consumed too, so neither
                // half of the press reaches other handlers.
                if (event.action == android.view.KeyEvent.ACTION_DOWN) {
                    // Any exception from requestFocus is swallowed, and the key is still reported
                    // as handled.
                    runCatching { sidebarLiveFocusRequester.requestFocus() }
                }

                true
            }

            // DPAD_RIGHT → liste des chaînes
            event.keyCode == android.view.KeyEvent.KEYCODE_DPAD_RIGHT &&
                    !isSearchEditing.value -> {
                if (event.action == android.view.KeyEvent.ACTION_DOWN) {
                    // With no channels shown there is nothing to focus, yet right is still
                    // consumed, so focus does not leave the search field.
                    if (displayedChannels.isNotEmpty()) {
                        // This is the same call with the same arguments as the right branch of the
                        // recent-section and favorites handlers, so right behaves alike from all
                        // three entries.
                        requestSmartChannelFocusFromCategory(
                            displayedChannels = displayedChannels,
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
                }

                true
            }

            // DPAD_DOWN → catégories
            event.keyCode == android.view.KeyEvent.KEYCODE_DPAD_DOWN &&
                    !isSearchEditing.value -> {
                if (event.action == android.view.KeyEvent.ACTION_DOWN) {
                    // Gets the category target holders, the filtered categories, the
                    // pending-handoff and requestChannelFocus flags and
                    // activeCategoryFocusRequester, all shared with the rest of the screen through
                    // Compose state.
                    requestCategoryFocusStable(
                        scope = scope,
                        focusMoveVersion = focusMoveVersion,
                        lazyListState = lazyListState,
                        initialLiveFocusArea = initialLiveFocusArea,
                        displayedChannels = displayedChannels,
                        categoryFocusTargetSection = categoryFocusTargetSection,
                        filteredCategories = filteredCategories,
                        categoryFocusTargetIndex = categoryFocusTargetIndex,
                        initialLiveFocusHandoffPending = initialLiveFocusHandoffPending,
                        requestChannelFocus = requestChannelFocus,
                        activeCategoryFocusRequester = activeCategoryFocusRequester
                    )
                }

                true
            }

            // ENTER → active l’édition de la recherche
            isActivate &&
                    event.action == android.view.KeyEvent.ACTION_UP &&
                    !isSearchEditing.value -> {
                // Only flips the editing flag. From then on the arrow branches above stop
                // matching, and the back or escape branch becomes reachable.
                isSearchEditing.value = true
                true
            }

            // BACK / ESC pendant l’édition de la recherche
            (event.keyCode == android.view.KeyEvent.KEYCODE_BACK ||
                    event.keyCode == android.view.KeyEvent.KEYCODE_ESCAPE) &&
                    isSearchEditing.value -> {
                // Back handling runs on key up, once per press. The key down is consumed as well,
                // so neither half reaches other handlers.
                if (event.action == android.view.KeyEvent.ACTION_UP) {
                    // Receives isSearchEditing along with every dialog, overlay, fullscreen and
                    // menu flag, so handleBackNavigation sees the whole screen state for this
                    // press. Back or escape outside editing returns false and never reaches it.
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

                true
            }

            else -> false
        }
    }
}

// Key handling for the favorites category entry: right moves focus into the channel list,
// select/enter opens the favorites section and resets the channel list to the top.
internal class TvScreenFavoritesKeyHandler(
    private val scope: CoroutineScope,
    private val displayedChannels: List<XtreamChannel>,
    private val playingChannel: MutableState<XtreamChannel?>,
    private val lastFocusedChannelIndex: MutableState<Int>,
    private val viewModel: LiveViewModel,
    private val playlistStateKey: String,
    private val focusMoveVersion: MutableState<Int>,
    private val channelsListState: LazyListState,
    private val activeChannelFocusRequester: FocusRequester,
    private val searchQuery: String,
    private val playlist: Playlist?,
    private val context: Context,
    private val lastFocusedChannelStreamId: MutableState<Int?>,
    private val favoriteChannels: SnapshotStateList<XtreamChannel>,
    private val favoriteIds: MutableState<Set<Int>>,
    private val latestPlaylistStateKey: State<String>,
    private val catalogRepository: DomCatalogRepository,
    private val channelsByCategoryId: SnapshotStateMap<String, List<XtreamChannel>>,
    private val recentChannels: SnapshotStateList<XtreamChannel>,
    private val allChannelsCache: MutableState<List<XtreamChannel>>
) : (KeyEvent) -> Boolean {
    /**
     * Uses the Compose key API (Key and KeyEventType) rather than the native event. Right acts on
     * KeyDown and the activate keys on KeyUp, and each branch consumes both halves of its press.
     */
    override fun invoke(keyEvent: KeyEvent): Boolean {
        return when {
            keyEvent.key == Key.DirectionRight -> {
                if (keyEvent.type == KeyEventType.KeyDown) {
                    requestSmartChannelFocusFromCategory(
                        displayedChannels = displayedChannels,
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
                true
            }

            // Center, enter and numpad enter all count as activate, matching the key codes tested
            // by the other handlers.
            keyEvent.key == Key.DirectionCenter ||
            keyEvent.key == Key.Enter ||
            keyEvent.key == Key.NumPadEnter -> {
                if (keyEvent.type == KeyEventType.KeyUp) {
                    // Marks favorites as the active section and asks for it to be focused, before
                    // anything else in this press runs.
                    setActiveSectionState(
                        searchQuery = searchQuery,
                        viewModel = viewModel,
                        playlistStateKey = playlistStateKey,
                        sectionKey = "favorites",
                        focusSection = true
                    )
                    // Positional arguments follow persistLiveNavigation's order: playlist,
                    // context, focused stream id holder, playing channel holder, pending section
                    // "favorites" and pending category index 0. A null playlist is passed as is.
                    persistLiveNavigation(playlist, context, lastFocusedChannelStreamId, playingChannel, "favorites", 0)
                    // One coroutine keeps the refresh, index reset, scroll and focus preparation
                    // in this order. scrollToItem suspends, so it must be called from a coroutine.
                    scope.launch {
                        // Without a playlist the refresh is skipped, but the list is still reset
                        // to its top.
                        if (playlist != null) {
                            // Gets the favorites list and ids, the per-category, recent and
                            // all-channels caches and the playing channel. latestPlaylistStateKey
                            // is passed as State, so its value is whatever it holds when read, not
                            // when this handler was built.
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
                        // Unlike the recent-section handler, the selected index is set inside the
                        // coroutine, after the refresh call returns.
                        setSelectedChannelIndexState(viewModel, playlistStateKey, lastFocusedChannelIndex, 0)
                        channelsListState.scrollToItem(0)
                        // Runs after the scroll has finished, as in channelListScrollReset.
                        prepareChannelListAfterSectionSelection(
                            lastFocusedChannelIndex = lastFocusedChannelIndex,
                            lastFocusedChannelStreamId = lastFocusedChannelStreamId
                        )
                    }
                }
                true
            }

            else -> false
        }
    }
}
