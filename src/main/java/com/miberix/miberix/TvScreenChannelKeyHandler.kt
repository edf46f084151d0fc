/*
 * Handles D-pad key events for the category list; the class is itself a (KeyEvent) -> Boolean, so
 * an instance can be passed straight to a key-event modifier. It owns no state: every list, map
 * and state holder comes from the caller and is only read or written through, so changes show up
 * in the caller's composition. A Right key hands control to requestSmartChannelFocusFromCategory.
 * A center or Enter key first records the "all" section synchronously, then launches a coroutine
 * that loads the first page when a playlist exists, resets the selected index to 0 and scrolls to
 * the top. Any other key is left unconsumed.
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

// Category list key handler: right moves focus into the channels, center/enter switches to the "all" section.
internal class TvScreenChannelKeyHandler(
    private val scope: CoroutineScope,
    private val displayedChannels: List<XtreamChannel>,
    private val playingChannelState: MutableState<XtreamChannel?>,
    private val lastFocusedChannelIndexState: MutableState<Int>,
    private val viewModel: LiveViewModel,
    private val playlistStateKey: String?,
    private val focusMoveVersionState: MutableState<Int>,
    private val channelsListState: LazyListState,
    private val activeChannelFocusRequester: FocusRequester,
    private val searchQuery: String,
    private val playlist: Playlist?,
    private val context: Context,
    private val lastFocusedChannelStreamIdState: MutableState<Int?>,
    private val allChannelsCacheState: MutableState<List<XtreamChannel>>,
    private val catalogRepository: DomCatalogRepository,
    private val liveChannelSortMode: DomLiveChannelSort,
    private val allChannelsPageSize: Int,
    private val latestPlaylistStateKeyState: State<String?>,
    private val allChannelsFullyLoaded: Boolean,
    private val categories: SnapshotStateList<XtreamCategory>,
    private val channelsByCategoryId: SnapshotStateMap<String, List<XtreamChannel>>,
    private val activeSection: String,
    private val activeCategoryIndex: Int,
    private val filteredCategoriesState: State<List<XtreamCategory>>,
    private val favoriteChannels: SnapshotStateList<XtreamChannel>,
    private val favoriteIdsState: MutableState<Set<Int>>,
    private val recentChannels: SnapshotStateList<XtreamChannel>
) : (KeyEvent) -> Boolean {
    // Returning true consumes both the down and the up event of a handled key, so neither half
    // leaks to other handlers; false for any other key lets default focus traversal act.
    override fun invoke(event: KeyEvent): Boolean = when {
        event.key == Key.DirectionRight -> {
            // Acting only on KeyDown means the move fires on press, while the matching KeyUp is
            // still swallowed by the true below.
            if (event.type == KeyEventType.KeyDown) {
                requestSmartChannelFocusFromCategory(
                    displayedChannels,
                    scope,
                    playingChannelState,
                    lastFocusedChannelIndexState,
                    viewModel,
                    playlistStateKey,
                    focusMoveVersionState,
                    channelsListState,
                    activeChannelFocusRequester
                )
            }
            // Consumed even for KeyUp so the release is not treated as a separate focus move by
            // the framework.
            true
        }

        // Three keys are treated alike: the D-pad center, the main Enter key and the numeric-pad
        // Enter key.
        event.key == Key.DirectionCenter || event.key == Key.Enter || event.key == Key.NumPadEnter -> {
            // The KeyDown of these keys is consumed with no action, so the section switch happens
            // once, on release.
            if (event.type == KeyEventType.KeyUp) {
                setActiveSectionState(searchQuery, viewModel, playlistStateKey, "all", true)
                // Navigation is persisted as section "all" at index 0 before the coroutine starts,
                // so the saved position is already set even if the loading below is slow or
                // cancelled.
                persistLiveNavigation(playlist, context, lastFocusedChannelStreamIdState, playingChannelState, "all", 0)
                // The rest runs in a coroutine because scrollToItem is a suspend function; the
                // handler itself returns true at once.
                scope.launch {
                    // With no playlist, loading is skipped, but the index reset and scroll below
                    // still run.
                    if (playlist != null) {
                        // activeSection and activeCategoryIndex are plain values fixed when this
                        // handler was built, so they carry the section seen at that time, not the
                        // "all" just set above.
                        ensureFirstAllChannelsPage(
                            allChannelsCacheState = allChannelsCacheState,
                            viewModel = viewModel,
                            catalogRepository = catalogRepository,
                            liveChannelSortMode = liveChannelSortMode,
                            allChannelsPageSize = allChannelsPageSize,
                            latestPlaylistStateKeyState = latestPlaylistStateKeyState,
                            allChannelsFullyLoaded = allChannelsFullyLoaded,
                            categories = categories,
                            channelsByCategoryId = channelsByCategoryId,
                            activeSection = activeSection,
                            activeCategoryIndex = activeCategoryIndex,
                            filteredCategoriesState = filteredCategoriesState,
                            scope = scope,
                            playlistStateKey = playlistStateKey,
                            favoriteChannels = favoriteChannels,
                            favoriteIdsState = favoriteIdsState,
                            recentChannels = recentChannels,
                            playingChannelState = playingChannelState,
                            playlist = playlist
                        )
                    }
                    // Runs only after the page load has returned, so index 0 and the scroll apply
                    // to the list as loaded.
                    setSelectedChannelIndexState(viewModel, playlistStateKey, lastFocusedChannelIndexState, 0)
                    channelsListState.scrollToItem(0)
                    // Called last, after the scroll has completed.
                    prepareChannelListAfterSectionSelection(lastFocusedChannelIndexState, lastFocusedChannelStreamIdState)
                }
            }
            true
        }

        else -> false
    }
}
