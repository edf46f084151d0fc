package com.miberix.miberix

import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Actualisation incrémentale silencieuse des séries : recharge les catégories et leurs
 * compteurs, resynchronise la sélection puis réaffiche la section active sans demander le focus.
 */
suspend fun refreshExecuted(
    activeSection: SeriesCategoryType,
    categories: SnapshotStateList<XtreamCategory>,
    selectedCategoryIndex: Int,
    viewModel: SeriesViewModel,
    playlistStateKey: String,
    hiddenSeriesCategoryIds: Set<String>,
    categoryOrderIds: List<String>,
    currentPlaylist: Playlist,
    refreshSucceeded: Ref.BooleanRef,
    seriesRepository: SeriesRepository,
    catalogRepository: DomCatalogRepository,
    isParentalLocked: MutableState<Boolean>,
    lastFocusedCategorySection: MutableState<SeriesCategoryType>,
    lastFocusedCategoryIndex: MutableIntState,
    selectedSeries: Int,
    currentSeriesSource: SnapshotStateList<XtreamSeries>,
    normalizedSearchQuery: String,
    displayedSeries: State<List<XtreamSeries>>,
    activatedSeriesId: MutableState<Int?>,
    shouldFocusFirstSeries: MutableState<Boolean>,
    allSeries: SnapshotStateList<XtreamSeries>,
    categoryFocusTargetSection: MutableState<SeriesCategoryType>,
    categoryFocusTargetIndex: MutableIntState,
    categoryLoadRequest: MutableIntState,
    allSeriesPageSize: Int
) {
    // The previous category id is read before the category list is replaced. This lets the
    // selection be found again by id even if the server reorders categories. If the selected index
    // is out of range, the snapshot's active id is used.
    val previousCategoryId = when (activeSection) {
        SeriesCategoryType.IPTV_CATEGORY -> categories.getOrNull(selectedCategoryIndex)?.category_id
            ?: viewModel.memorySnapshotFor(playlistStateKey).activeCategoryId
        SeriesCategoryType.ALL -> viewModel.memorySnapshotFor(playlistStateKey).activeCategoryId
        else -> viewModel.memorySnapshotFor(playlistStateKey).activeCategoryId
    }
    // Fetching runs on Dispatchers.IO. The state updates that follow run back on the caller's
    // context.
    val refreshResult = withContext(Dispatchers.IO) {
        seriesScreenRefreshResult(
            seriesRepository = seriesRepository,
            currentPlaylist = currentPlaylist,
            catalogRepository = catalogRepository
        )
    }
    // An incomplete refresh returns before any state changes. Categories, counts and the snapshot
    // stay as they were, and refreshSucceeded is left unset.
    if (!refreshResult.completed) return
    // An empty server category list keeps the current categories instead of emptying the menu.
    val rawRemoteCategories = refreshResult.categories.ifEmpty { categories.toList() }
    // The menu is built from the raw list before it replaces categories. Parental filtering
    // applies after hiding and reordering.
    val menuCategories = parentalPolicyFor(isParentalLocked, rawRemoteCategories)
        .filterCategories(visibleOrderedCategoryMenu(rawRemoteCategories, hiddenSeriesCategoryIds, categoryOrderIds))
    categories.clear()
    categories.addAll(rawRemoteCategories)
    viewModel.setCategoryCounts(playlistStateKey, refreshResult.categoryCounts)
    viewModel.setSeriesSectionTotal(playlistStateKey, refreshResult.serverItemCount)
    // Identifiant de catégorie mémorisé dans l'instantané une fois la section résolue
    var snapshotCategoryId: String? = previousCategoryId
    when (activeSection) {
        SeriesCategoryType.IPTV_CATEGORY -> {
            // Match by id first. If the id is null or no longer present, take the first raw
            // category. The index is null only when the raw list is empty.
            val rawIndex = previousCategoryId
                ?.let { categoryId -> rawRemoteCategories.indexOfFirst { category -> category.category_id == categoryId } }
                ?.takeIf { it >= 0 }
                ?: rawRemoteCategories.indices.firstOrNull()
            // The view model keeps the raw index, while focus uses the menu index. Hidden and
            // locked categories shift menu positions, so the two can differ. When there is no raw
            // index, -1 is passed.
            val menuIndex = menuCategoryIndexForRawIndex(rawRemoteCategories, menuCategories, rawIndex ?: -1)
            // If no raw category exists, or the matched one is hidden or filtered out of the menu
            // (menuIndex below zero), the screen falls back to the ALL section.
            if (rawIndex != null && menuIndex >= 0) {
                val rawCategory = rawRemoteCategories[rawIndex]
                val resolvedCategoryId = rawCategory.category_id
                viewModel.setSelectedCategoryIndex(playlistStateKey, rawIndex)
                lastFocusedCategorySection.value = SeriesCategoryType.IPTV_CATEGORY
                lastFocusedCategoryIndex.intValue = menuIndex
                val refreshedCategorySeries = withContext(Dispatchers.IO) {
                    seriesScreenRefreshedCategorySeries(
                        catalogRepository = catalogRepository,
                        currentPlaylist = currentPlaylist,
                        restoredCategory = rawCategory
                    )
                }
                // requestFocus is false so this silent refresh does not move focus away from where
                // the user is.
                showSeries(
                    selectedSeries = selectedSeries, currentSeriesSource = currentSeriesSource, normalizedSearchQuery = normalizedSearchQuery, viewModel = viewModel, playlistStateKey = playlistStateKey,
                    displayedSeries = displayedSeries,
                    activatedSeriesId = activatedSeriesId,
                    shouldFocusFirstSeries = shouldFocusFirstSeries,
                    currentSection = activeSection,
                    categories = categories,
                    selectedCategoryIndex = selectedCategoryIndex,
                    allSeries = allSeries,
                    newSeries = refreshedCategorySeries,
                    requestFocus = false,
                    isActorMode = true
                )
                snapshotCategoryId = resolvedCategoryId
            } else {
                // The ALL fallback records no category id in the snapshot.
                snapshotCategoryId = null
                viewModel.setActiveSection(playlistStateKey, SeriesCategoryType.ALL)
                viewModel.setSelectedCategoryIndex(playlistStateKey, 0)
                lastFocusedCategorySection.value = SeriesCategoryType.ALL
                lastFocusedCategoryIndex.intValue = 0
                categoryFocusTargetSection.value = SeriesCategoryType.ALL
                categoryFocusTargetIndex.intValue = 0
                // Changing this counter's value lets observers of categoryLoadRequest see a new
                // load request.
                categoryLoadRequest.intValue += 1
                val firstPage = loadFirstAllSeriesPage(
                    catalogRepository = catalogRepository,
                    viewModel = viewModel,
                    playlistStateKey = playlistStateKey,
                    allSeriesPageSize = allSeriesPageSize,
                    allSeries = allSeries,
                    currentPlaylist = currentPlaylist
                )
                showSeries(
                    selectedSeries = selectedSeries, currentSeriesSource = currentSeriesSource, normalizedSearchQuery = normalizedSearchQuery, viewModel = viewModel, playlistStateKey = playlistStateKey,
                    displayedSeries = displayedSeries,
                    activatedSeriesId = activatedSeriesId,
                    shouldFocusFirstSeries = shouldFocusFirstSeries,
                    currentSection = activeSection,
                    categories = categories,
                    selectedCategoryIndex = selectedCategoryIndex,
                    allSeries = allSeries,
                    newSeries = firstPage,
                    requestFocus = false,
                    isActorMode = true
                )
            }
        }
        SeriesCategoryType.ALL -> {
            val firstPage = loadFirstAllSeriesPage(
                catalogRepository = catalogRepository,
                viewModel = viewModel,
                playlistStateKey = playlistStateKey,
                allSeriesPageSize = allSeriesPageSize,
                allSeries = allSeries,
                currentPlaylist = currentPlaylist
            )
            showSeries(
                selectedSeries = selectedSeries, currentSeriesSource = currentSeriesSource, normalizedSearchQuery = normalizedSearchQuery, viewModel = viewModel, playlistStateKey = playlistStateKey,
                displayedSeries = displayedSeries,
                activatedSeriesId = activatedSeriesId,
                shouldFocusFirstSeries = shouldFocusFirstSeries,
                currentSection = activeSection,
                categories = categories,
                selectedCategoryIndex = selectedCategoryIndex,
                allSeries = allSeries,
                newSeries = firstPage,
                requestFocus = false,
                isActorMode = true
            )
        }
        // Recent and favorite lists are not refetched here; only the snapshot below is rewritten.
        SeriesCategoryType.RECENT -> Unit
        SeriesCategoryType.FAVORITES -> Unit
    }
    updateSeriesMemorySnapshot(
        viewModel = viewModel,
        playlistStateKey = playlistStateKey,
        currentSection = activeSection,
        categories = categories,
        selectedCategoryIndex = selectedCategoryIndex,
        currentSeriesSource = currentSeriesSource,
        allSeries = allSeries,
        activeCategoryId = snapshotCategoryId,
        useGivenCategoryId = true
    )
    // Reached only when every step above has run.
    refreshSucceeded.element = true
    Log.d(
        "DOMPLAYER_SERIES",
        "Actualisation incrementale terminee: serveur=${refreshResult.serverItemCount}, nouveaux=${refreshResult.insertedCount}, modifies=${refreshResult.updatedCount}, identiques=${refreshResult.unchangedCount}"
    )
}

