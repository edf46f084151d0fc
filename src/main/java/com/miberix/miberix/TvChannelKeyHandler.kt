/*
 * Handles key events on a category row of the TV live screen. On key down, right arrow asks
 * requestSmartChannelFocusFromCategory to move focus into the channel list. The matching key up is
 * consumed too, so nothing else reacts to it. Center, Enter or NumPadEnter on key up selects this
 * category: it switches the section to "category", sets the active category index to this row,
 * persists that navigation, and launches LoadCategoryAction in scope to load channels and reset
 * the list. Returning false for any other key lets it fall through to default handling.
 */
package com.miberix.miberix

import android.content.Context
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

internal class TvChannelKeyHandler(
    private val index: Int,
    private val scope: CoroutineScope,
    private val displayedChannels: List<XtreamChannel>,
    private val playingChannelState: MutableState<XtreamChannel?>,
    private val lastFocusedChannelIndexState: MutableState<Int>,
    private val viewModel: LiveViewModel,
    private val playlistStateKey: String,
    private val focusMoveVersionState: MutableState<Int>,
    private val channelsListState: LazyListState,
    private val activeChannelFocusRequester: FocusRequester,
    private val searchQuery: String,
    private val playlist: Playlist?,
    private val context: Context,
    private val lastFocusedChannelStreamIdState: MutableState<Int?>,
    private val category: XtreamCategory,
    private val channelsByCategoryId: SnapshotStateMap<String, List<XtreamChannel>>,
    private val latestPlaylistStateKeyState: State<String>,
    private val catalogRepository: DomCatalogRepository,
    private val allChannelsFullyLoaded: Boolean,
    private val categories: SnapshotStateList<XtreamCategory>,
    private val activeSection: String,
    private val activeCategoryIndex: Int,
    private val allChannelsCacheState: MutableState<List<XtreamChannel>>,
    private val filteredCategoriesState: State<List<XtreamCategory>>,
    private val favoriteChannels: SnapshotStateList<XtreamChannel>,
    private val favoriteIdsState: MutableState<Set<Int>>,
    private val recentChannels: SnapshotStateList<XtreamChannel>
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        return when {
            // Acting only on KeyDown makes one press move focus once.
            keyEvent.key == Key.DirectionRight -> {
                if (keyEvent.type == KeyEventType.KeyDown) {
                    requestSmartChannelFocusFromCategory(
                        displayedChannels = displayedChannels,
                        scope = scope,
                        playingChannel = playingChannelState,
                        lastFocusedChannelIndex = lastFocusedChannelIndexState,
                        viewModel = viewModel,
                        playlistStateKey = playlistStateKey,
                        focusMoveVersion = focusMoveVersionState,
                        channelsListState = channelsListState,
                        activeChannelFocusRequester = activeChannelFocusRequester
                    )
                }
                // Consuming both the down and up events keeps the default focus search from also
                // moving focus right on its own.
                true
            }

            // The remote's center button and both Enter keys are treated alike as confirm.
            keyEvent.key == Key.DirectionCenter || keyEvent.key == Key.Enter || keyEvent.key == Key.NumPadEnter -> {
                // Selection waits for KeyUp, so repeated KeyDown events from a held key do not
                // start repeated loads. Those KeyDown events are still consumed below.
                if (keyEvent.type == KeyEventType.KeyUp) {
                    setActiveSectionState(searchQuery, viewModel, playlistStateKey, "category", true)
                    setActiveCategoryIndexState(viewModel, playlistStateKey, index)
                    // The new section and index are passed as literals because the activeSection
                    // and activeCategoryIndex fields still hold the values captured when this
                    // handler was built.
                    persistLiveNavigation(
                        playlist = playlist,
                        context = context,
                        lastFocusedChannelStreamIdState = lastFocusedChannelStreamIdState,
                        playingChannelState = playingChannelState,
                        pendingSection = "category",
                        pendingCategoryIndex = index
                    )

                    // Loading suspends on the repository and on scrollToItem, so it is launched in
                    // scope, and the handler returns true at once without waiting.
                    scope.launch {
                        // The action is invoked with the launched coroutine's own scope as its
                        // argument, while the outer scope is also passed as a field and forwarded
                        // to loadLiveCategorySmart.
                        LoadCategoryAction(
                            category = category,
                            playlist = playlist,
                            channelsByCategoryId = channelsByCategoryId,
                            channelsListState = channelsListState,
                            viewModel = viewModel,
                            playlistStateKey = playlistStateKey,
                            latestPlaylistStateKeyState = latestPlaylistStateKeyState,
                            catalogRepository = catalogRepository,
                            allChannelsFullyLoaded = allChannelsFullyLoaded,
                            categories = categories,
                            activeSection = activeSection,
                            activeCategoryIndex = activeCategoryIndex,
                            allChannelsCacheState = allChannelsCacheState,
                            filteredCategoriesState = filteredCategoriesState,
                            scope = scope,
                            favoriteChannels = favoriteChannels,
                            favoriteIdsState = favoriteIdsState,
                            recentChannels = recentChannels,
                            playingChannelState = playingChannelState,
                            lastFocusedChannelIndexState = lastFocusedChannelIndexState,
                            lastFocusedChannelStreamIdState = lastFocusedChannelStreamIdState
                        )(this)
                    }
                }
                true
            }

            else -> false
        }
    }
}
