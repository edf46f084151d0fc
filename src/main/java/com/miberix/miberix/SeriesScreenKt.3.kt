package com.miberix.miberix

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Callbacks that the series screen hands to its child views: actor pages, category
// and series focus handling, search and navigation saves, and small state helpers.

internal fun actorSeriesIndexChanged(
    detailIndex: MutableIntState,
    index: Int
) {
    setDetailIndex(detailIndex, index)
}

internal fun openActorSeriesFromPage(
    parentalPolicy: State<DomParentalContentPolicy>,
    actorSeriesIndex: MutableIntState,
    actorPageVisible: MutableState<Boolean>,
    actorSourceSeries: MutableState<XtreamSeries?>,
    detailRequest: MutableIntState,
    playlist: Playlist?,
    recentSeries: SnapshotStateList<XtreamSeries>,
    context: Context,
    currentSection: SeriesCategoryType,
    gridColumns: Int,
    displayedSeries: SnapshotStateList<XtreamSeries>,
    cacheKey: String,
    model: SeriesViewModel,
    profileKey: String,
    visibleSeries: State<List<XtreamSeries>>,
    lastOpenedSeriesId: MutableState<Int?>,
    seriesLoading: MutableState<Boolean>,
    categories: SnapshotStateList<XtreamCategory>,
    sortMode: Int,
    allSeriesCache: SnapshotStateList<XtreamSeries>,
    selectedSeries: MutableState<XtreamSeries?>,
    reopenSeries: MutableState<Boolean>,
    selectedActorSeries: XtreamSeries,
    index: Int
) =
    openSeriesFromActorPage(
        parentalPolicy,
        actorSeriesIndex,
        actorPageVisible,
        actorSourceSeries,
        detailRequest,
        playlist,
        recentSeries,
        context,
        currentSection,
        gridColumns,
        displayedSeries,
        cacheKey,
        model,
        profileKey,
        visibleSeries,
        lastOpenedSeriesId,
        seriesLoading,
        categories,
        sortMode,
        allSeriesCache,
        selectedSeries,
        reopenSeries,
        selectedActorSeries,
        index
    )

internal fun onActorSeriesPageClose(
    actorPageVisible: MutableState<Boolean>,
    screenKey: MutableState<Int?>,
    restoredSeriesId: MutableState<Int?>,
    selectedSeries: State<Int?>,
    selectedSeriesIndex: MutableState<Int?>,
    readySnapshots: MutableState<XtreamSeries?>,
    activeSeriesId: MutableIntState,
    detailOpen: MutableState<Boolean>,
    reopenSeries: MutableState<Boolean>,
    actorPageFocused: MutableState<Boolean>,
    focusRequest: MutableIntState,
    categoryFocusRequest: MutableIntState,
    dismissedDialogId: MutableIntState
) =
    closeActorSeriesPage(
        actorPageVisible,
        screenKey,
        restoredSeriesId,
        selectedSeries,
        selectedSeriesIndex,
        readySnapshots,
        activeSeriesId,
        detailOpen,
        reopenSeries,
        actorPageFocused,
        focusRequest,
        categoryFocusRequest,
        dismissedDialogId
    )

internal fun onActorSelected(
    actorPageVisible: MutableState<Boolean>,
    screenKey: MutableState<Int?>,
    restoredSeriesId: MutableState<Int?>,
    selectedSeries: MutableState<Int?>,
    selectedSeriesIndex: MutableIntState,
    readySnapshots: MutableIntState,
    activeSeriesId: MutableIntState,
    focusRequest: MutableIntState,
    actorPageFocused: MutableState<Boolean>,
    pendingExternalLaunch: MutableState<XtreamSeries?>,
    actor: CastMember
) =
    openActorSeriesPage(
        actorPageVisible,
        screenKey,
        restoredSeriesId,
        selectedSeries,
        selectedSeriesIndex,
        readySnapshots,
        activeSeriesId,
        focusRequest,
        actorPageFocused,
        pendingExternalLaunch,
        actor
    )