internal suspend fun refreshExecuted(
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
                            filteredCategories.value[activeCategoryIndex].category_id
                        } else null
                        // Falls back to the playing channel when the selected index is out of
                        // range, so the same stream can be reselected after the refresh.
                        val selectedStreamId = displayedChannels.getOrNull(selectedChannelIndex)?.stream_id
                            ?: playingChannel.value?.stream_id
                        // Only xtream and m3u/m3u8 playlists are refreshed; any other type yields
                        // no channels and stops at the empty check.
                        val (freshCategories, freshChannels) = if (currentPlaylist.type.equals("xtream", true)) {
                            val refreshedCategories = withContext(Dispatchers.IO) {
                                fetchLiveCategories(currentPlaylist)
                            }
                            val refreshedChannels = withContext(Dispatchers.IO) {
                                fetchLiveChannels(currentPlaylist)
                            }
                            refreshedCategories to refreshedChannels
                        } else if (currentPlaylist.type.equals("m3u", true) || currentPlaylist.type.equals("m3u8", true)) {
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
                        categories.clear()
                        categories.addAll(safeCategories)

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
                        if (activeSection == "category" && safeCategoryIndex >= 0) {
                            viewModel.setActiveCategoryIndex(playlistStateKey, safeCategoryIndex)
                            categoryFocusTargetIndex.value = safeCategoryIndex
                        } else if (activeSection == "category" && safeFilteredCategories.isEmpty()) {
                            setActiveSectionState(searchQuery, viewModel, playlistStateKey, "all", false)
                            viewModel.setActiveCategoryIndex(playlistStateKey, 0)
                            categoryFocusTargetIndex.value = 0
                        }

                        val safeActiveSection = if (activeSection == "category" && safeFilteredCategories.isEmpty()) "all" else activeSection
                        val safeActiveCategoryId = safeCategoryIndex
                            .takeIf { it >= 0 }
                            ?.let { safeFilteredCategories[it].category_id }
                        // Only the active category's channels are stored again. An empty match is
                        // not stored.
                        channelsByCategoryId.clear()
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
                        viewModel.updateAllChannelsPagination(
                            refreshPlaylistKey,
                            sourceForAllChannels.size,
                            sourceForAllChannels.size >= uniqueFreshChannels.size,
                            uniqueFreshChannels.size
                        )
                        // Counts come from the full channel list, not from the possibly truncated
                        // page.
                        val categoryCounts = uniqueFreshChannels.groupingBy { it.category_id }.eachCount()
                        viewModel.setChannelCounts(refreshPlaylistKey, categoryCounts)

                        favoriteChannels.clear()
                        favoriteChannels.addAll(uniqueFreshChannels.filter { it.stream_id in favoriteIds.value })

                        val baseChannels = when (safeActiveSection) {
                            "favorites" -> favoriteChannels
                            "recent" -> recentChannels
                            "playing" -> playingChannel.value?.let { listOf(it) } ?: emptyList()
                            "all" -> sourceForAllChannels
                            "category" -> safeActiveCategoryId?.let { channelsByCategoryId[it] } ?: emptyList()
                            else -> emptyList()
                        }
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
                        setSelectedChannelIndexState(viewModel, playlistStateKey, lastFocusedChannelIndex, preservedChannelIndex)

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
                        Log.d("DOMPLAYER_LIVE", "Actualisation silencieuse terminee: categories=${safeCategories.size}, chaines=${uniqueFreshChannels.size}")
}
