/*
 * Runs the reset sequence for the channel list as one suspending step, with all state supplied by
 * the caller and only passed through. Invoking it loads the first all-channels page when a
 * playlist exists, then sets the selected index to 0, scrolls the list to the top and calls
 * prepareChannelListAfterSectionSelection, in that order. It launches nothing itself: it must be
 * called from a coroutine, and cancelling that coroutine stops it between steps. The sequence
 * matches the Enter branch of TvScreenChannelKeyHandler without the section change and
 * persistence.
 */
package com.miberix.miberix

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope

// Loads the first all-channels page, then resets the channel selection and scrolls the list to the top.
internal class TvScreenFirstPageReload(
    private val playlist: Playlist?,
    private val channelsListState: LazyListState,
    private val allChannelsCacheState: MutableState<List<XtreamChannel>>,
    private val viewModel: LiveViewModel,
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
    private val scope: CoroutineScope,
    private val playlistStateKey: String?,
    private val favoriteChannels: SnapshotStateList<XtreamChannel>,
    private val favoriteIdsState: MutableState<Set<Int>>,
    private val recentChannels: SnapshotStateList<XtreamChannel>,
    private val playingChannelState: MutableState<XtreamChannel?>,
    private val lastFocusedChannelIndexState: MutableState<Int>,
    private val lastFocusedChannelStreamIdState: MutableState<Int?>
) {
    /**
     * As a suspend operator, an instance is called like a function inside a coroutine, and each
     * step below completes before the next begins.
     */
    suspend operator fun invoke() {
        // A null playlist skips loading only; the selection reset and scroll still happen.
        if (playlist != null) {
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
        // Index 0 is set after loading so it refers to the first item of the freshly loaded list.
        setSelectedChannelIndexState(viewModel, playlistStateKey, lastFocusedChannelIndexState, 0)
        // scrollToItem jumps without animation and suspends until the list has moved.
        channelsListState.scrollToItem(0)
        // Runs after the scroll, so it sees the list already at the top.
        prepareChannelListAfterSectionSelection(lastFocusedChannelIndexState, lastFocusedChannelStreamIdState)
    }
}