/**
 * Forwards to toggleFavoriteSeries, which takes the series as its last argument.
 */
internal fun onSeriesFavoriteToggled(
    series: XtreamSeries,
    playlist: Playlist?,
    gridColumns: Int,
    favoriteSeries: SnapshotStateList<XtreamSeries>,
    context: Context,
    currentSection: SeriesCategoryType,
    model: SeriesViewModel,
    profileKey: String,
    favoritesVersion: MutableState<Int>,
    displayedSeries: SnapshotStateList<XtreamSeries>,
    cacheKey: String,
    visibleSeries: State<List<XtreamSeries>>,
    lastOpenedSeriesId: MutableState<Int?>,
    seriesLoading: MutableState<Boolean>,
    categories: SnapshotStateList<XtreamCategory>,
    sortMode: Int,
    allSeriesCache: SnapshotStateList<XtreamSeries>
) =
    toggleFavoriteSeries(
        playlist,
        gridColumns,
        favoriteSeries,
        context,
        currentSection,
        model,
        profileKey,
        favoritesVersion,
        displayedSeries,
        cacheKey,
        visibleSeries,
        lastOpenedSeriesId,
        seriesLoading,
        categories,
        sortMode,
        allSeriesCache,
        series
    )

internal fun onSeriesOpenRequested(
    reopenSeries: MutableState<Boolean>,
    actorSourceSeries: MutableState<XtreamSeries?>,
    parentalPolicy: State<DomParentalContentPolicy>,
    selectedSeries: MutableState<XtreamSeries?>,
    detailOpen: MutableState<Boolean>,
    detailRequest: MutableIntState,
    seriesFocusRequest: MutableIntState,
    actorQuery: MutableState<String>,
    actorTab: MutableIntState,
    seriesPanelVisible: MutableState<Boolean>
) =
    if (readReopenSeriesFlag(reopenSeries)) {
        // The flag is cleared first so the reopen happens once; the next call takes the else
        // branch.
        setReopenSeriesFlag(reopenSeries, false)
        val series = readSelectedSeries(actorSourceSeries)
        // Reopening needs both the saved actor source series and a true result from
        // openSeriesDetail. A null series and a false result are handled the same way.
        if (series != null && openSeriesDetail(parentalPolicy, selectedSeries, series)) {
            setActorPageFlag(detailOpen, true)
            // The request counter is bumped rather than set, so observers see a change even when
            // the same series reopens.
            setSelectedSeriesRetry(detailRequest, readDetailIndex(detailRequest) + 1)
        } else {
            // On failure, the selection is cleared, the detail flag is dropped and a series focus
            // request is bumped instead.
            setSelectedSeries(selectedSeries, null)
            setActorPageFlag(detailOpen, false)
            setDetailRetryCount(seriesFocusRequest, readDetailRetryCount(seriesFocusRequest) + 1)
        }
    } else {
        // When not reopening, the actor query and tab go back to empty and 0, and the series panel
        // is shown.
        setSearchQueryValue(actorQuery, "")
        setCategoryIndexState(actorTab, 0)
        setSeriesPanelFlag(seriesPanelVisible, true)
        setSelectedSeries(selectedSeries, null)
    }

internal fun onSearchBack(
    requestFocus: Function0<kotlin.Unit>,
    query: String,
    model: SeriesViewModel,
    activeProfileCacheKey: String,
    openDom: Function0<kotlin.Unit>,
    onUp: MutableState<Boolean>,
    requestFocus2: MutableState<Boolean>,
    requestFocusTarget: MutableIntState
) =
    if (readSearchOpen(onUp)) {
        // Back is handled in priority order. While search is open only focus is requested; then a
        // pending flag is cleared; then a non-blank query is cleared. Only when none of these
        // apply is openDom called.
        requestFocus()
    } else if (readPendingFlag(requestFocus2)) {
        setPendingFocusFlag(requestFocus2, false)
    } else if (query.isNotBlank()) {
        model.updateSearchQuery(activeProfileCacheKey, "")
        // The counter bump lets observers react to the query cleared by back.
        setSearchCounter(requestFocusTarget, readSearchCounter(requestFocusTarget) + 1)
    } else {
        openDom()
    }

