/*
 * Fetches a fresh live catalog for the current playlist, saves it through the catalog repository,
 * then rewrites the caller's snapshot lists and maps and the view model so that the current
 * section, category and channel survive the swap. The order is fixed: fetch, deduplicate and
 * check, save on IO, check the playlist key again, and only then change UI state, so a stale or
 * empty download never reaches the screen. Category indices always refer to the filtered menu,
 * never to the raw list. refreshSucceeded is the only result handed back.
 */
package com.miberix.miberix

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The live-TV version of the silent refresh: the server's categories and channels are saved to
 * Room, then the menus, the active section's list and the selection are rebuilt from them.
 */
internal suspend fun refreshLiveCatalog(
    activeSection: String,
    activeCategoryIndex: Int,
    displayedChannels: List<XtreamChannel>,
    selectedChannelIndex: Int,
    currentPlaylist: Playlist,
    refreshPlaylistKey: String,
    hiddenLiveCategoryIds: Set<String>,
    categoryOrderIds: List<String>,
    categories: SnapshotStateList<XtreamCategory>,
    channelsByCategoryId: SnapshotStateMap<String, List<XtreamChannel>>,
    liveChannelSortMode: DomLiveChannelSort,
    allChannelsPageSize: Int,
    viewModel: LiveViewModel,
    favoriteChannels: SnapshotStateList<XtreamChannel>,
    recentChannels: SnapshotStateList<XtreamChannel>,
    language: DomAppLanguage,
    refreshSucceeded: Ref.BooleanRef,
    filteredCategories: State<List<XtreamCategory>>,
    playingChannel: MutableState<XtreamChannel?>,
    latestPlaylistStateKey: State<String>,
    catalogRepository: DomCatalogRepository,
    isParentalLocked: MutableState<Boolean>,
    playlistStateKey: String,
    categoryFocusTargetIndex: MutableState<Int?>,
    searchQuery: String,
    allChannelsCache: MutableState<List<XtreamChannel>>,
    favoriteIds: MutableState<Set<Int>>,
    lastFocusedChannelIndex: MutableState<Int>
) {
                        // Capture the active category by id before the category list is replaced,
                        // so the selection can be found again even if its position moves.
                        val activeCategoryId = if (activeSection == "category" && activeCategoryIndex in filteredCategories.value.indices) {
                            // The indices check runs on the filtered menu, so an index left over
                            // from a longer menu gives null instead of throwing.
                            filteredCategories.value[activeCategoryIndex].category_id
                        } else null
                        // Falls back to the playing channel when the selected index is out of
                        // range, so the same stream can be reselected after the refresh.
                        val selectedStreamId = displayedChannels.getOrNull(selectedChannelIndex)?.stream_id
                            ?: playingChannel.value?.stream_id
                        // Only xtream and m3u/m3u8 playlists are refreshed; any other type yields
                        // no channels and stops at the empty check.
                        val (freshCategories, freshChannels) = if (currentPlaylist.type.equals("xtream", true)) {
                            // Categories and then channels are fetched one after the other, each
                            // on IO. If either throws, the exception leaves this function before
                            // any state is written.
                            val refreshedCategories = withContext(Dispatchers.IO) {
                                fetchLiveCategories(currentPlaylist)
                            }
                            val refreshedChannels = withContext(Dispatchers.IO) {
                                fetchLiveChannels(currentPlaylist)
                            }
                            refreshedCategories to refreshedChannels
                        } else if (currentPlaylist.type.equals("m3u", true) || currentPlaylist.type.equals("m3u8", true)) {
                            // A single parse of the m3u source yields both the categories and the
                            // channels.
                            val m3uData = withContext(Dispatchers.IO) {
                                parsePlaylistData(currentPlaylist)
                            }
                            m3uData.categories to m3uData.channels
                        } else {
                            emptyList<XtreamCategory>() to emptyList()
                        }
                        // Keeps the first channel for each stream_id. An empty result returns
                        // before any state is touched, so refreshSucceeded stays false.
                        val uniqueFreshChannels = freshChannels.distinctBy { it.stream_id }
                        if (uniqueFreshChannels.isEmpty()) {
                            return
                        }
                        // The user may have switched playlists during the download; such results
                        // must not overwrite the new playlist's state.
                        if (refreshPlaylistKey != latestPlaylistStateKey.value) {
                            return
                        }

                        // An empty category response keeps the categories already shown instead of
                        // wiping the menu.
                        val safeCategories = freshCategories.ifEmpty { categories.toList() }
                        // Only the deduplicated channels are saved, and this happens before any
                        // in-memory state is replaced.
                        withContext(Dispatchers.IO) {
                            saveRefreshedLiveChannels(catalogRepository, refreshPlaylistKey, safeCategories, uniqueFreshChannels)
                        }
                        // The active playlist may have changed while the catalog was being saved
                        if (refreshPlaylistKey != latestPlaylistStateKey.value) {
                            return
                        }
                        // Category indices used below refer to this hidden-removed, reordered,
                        // parental-filtered menu, not to safeCategories.
                        val safeFilteredCategories = parentalPolicyFor(isParentalLocked, safeCategories).filterCategories(
                            visibleOrderedCategoryMenu(safeCategories, hiddenLiveCategoryIds, categoryOrderIds)
                        )
                        // categories receives the unfiltered list; all index work below uses
                        // safeFilteredCategories instead.
                        categories.clear()
                        categories.addAll(safeCategories)

                        // Null when no category was active or when the old category is missing
                        // from the new menu.
                        val preservedCategoryIndex = activeCategoryId
                            ?.let { id -> safeFilteredCategories.indexOfFirst { it.category_id == id }.takeIf { it >= 0 } }
                        // Outside the category section the index is -1. Otherwise the old
                        // category's new position is used, falling back to the first visible
                        // category.
                        val safeCategoryIndex = when {
                            activeSection != "category" -> -1
                            preservedCategoryIndex != null -> preservedCategoryIndex
                            safeFilteredCategories.isNotEmpty() -> 0
                            else -> -1
                        }
                        // A kept or fallback index is written both to the view model and to the
                        // focus target.
                        if (activeSection == "category" && safeCategoryIndex >= 0) {
                            viewModel.setActiveCategoryIndex(playlistStateKey, safeCategoryIndex)
                            categoryFocusTargetIndex.value = safeCategoryIndex
                        } else if (activeSection == "category" && safeFilteredCategories.isEmpty()) {
                            // With no visible category left, the section switches to all and the
                            // category index resets to 0.
                            setActiveSectionState(searchQuery, viewModel, playlistStateKey, "all", false)
                            viewModel.setActiveCategoryIndex(playlistStateKey, 0)
                            categoryFocusTargetIndex.value = 0
                        }

                        // Must agree with the branch above: from here on, a category section with
                        // an empty menu is treated as all.
                        val safeActiveSection = if (activeSection == "category" && safeFilteredCategories.isEmpty()) "all" else activeSection
                        // For example, an index of 2 takes the third entry of the filtered menu,
                        // and -1 gives null.
                        val safeActiveCategoryId = safeCategoryIndex
                            .takeIf { it >= 0 }
                            ?.let { safeFilteredCategories[it].category_id }
                        // Only the active category's channels are stored again. An empty match is
                        // not stored.
                        channelsByCategoryId.clear()
                        // The !! below holds because that let runs only after safeActiveCategoryId
                        // has proved non-null.
                        safeActiveCategoryId
                            ?.let { categoryId -> uniqueFreshChannels.filter { it.category_id == categoryId } }
                            ?.takeIf { it.isNotEmpty() }
                            ?.let { channelsByCategoryId[safeActiveCategoryId!!] = it }

                        // In PROVIDER mode only the first page is held. For example, 5000 channels
                        // with a page size of 200 cache 200, and the "all loaded" argument is
                        // false.
                        val sourceForAllChannels = if (liveChannelSortMode == DomLiveChannelSort.PROVIDER) {
                            uniqueFreshChannels.take(allChannelsPageSize)
                        } else {
                            uniqueFreshChannels
                        }
                        allChannelsCache.value = sourceForAllChannels
                        // The arguments are the key, the loaded count, whether everything is
                        // loaded, and the total. Outside PROVIDER mode 5000 channels pass 5000,
                        // true and 5000.
                        viewModel.updateAllChannelsPagination(
                            refreshPlaylistKey,
                            sourceForAllChannels.size,
                            sourceForAllChannels.size >= uniqueFreshChannels.size,
                            uniqueFreshChannels.size
                        )
                        // Counts come from the full channel list, not from the possibly truncated
                        // page.
                        val categoryCounts = uniqueFreshChannels.groupingBy { it.category_id }.eachCount()
                        // For example, channels in categories a, a and b give a to 2 and b to 1.
                        viewModel.setChannelCounts(refreshPlaylistKey, categoryCounts)

                        // Favourites are rebuilt from the fresh catalog in its order, so a
                        // favourite id missing from it drops out of the list while favoriteIds
                        // stays unchanged.
                        favoriteChannels.clear()
                        favoriteChannels.addAll(uniqueFreshChannels.filter { it.stream_id in favoriteIds.value })

                        // recent is used as it stands rather than rebuilt from the fresh channels,
                        // and category reads the map filled above, so a category with no match
                        // shows nothing.
                        val baseChannels = when (safeActiveSection) {
                            "favorites" -> favoriteChannels
                            "recent" -> recentChannels
                            "playing" -> playingChannel.value?.let { listOf(it) } ?: emptyList()
                            "all" -> sourceForAllChannels
                            "category" -> safeActiveCategoryId?.let { channelsByCategoryId[it] } ?: emptyList()
                            else -> emptyList()
                        }
                        // Parental filtering uses the refreshed categories and runs before the
                        // sort, which follows the section, the sort mode and the language's
                        // locale.
                        val freshDisplayedChannels = sortLiveChannelsForSection(
                            parentalPolicyFor(isParentalLocked, safeCategories).filterChannels(baseChannels),
                            safeActiveSection,
                            liveChannelSortMode,
                            language.locale
                        )
                        // Reselects by stream id when possible. Otherwise the old index is
                        // clamped, so index 12 with 5 channels becomes 4, and an empty list gives
                        // 0.
                        val preservedChannelIndex = selectedStreamId
                            ?.let { id -> freshDisplayedChannels.indexOfFirst { it.stream_id == id }.takeIf { it >= 0 } }
                            ?: selectedChannelIndex.coerceIn(0, (freshDisplayedChannels.size - 1).coerceAtLeast(0))
                        // Selection and the active category are stored under playlistStateKey,
                        // while pagination and counts above use refreshPlaylistKey.
                        setSelectedChannelIndexState(viewModel, playlistStateKey, lastFocusedChannelIndex, preservedChannelIndex)

                        // allChannels is passed only when the whole list was kept, so a truncated
                        // PROVIDER page is never cached as the full list, and channelsByCategory
                        // holds at most the active category.
                        TvCache.updateFromRoomOrNetwork(
                            playlistKey = domCacheKey(currentPlaylist),
                            baseUrl = currentPlaylist.server,
                            categories = safeCategories,
                            allChannels = sourceForAllChannels.takeIf { sourceForAllChannels.size >= uniqueFreshChannels.size },
                            channelsByCategory = channelsByCategoryId.toMap()
                        )

                        // Set only after every step has finished. Each early return leaves it
                        // false.
                        refreshSucceeded.element = true
                        // Logs the category and channel totals once a full run has completed.
                        Log.d("DOMPLAYER_LIVE", "Actualisation silencieuse terminee: categories=${safeCategories.size}, chaines=${uniqueFreshChannels.size}")
}
