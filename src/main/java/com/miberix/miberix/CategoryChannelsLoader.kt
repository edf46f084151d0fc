/*
 * Loads the channels for a chosen category and then resets the channel list to its top. When a
 * playlist is present and channelsByCategoryId has no entry for the category id, it calls
 * loadLiveCategorySmart, passing the shared states along. setLoadingState is called with true only
 * through the onLoadStarted callback, and with false in finally. After that, whether or not a load
 * ran, the selected index is set to 0, the list is scrolled to item 0, and
 * prepareChannelListAfterSectionSelection runs. It suspends, so it must be invoked from a
 * coroutine.
 */
package com.miberix.miberix

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope

class CategoryChannelsLoader(
    private val category: XtreamCategory,
    private val playlist: Playlist?,
    private val channelsByCategoryId: SnapshotStateMap<String, List<XtreamChannel>>,
    private val channelsListState: LazyListState,
    private val viewModel: LiveViewModel,
    private val playlistStateKey: String,
    private val latestPlaylistStateKey: State<String>,
    private val catalogRepository: DomCatalogRepository,
    private val allChannelsFullyLoaded: Boolean,
    private val categories: SnapshotStateList<XtreamCategory>,
    private val activeSection: String,
    private val activeCategoryIndex: Int,
    private val allChannelsCache: MutableState<List<XtreamChannel>>,
    private val filteredCategories: State<List<XtreamCategory>>,
    private val scope: CoroutineScope,
    private val favoriteChannels: SnapshotStateList<XtreamChannel>,
    private val favoriteIds: MutableState<Set<Int>>,
    private val recentChannels: SnapshotStateList<XtreamChannel>,
    private val playingChannel: MutableState<XtreamChannel?>,
    private val lastFocusedChannelIndex: MutableState<Int>,
    private val lastFocusedChannelStreamId: MutableState<Int?>,
) {
    suspend operator fun invoke() {
        val categoryId = category.category_id
        // Any list already stored for the id, even an empty one, skips the fetch. A null playlist
        // skips it too, but the reset steps below still run.
        if (playlist != null && channelsByCategoryId[categoryId] == null) {
            // Captured and set by the onLoadStarted lambda, so finally knows whether loading was
            // ever switched on.
            var loadStarted = false
            try {
                loadLiveCategorySmart(
                    channelsByCategoryId = channelsByCategoryId,
                    latestPlaylistStateKey = latestPlaylistStateKey,
                    catalogRepository = catalogRepository,
                    allChannelsFullyLoaded = allChannelsFullyLoaded,
                    categories = categories,
                    viewModel = viewModel,
                    activeSection = activeSection,
                    activeCategoryIndex = activeCategoryIndex,
                    allChannelsCache = allChannelsCache,
                    filteredCategories = filteredCategories,
                    scope = scope,
                    playlistStateKey = playlistStateKey,
                    favoriteChannels = favoriteChannels,
                    favoriteIds = favoriteIds,
                    recentChannels = recentChannels,
                    playingChannel = playingChannel,
                    playlist = playlist,
                    categoryId = categoryId,
                    onLoadStarted = {
                        loadStarted = true
                        setLoadingState(viewModel, playlistStateKey, true)
                    },
                )
            } finally {
                // Pairs each true with exactly one false, even when loading throws; the exception
                // still propagates after this. If the load never started, the loading state is
                // left as it was.
                if (loadStarted) setLoadingState(viewModel, playlistStateKey, false)
            }
        }

        // Runs for cached and freshly loaded categories alike, so picking a category always starts
        // at the first channel.
        setSelectedChannelIndexState(viewModel, playlistStateKey, lastFocusedChannelIndex, 0)
        channelsListState.scrollToItem(0, 0)
        prepareChannelListAfterSectionSelection(
            lastFocusedChannelIndex = lastFocusedChannelIndex,
            lastFocusedChannelStreamId = lastFocusedChannelStreamId,
        )
    }
}