internal fun onCategoryFocusRequested(
    model: SeriesViewModel,
    profileKey: String,
    categoryFocusPending: MutableState<Boolean>,
    visibleSeries: State<List<XtreamSeries>>,
    gridColumns: Int,
    lastOpenedSeriesId: MutableState<Int?>,
    focusedSeriesId: MutableState<Int?>,
    seriesFocusRequest: MutableIntState
) =
    requestSeriesFocusFromCategory(
        model,
        profileKey,
        categoryFocusPending,
        visibleSeries,
        gridColumns,
        lastOpenedSeriesId,
        focusedSeriesId,
        seriesFocusRequest
    )

internal fun onContentAreaFocus(
    screenKey: DomScreenFocusArea,
    requestFocus: MutableState<Boolean>,
    categories: State<List<XtreamSeries>>,
    allSeries: MutableIntState
) {
    // The guard makes this run once until something resets it. It is set even when the area is not
    // CONTENT or the list is empty, and then no retry is requested on later calls either.
    if (!readFocusGuard(requestFocus)) {
        setFocusGuard(requestFocus, true)
        if (screenKey == DomScreenFocusArea.CONTENT &&
            readSeriesList(categories).isNotEmpty()
        ) {
            setDetailRetryCount(allSeries, readDetailRetryCount(allSeries) + 1)
        }
    }
}

internal fun onSearchQueryChanged(
    model: SeriesViewModel,
    activeProfileCacheKey: String,
    text: String
) =
    model.updateSearchQuery(activeProfileCacheKey, text)

internal fun onCategorySelected(
    category: Playlist?,
    cachedSeries: Context,
    gridState: MutableState<SeriesCategoryType>,
    selectedMenuIndex: MutableIntState,
    model: SeriesViewModel,
    activeProfileCacheKey: String,
    currentApiEvent: Int,
    selectedSeriesIndex: State<List<XtreamSeries>>,
    selectedSeries: MutableState<Int?>,
    savedCategory: MutableState<Int?>,
    section: SeriesCategoryType,
    menuIndex: Int
) =
    run {
        if (category != null) {
            // Category focus is persisted only when a playlist exists. Section and menu index are
            // set either way, before prepareSeriesFocusFromCategory runs.
            DomScreenFocusStorage.save(
                cachedSeries.applicationContext,
                category,
                "series",
                DomScreenFocusArea.CATEGORY
            )
        }
        setSelectedSection(gridState, section)
        setSelectedMenuIndex(selectedMenuIndex, menuIndex)
        prepareSeriesFocusFromCategory(
            model,
            activeProfileCacheKey,
            currentApiEvent,
            selectedSeriesIndex,
            selectedSeries,
            savedCategory
        )
    }

