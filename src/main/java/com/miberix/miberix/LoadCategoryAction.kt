/*
 * Loads a category's channels on demand and then resets the channel list to its top. When a
 * playlist is present and the category has no entry yet in channelsByCategoryId, it awaits
 * loadLiveCategorySmart. That call reports through onLoadStarted when it raises the loading
 * overlay, and a finally block lowers the overlay again only in that case, even if the load
 * throws. After a successful load, or when no load was needed, the selected index goes to zero,
 * the list scrolls to the first item, and the last-focused state is prepared for the new section.
 */
package com.miberix.miberix

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope

internal class LoadCategoryAction(
    private val category: XtreamCategory,
    private val playlist: Playlist?,
    private val channelsByCategoryId: SnapshotStateMap<String, List<XtreamChannel>>,
    private val channelsListState: LazyListState,
    private val viewModel: LiveViewModel,
    private val playlistStateKey: String,
    private val latestPlaylistStateKeyState: State<String>,
    private val catalogRepository: DomCatalogRepository,
    private val allChannelsFullyLoaded: Boolean,
    private val categories: SnapshotStateList<XtreamCategory>,
    private val activeSection: String,
    private val activeCategoryIndex: Int,
    private val allChannelsCacheState: MutableState<List<XtreamChannel>>,
    private val filteredCategoriesState: State<List<XtreamCategory>>,
    private val scope: CoroutineScope,
    private val favoriteChannels: SnapshotStateList<XtreamChannel>,
    private val favoriteIdsState: MutableState<Set<Int>>,
    private val recentChannels: SnapshotStateList<XtreamChannel>,
    private val playingChannelState: MutableState<XtreamChannel?>,
    private val lastFocusedChannelIndexState: MutableState<Int>,
    private val lastFocusedChannelStreamIdState: MutableState<Int?>
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(coroutineScope: CoroutineScope) {
        val categoryId = category.category_id
        // A null map entry means the category is not loaded yet. An entry holding an empty list
        // counts as loaded, so that category is not fetched again. With a null playlist, the load
        // is skipped and only the list reset below runs.
        if (playlist != null && channelsByCategoryId[categoryId] == null) {
            // Only clear the loading overlay if this load turned it on.
            var categoryLoadOverlayStarted = false
            try {
                // This call suspends until the load ends. If it returns without calling
                // onLoadStarted, for example when no overlay was needed, the flag stays false and
                // the finally block leaves the loading state untouched.
                loadLiveCategorySmart(
                    channelsByCategoryId = channelsByCategoryId,
                    latestPlaylistStateKey = latestPlaylistStateKeyState,
                    catalogRepository = catalogRepository,
                    allChannelsFullyLoaded = allChannelsFullyLoaded,
                    categories = categories,
                    viewModel = viewModel,
                    activeSection = activeSection,
                    activeCategoryIndex = activeCategoryIndex,
                    allChannelsCache = allChannelsCacheState,
                    filteredCategories = filteredCategoriesState,
                    scope = scope,
                    playlistStateKey = playlistStateKey,
                    favoriteChannels = favoriteChannels,
                    favoriteIds = favoriteIdsState,
                    recentChannels = recentChannels,
                    playingChannel = playingChannelState,
                    playlist = playlist,
                    categoryId = categoryId,
                    onLoadStarted = {
                        categoryLoadOverlayStarted = true
                        setLoadingState(viewModel, playlistStateKey, true)
                    }
                )

            } finally {
                if (categoryLoadOverlayStarted) {
                    setLoadingState(viewModel, playlistStateKey, false)
                }

            }
        }

        // These steps run after the load has finished, so the reset applies to the newly filled
        // list. If loadLiveCategorySmart throws, the exception leaves invoke after the finally
        // block, and these steps do not run.
        setSelectedChannelIndexState(viewModel, playlistStateKey, lastFocusedChannelIndexState, 0)
        // scrollToItem is a suspending LazyListState call, which is why invoke is a suspend
        // function run inside a coroutine.
        channelsListState.scrollToItem(0)
        prepareChannelListAfterSectionSelection(
            lastFocusedChannelIndexState,
            lastFocusedChannelStreamIdState
        )
    }
}