internal fun onCategoryClicked(
    categories: SnapshotStateList<XtreamCategory>,
    searchQuery: String,
    model: SeriesViewModel,
    profileKey: String,
    playlist: Playlist?,
    recentSeries: SnapshotStateList<XtreamSeries>,
    favoriteSeries: SnapshotStateList<XtreamSeries>,
    scope: CoroutineScope,
    hiddenCategories: State<Set<String>>,
    context: Context,
    focusedSeriesId: MutableState<Int?>,
    lastOpenedSeriesId: MutableState<Int?>,
    categoryFocusPending: MutableState<Boolean>,
    focusedSection: MutableState<SeriesCategoryType>,
    focusedMenuIndex: MutableIntState,
    categoryFocusRequest: MutableIntState,
    gridColumns: Int,
    displayedSeries: SnapshotStateList<XtreamSeries>,
    cacheKey: String,
    visibleSeries: State<List<XtreamSeries>>,
    seriesLoading: MutableState<Boolean>,
    currentSection: SeriesCategoryType,
    sortMode: Int,
    allSeriesCache: SnapshotStateList<XtreamSeries>,
    catalog: DomCatalogRepository,
    seriesRepository: SeriesRepository,
    pageSize: Int,
    language: DomAppLanguage,
    pageLimit: Int,
    categoryRequestId: MutableIntState,
    section: SeriesCategoryType,
    itemIndex: Int
) {
    // For an IPTV category, the menu position is mapped with hiddenCategories to an index into
    // categories. Every other section uses index 0.
    val categoryIndex =
        if (section ==
            SeriesCategoryType.IPTV_CATEGORY
        ) {
            rawCategoryIndexForMenuIndex(
                categories,
                readCategoryMenuIndex(hiddenCategories),
                itemIndex
            )
        } else {
            0
        }
    // A negative index means the menu item has no matching category. Nothing is changed, not even
    // the search query or the active section.
    if (section ==
        SeriesCategoryType.IPTV_CATEGORY &&
        categoryIndex < 0
    ) {
        return
    }

    // The search is cleared only when one is set, so an empty query causes no extra update.
    if (searchQuery.isNotBlank()) {
        model.updateSearchQuery(profileKey, "")
    }
    model.setActiveSection(profileKey, section)
    model.setSelectedCategoryIndex(profileKey, categoryIndex)
    // Without a playlist the navigation snapshot is not persisted, but the section and category
    // above are still set in the model.
    if (playlist != null) {
        // Remember the focused series, falling back to the last opened one.
        SeriesNavigationStorage.save(
            context.applicationContext,
            playlist,
            SeriesNavigationSnapshot(
                section,
                categoryIndex,
                readSavedCategoryIndex(focusedSeriesId)
                    ?: readSavedSeriesIndex(lastOpenedSeriesId)
                    ?: -1
            )
        )
    }
    // Only IPTV categories have a category_id to record. getOrNull gives null if the index is past
    // the end.
    if (section ==
        SeriesCategoryType.IPTV_CATEGORY
    ) {
        model.updateMemorySnapshot(
            profileKey,
            seriesCategoryId = categories.getOrNull(categoryIndex)?.category_id
        )
    }
    // This runs before any early return below, so focus is kept on the clicked item even when no
    // playlist is set.
    keepSelectedSeriesCategoryFocused(
        categoryFocusPending,
        focusedSection,
        focusedMenuIndex,
        categoryFocusRequest,
        section,
        itemIndex
    )
    when (
        section
    ) {
        // Recent and favorites are shown synchronously from the passed lists and need no playlist
        // or coroutine.
        SeriesCategoryType.RECENT -> {
            showSeries(
                gridColumns,
                displayedSeries,
                cacheKey,
                model,
                profileKey,
                visibleSeries,
                lastOpenedSeriesId,
                seriesLoading,
                currentSection,
                categories,
                sortMode,
                allSeriesCache,
                recentSeries,
                false
            )
        }
        SeriesCategoryType.FAVORITES -> {
            showSeries(
                gridColumns,
                displayedSeries,
                cacheKey,
                model,
                profileKey,
                visibleSeries,
                lastOpenedSeriesId,
                seriesLoading,
                currentSection,
                categories,
                sortMode,
                allSeriesCache,
                favoriteSeries,
                false
            )
        }
        SeriesCategoryType.ALL -> {
            // All series loads in a coroutine and needs a playlist. Without one, the click only
            // updates the model's section, category and focus.
            val imageModel = playlist
            if (imageModel == null) {
                return
            }

            scope.launch {
                seriesAllSeriesBlock(
                    model,
                    profileKey,
                    allSeriesCache,
                    imageModel,
                    context,
                    categories,
                    catalog,
                    seriesRepository,
                    pageSize,
                    language,
                    pageLimit,
                    gridColumns,
                    displayedSeries,
                    cacheKey,
                    visibleSeries,
                    lastOpenedSeriesId,
                    seriesLoading,
                    currentSection,
                    sortMode
                )
            }
        }
        SeriesCategoryType.IPTV_CATEGORY -> {
            val imageModel = playlist
            if (imageModel == null
            ) {
                return
            }

            // This returns if the list shrank and the index no longer points at a category.
            val category = categories.getOrNull(
                categoryIndex
            ) ?: return
            // Each IPTV click takes the next request id and stores it before launching. The block
            // gets both this id and the live counter, which any later click will have moved past
            // it.
            val requestedId = readCategoryRequestCount(
                categoryRequestId
            ) + 1
            setCategoryRequestCount(
                categoryRequestId,
                requestedId
            )
            scope.launch {
                seriesIptvCategoryBlock(
                    model,
                    profileKey,
                    imageModel,
                    category,
                    requestedId,
                    language,
                    catalog,
                    context,
                    seriesRepository,
                    categoryRequestId,
                    gridColumns,
                    displayedSeries,
                    cacheKey,
                    visibleSeries,
                    lastOpenedSeriesId,
                    seriesLoading,
                    currentSection,
                    categories,
                    sortMode,
                    allSeriesCache
                )
            }
        }
    }
}

internal fun onContentFocusSaved(
    playlist: Playlist?,
    context: Context,
    focused: Boolean
) {
    // Only gaining focus is stored; losing it leaves the saved area unchanged.
    if (focused && playlist != null) {
        DomScreenFocusStorage.save(
            context.applicationContext,
            playlist,
            "series",
            DomScreenFocusArea.CONTENT
        )
    }
}

internal fun onSeriesIndexSelected(
    model: SeriesViewModel,
    activeProfileCacheKey: String,
    categories: State<List<XtreamSeries>>,
    activeSeriesId: MutableState<Int?>,
    playlist: Playlist?,
    section: SeriesCategoryType,
    searchQuery: String,
    isLoading: Boolean,
    hasMore: Boolean,
    gridColumns: Int,
    scope: CoroutineScope,
    repository: DomCatalogRepository,
    pageSize: Int,
    allSeriesCache: SnapshotStateList<XtreamSeries>,
    allSeries: SnapshotStateList<XtreamSeries>,
    recentSeries: SnapshotStateList<XtreamSeries>,
    pageLimit: Int,
    index: Int
) {
    // The id becomes null when index is outside the current list; the index itself is still
    // stored.
    setSelectedSeriesIdValue(
        activeSeriesId,
        readSeriesList(categories).getOrNull(index)?.series_id
    )
    model.setSelectedSeriesIndex(
        activeProfileCacheKey,
        index
    )
    // Selecting a series may trigger the next All series page. That decision is made from section,
    // search, loading state, hasMore and index.
    requestNextAllSeriesPageIfNeeded(
        playlist,
        section,
        searchQuery,
        isLoading,
        hasMore,
        gridColumns,
        model,
        activeProfileCacheKey,
        scope,
        categories,
        repository,
        pageSize,
        allSeriesCache,
        allSeries,
        recentSeries,
        pageLimit,
        index
    )
}

internal fun onSeriesItemSelected(
    model: SeriesViewModel,
    activeProfileCacheKey: String,
    selectedSeries: MutableState<Int?>,
    categories: State<List<XtreamSeries>>,
    playlist: Playlist?,
    recentSeries: SnapshotStateList<XtreamSeries>,
    context: Context,
    currentSection: SeriesCategoryType,
    currentApiEvent: Int,
    displayedSeries: SnapshotStateList<XtreamSeries>,
    cacheKey: String,
    seriesLoading: MutableState<Boolean>,
    seriesCategories: SnapshotStateList<XtreamCategory>,
    gridState: Int,
    allSeriesCache: SnapshotStateList<XtreamSeries>,
    parentalPolicy: State<DomParentalContentPolicy>,
    selectedSeries2: MutableState<XtreamSeries?>,
    item: XtreamSeries
) {
    setSelectedSeriesId(
        selectedSeries,
        item.series_id
    )
    // If the item is no longer in the visible list, index 0 is stored instead of -1.
    model.setSelectedSeriesIndex(
        activeProfileCacheKey,
        readSeriesList(categories).indexOfFirst { it.series_id == item.series_id }
            .takeIf { it >= 0 }
            ?: 0
    )
    // The item is recorded as recent before the detail opens. The result of openSeriesDetail is
    // not checked here.
    addRecentSeries(
        playlist,
        recentSeries,
        context,
        currentSection,
        currentApiEvent,
        displayedSeries,
        cacheKey,
        model,
        activeProfileCacheKey,
        categories,
        selectedSeries,
        seriesLoading,
        seriesCategories,
        gridState,
        allSeriesCache,
        item
    )
    openSeriesDetail(parentalPolicy, selectedSeries2, item)
}

internal fun onSeriesFavoriteItem(
    playlist: Playlist?,
    gridColumns: Int,
    favoriteSeries: SnapshotStateList<XtreamSeries>,
    context: Context,
    currentSection: SeriesCategoryType,
    model: SeriesViewModel,
    activeProfileCacheKey: String,
    favoritesVersion: MutableState<Int>,
    displayedSeries: SnapshotStateList<XtreamSeries>,
    cacheKey: String,
    visibleSeries: State<List<XtreamSeries>>,
    lastOpenedSeriesId: MutableState<Int?>,
    seriesLoading: MutableState<Boolean>,
    categories: SnapshotStateList<XtreamCategory>,
    sortMode: Int,
    allSeriesCache: SnapshotStateList<XtreamSeries>,
    item: XtreamSeries
) =
    toggleFavoriteSeries(
        playlist,
        gridColumns,
        favoriteSeries,
        context,
        currentSection,
        model,
        activeProfileCacheKey,
        favoritesVersion,
        displayedSeries,
        cacheKey,
        visibleSeries,
        lastOpenedSeriesId,
        seriesLoading,
        categories,
        sortMode,
        allSeriesCache,
        item
    )

internal fun onRequestCategoryFocus(
    categoryFocusPending: MutableState<Boolean>,
    focusedSection: MutableState<SeriesCategoryType>,
    activeSection: State<SeriesCategoryType>,
    focusedMenuIndex: MutableIntState,
    searchFocused: MutableState<Boolean>,
    selectedMenuIndex: MutableIntState,
    categoryFocusRequest: MutableIntState
) =
    requestCategoryFocus(
        categoryFocusPending,
        focusedSection,
        activeSection,
        focusedMenuIndex,
        searchFocused,
        selectedMenuIndex,
        categoryFocusRequest
    )

/**
 * The request flag is raised only when focus arrives after the guard is set; losing focus always
 * clears it.
 */
internal fun onSeriesFocusChanged(
    focusGuard: MutableState<Boolean>,
    requestFocus: MutableState<Boolean>,
    focused: Boolean
) =
    setRequestFocusFlag(requestFocus, focused && readFocusGuard(focusGuard))

internal fun onSearchFocusChanged(
    it: MutableState<Boolean>,
    focused: Boolean
) =
    setSearchFocused(it, focused)

internal fun onCategoryFocusChanged(
    it: MutableState<Boolean>,
    focused: Boolean
) =
    setCategoryFocused(it, focused)

internal fun onContentFocusChangedFlag(
    it: MutableState<Boolean>,
    focused: Boolean
) =
    setContentFocused(it, focused)

internal fun onPanelFocusChanged(
    it: MutableState<Boolean>,
    focused: Boolean
) =
    setPanelFocused(it, focused)

internal fun onDetailFocusChanged(
    it: MutableState<Boolean>,
    focused: Boolean
) =
    setDetailFocused(it, focused)

internal fun onActorFocusChanged(
    it: MutableState<Boolean>,
    focused: Boolean
) =
    setActorFocused(it, focused)

internal fun onBackFocusChanged(
    it: MutableState<Boolean>,
    focused: Boolean
) =
    setBackFocused(it, focused)

internal fun onFilterFocusChanged(
    it: MutableState<Boolean>,
    focused: Boolean
) =
    setFilterFocused(it, focused)

internal fun onSeriesFocusReturn(
    requestFocus: FocusRequester,
    selectedSeries: MutableState<FocusRequester?>,
    readyForBackground: MutableState<Boolean>,
    pendingRequestFocus: MutableState<Boolean>
) {
    // Stores the requester, marks the target ready, and clears any pending request so it is not
    // repeated.
    setFocusRequester(selectedSeries, requestFocus)
    setPendingFocusFlag(readyForBackground, true)
    setRequestFocusFlag(pendingRequestFocus, false)
}

internal fun onReturnFocusTarget(
    categoryFocusRequester: MutableState<FocusRequester?>,
    categoryFocusPending: MutableState<Boolean>,
    focusedSection: MutableState<SeriesCategoryType>,
    activeSection: State<SeriesCategoryType>,
    focusedMenuIndex: MutableIntState,
    searchFocused: MutableState<Boolean>,
    selectedMenuIndex: MutableIntState,
    categoryFocusRequest: MutableIntState,
    returnTarget: FocusRequester
) {
    // The return target is stored before category focus is requested, so it is in place when focus
    // moves.
    setReturnTarget(categoryFocusRequester, returnTarget)
    requestCategoryFocus(
        categoryFocusPending,
        focusedSection,
        activeSection,
        focusedMenuIndex,
        searchFocused,
        selectedMenuIndex,
        categoryFocusRequest
    )
}

internal fun onFocusAfterAction(
    action: Function0<kotlin.Unit>,
    categoryFocusPending: MutableState<Boolean>,
    focusedSection: MutableState<SeriesCategoryType>,
    activeSection: State<SeriesCategoryType>,
    focusedMenuIndex: MutableIntState,
    searchFocused: MutableState<Boolean>,
    selectedMenuIndex: MutableIntState,
    categoryFocusRequest: MutableIntState
) {
    // The action runs first so category focus is requested against the state it leaves.
    action()
    requestCategoryFocus(
        categoryFocusPending,
        focusedSection,
        activeSection,
        focusedMenuIndex,
        searchFocused,
        selectedMenuIndex,
        categoryFocusRequest
    )
}

internal fun onSeriesFocusFlag(
    returnFocusTarget: MutableState<Boolean>,
    it: Boolean
) =
    setPendingRequest(returnFocusTarget, it)

internal fun onClearFlag(it: MutableState<Boolean>) =
    setPendingFocusFlag(it, false)

private fun readBooleanState(state: MutableState<Boolean>): Boolean = state.value

private fun writeBooleanState(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

internal fun noOp() = Unit

/**
 * This mirrors only isFocused, so focus held by a child does not set the flag.
 */
internal fun onFocusChanged(focusedState: MutableState<Boolean>, it: FocusState) {
    writeBooleanState(focusedState, it.isFocused)
}

internal fun configureFocusProperties(`focusProperties`: FocusProperties) {
    // FocusRequester.Cancel blocks directional moves, so arrow keys cannot move focus off this
    // element in any direction.
    `focusProperties`.left = FocusRequester.Cancel
    `focusProperties`.right = FocusRequester.Cancel
    `focusProperties`.up = FocusRequester.Cancel
    `focusProperties`.down = FocusRequester.Cancel
}

internal fun onFocusedAction(action: () -> Unit) {
    action()
}
