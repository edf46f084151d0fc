package com.miberix.miberix

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState

private fun selectSection(
    searchQuery: String,
    model: RadioViewModel,
    playlistKey: String,
    categories: List<XtreamCategory>,
    recentRadios: SnapshotStateList<XtreamRadio>,
    favoriteRadios: SnapshotStateList<XtreamRadio>,
    allRadios: List<XtreamRadio>,
    activePlaylist: Playlist?,
    uiState: State<RadioScreenUiState>,
    selectedRadioId: MutableState<Int?>,
    context: Context,
    scrollGridPending: MutableState<Boolean>,
    type: RadioCategoryType,
    categoryIndex: Int,
    resetScroll: Boolean,
) {
    val isSearchActive = searchQuery.isNotBlank()
    if (isSearchActive) {
        // Choosing a section clears any non-blank search for this playlist before the new list is
        // built.
        model.updateSearchQuery(playlistKey, "")
    }

    // The anchor is read before selectContent runs, so it reflects the selection from the previous
    // section.
    val anchorStreamId = selectedStreamId(uiState, selectedRadioId)
    val category = categories.getOrNull(categoryIndex)
    val incomingList = when (type) {
        RadioCategoryType.RECENT -> recentRadios.toList()
        RadioCategoryType.FAVORITES -> favoriteRadios.toList()
        RadioCategoryType.IPTV_CATEGORY ->
            category?.let { allRadios.radiosForCategory(it.category_id) } ?: emptyList()
        RadioCategoryType.ALL -> allRadios
    }
    // Keeps the current radio selected when it also appears in the new list. For example, anchor
    // 42 at position 3 gives 3. A missing anchor, or one not found in the list, gives 0.
    val preferredIndex = anchorStreamId
        ?.let { id -> incomingList.indexOfFirst { it.stream_id == id }.takeIf { it >= 0 } } ?: 0

    model.selectContent(
        playlistKey,
        type,
        categoryIndex,
        if (type == RadioCategoryType.IPTV_CATEGORY) {
            category?.category_id
        } else {
            null
        },
        incomingList,
        preferredIndex,
    )
    // A snapshot is only saved when a playlist is active, and -1 is stored when no radio is
    // selected. It is saved through the application context, not the caller's context.
    activePlaylist?.let { RadioNavigationStorage.save(context.applicationContext, it, RadioNavigationSnapshot(type, categoryIndex, anchorStreamId ?: -1)) }
    // With an empty list there is nothing to scroll to, so no scroll request is raised.
    if (resetScroll && incomingList.isNotEmpty()) {
        setScrollPending(scrollGridPending, true)
    }
}

private fun toggleFavoriteRadio(
    activePlaylist: Playlist?,
    favoriteRadios: SnapshotStateList<XtreamRadio>,
    context: Context,
    type: RadioCategoryType,
    model: RadioViewModel,
    playlistKey: String,
    favoriteRadioIds: MutableState<Set<Int>>,
    radio: XtreamRadio,
) {
    // Without an active playlist nothing changes, not even the in-memory id set.
    val playlist = activePlaylist ?: return
    val wasFavorite = radio.stream_id in favoriteIdsValue(favoriteRadioIds)
    setFavoriteIds(
        favoriteRadioIds,
        if (wasFavorite) favoriteIdsValue(favoriteRadioIds) - radio.stream_id else favoriteIdsValue(favoriteRadioIds) + radio.stream_id,
    )
    // Removing first prevents duplicates. A newly favourited radio goes to the front, and an
    // unfavourited one is only removed.
    favoriteRadios.removeAll { it.stream_id == radio.stream_id }
    if (!wasFavorite) {
        favoriteRadios.add(0, radio)
    }
    PlaylistStorage.saveFavoriteRadios(context, playlist, favoriteRadios.toList())
    // The visible list is refreshed only while the favourites section is shown, and it restarts at
    // index 0.
    if (type == RadioCategoryType.FAVORITES) {
        model.selectContent(playlistKey, RadioCategoryType.FAVORITES, 0, null, favoriteRadios.toList(), 0)
    }
}

private fun addRecentRadio(
    activePlaylist: Playlist?,
    recentRadios: SnapshotStateList<XtreamRadio>,
    context: Context,
    type: RadioCategoryType,
    model: RadioViewModel,
    playlistKey: String,
    radio: XtreamRadio,
) {
    val playlist = activePlaylist ?: return
    // Removing before inserting moves an already recent radio to the front instead of listing it
    // twice.
    recentRadios.removeAll { it.stream_id == radio.stream_id }
    recentRadios.add(0, radio)
    // Keep only the 20 most recent entries
    while (recentRadios.size > 20) {
        // Trimming from the end drops the oldest entries first.
        recentRadios.removeAt(recentRadios.lastIndex)
    }
    PlaylistStorage.saveRecentRadios(context, playlist, recentRadios.toList())
    // The visible list is refreshed only while the recent section is shown.
    if (type == RadioCategoryType.RECENT) {
        model.selectContent(playlistKey, RadioCategoryType.RECENT, 0, null, recentRadios.toList(), 0)
    }
}

private fun invokeByFlag(
    function: () -> Unit,
    leftFunction: () -> Unit,
    categoryPanelOpen: MutableState<Boolean>,
) {
    // Runs function while the category panel is open and leftFunction otherwise.
    if (isCategoryPanelOpen(categoryPanelOpen)) function() else leftFunction()
}

private fun reopenRadioFocus(
    categoryPanelOpen: Boolean,
    playlistKey: String,
    categoriesFocused: MutableState<Boolean>,
    gridFocusedRadioId: State<List<XtreamRadio>>,
    categories: List<XtreamCategory>,
    returnCategoryFocusOnGridExit: MutableState<Boolean>,
    favoriteCategoryRadioId: MutableIntState,
    categoryFocusPending: MutableState<Boolean>,
    gridRadioFocusId: MutableIntState,
    visibleRadioGridFocusId: MutableIntState,
    restoredRadioFocusId: Int,
    categorySeedFocusRequester: MutableState<FocusRequester>,
    model: RadioViewModel,
    radioKey: String,
    selectedStreamId: MutableIntState,
    focusRadioGridCell: MutableState<Boolean>,
) {
    requestRadioFocusFromCategory(
        categoryPanelOpen,
        playlistKey,
        categoriesFocused,
        gridFocusedRadioId,
        categories,
        returnCategoryFocusOnGridExit,
        favoriteCategoryRadioId,
        categoryFocusPending,
        gridRadioFocusId,
        visibleRadioGridFocusId,
        restoredRadioFocusId,
        categorySeedFocusRequester,
        model,
        radioKey,
        selectedStreamId,
        focusRadioGridCell,
    )
}

private fun requestFocusPending(categoryFocusPending: MutableState<Boolean>) {
    setFocusPending(categoryFocusPending, true)
}

private fun updateRadioSearch(model: RadioViewModel, playlistKey: String, query: String) {
    model.updateSearchQuery(playlistKey, query)
}

private fun onSectionChanged(
    radioCategoryType: MutableState<RadioCategoryType>,
    categoryListIndex: MutableIntState,
    model: RadioViewModel,
    playlistKey: String,
    nextCount: Int,
    pendingRadioFocusId: MutableState<Int?>,
    playlist: State<List<XtreamRadio>>,
    section: RadioCategoryType,
    id: Int,
) {
    // Type and index are updated before focus is prepared, so the preparation sees the new
    // section.
    setCategoryType(radioCategoryType, section)
    setCategoryIndex(categoryListIndex, id)
    prepareRadioFocusFromCategory(model, playlistKey, nextCount, pendingRadioFocusId, playlist)
}

private fun onSectionSelected(
    type: RadioCategoryType,
    id: Int,
    searchQuery: String,
    model: RadioViewModel,
    playlistKey: String,
    categories: List<XtreamCategory>,
    recentRadios: SnapshotStateList<XtreamRadio>,
    favoriteRadios: SnapshotStateList<XtreamRadio>,
    allRadios: List<XtreamRadio>,
    activePlaylist: Playlist?,
    uiState: State<RadioScreenUiState>,
    selectedRadioId: MutableState<Int?>,
    context: Context,
    scrollGridPending: MutableState<Boolean>,
    section: RadioCategoryType,
    id1: Int,
) {
    // Scrolling is reset only when the same section type and index are selected again. Switching
    // to another section keeps the scroll request off.
    val resetScroll = type == section && id == id1
    selectSection(
        searchQuery,
        model,
        playlistKey,
        categories,
        recentRadios,
        favoriteRadios,
        allRadios,
        activePlaylist,
        uiState,
        selectedRadioId,
        context,
        scrollGridPending,
        section,
        id1,
        resetScroll,
    )
}

private fun clearSelectionIfMatches(
    selectedRadioId: MutableState<Int?>,
    playbackSession: MutableState<RadioPlaybackSession?>,
    streamId: Int,
) {
    // Nothing is cleared when no radio is selected or when a different radio is selected.
    val selected = selectedRadioIdValue(selectedRadioId) ?: return
    if (streamId != selected) return

    // The selection and the playback session are cleared together, so a session never outlives its
    // selected radio.
    setSelectedRadioId(selectedRadioId, null)
    setPlaybackSession(playbackSession, null)
}

private fun selectRadioIndex(model: RadioViewModel, playlistKey: String, index: Int) {
    model.setSelectedRadioIndex(playlistKey, index)
}

private fun onRadioItemClicked(
    model: RadioViewModel,
    playlistKey: String,
    selectedStreamId: MutableState<Int?>,
    playlist: State<List<XtreamRadio>>,
    activePlaylist: Playlist?,
    recentRadios: SnapshotStateList<XtreamRadio>,
    context: Context,
    type: RadioCategoryType,
    playbackSession: MutableState<RadioPlaybackSession?>,
    it: XtreamRadio,
) {
    setSelectedStreamId(selectedStreamId, it.stream_id)
    // A radio missing from the current grid gives -1, which is stored as index 0.
    val gridIndex = radiosValue(playlist).indexOfFirst { radio -> radio.stream_id == it.stream_id }
    model.setSelectedRadioIndex(playlistKey, gridIndex.coerceAtLeast(0))

    addRecentRadio(
        activePlaylist,
        recentRadios,
        context,
        type,
        model,
        playlistKey,
        it,
    )

    // The session is built from the grid list as it stands after the recent list was updated.
    setPlaybackSession(
        playbackSession,
        createRadioPlaybackSession(radiosValue(playlist), it.stream_id),
    )
}

private fun onFavoriteClicked(
    activePlaylist: Playlist?,
    favoriteRadios: SnapshotStateList<XtreamRadio>,
    context: Context,
    type: RadioCategoryType,
    model: RadioViewModel,
    playlistKey: String,
    favoriteRadioIds: MutableState<Set<Int>>,
    it: XtreamRadio,
) {
    toggleFavoriteRadio(
        activePlaylist,
        favoriteRadios,
        context,
        type,
        model,
        playlistKey,
        favoriteRadioIds,
        it,
    )
}

private fun requestCategoryFocusFromList(
    categories: List<XtreamCategory>,
    categoriesFocused: MutableState<Boolean>,
    categoryFocusRequester: MutableState<FocusRequester>,
    focusedCategoryIndex: MutableIntState,
    returnFocusTarget: MutableState<FocusRequester>,
    restoredCategoryFocusId: MutableIntState,
    focusSelectedCategoryCell: MutableIntState,
) {
    requestCategoryFocus(
        categories,
        categoriesFocused,
        categoryFocusRequester,
        focusedCategoryIndex,
        returnFocusTarget,
        restoredCategoryFocusId,
        focusSelectedCategoryCell,
    )
}

private fun updateGridFocusFlag(scrollGrid: MutableState<Boolean>, gridFocused: MutableState<Boolean>, hasFocus: Boolean) {
    // The flag is only true while the grid has focus and a scroll request is pending.
    setGridFlagC(gridFocused, hasFocus && isFocusPending(scrollGrid))
}

private fun forwardGridFlagD(state: MutableState<Boolean>, value: Boolean) {
    setGridFlagD(state, value)
}

private fun forwardGridFlagE(state: MutableState<Boolean>, value: Boolean) {
    setGridFlagE(state, value)
}

private fun forwardGridFlagF(state: MutableState<Boolean>, value: Boolean) {
    setGridFlagF(state, value)
}

private fun forwardGridFlagG(state: MutableState<Boolean>, value: Boolean) {
    setGridFlagG(state, value)
}

private fun forwardGridFlagH(state: MutableState<Boolean>, value: Boolean) {
    setGridFlagH(state, value)
}

private fun forwardGridFlagI(state: MutableState<Boolean>, value: Boolean) {
    setGridFlagI(state, value)
}

private fun forwardGridFlagJ(state: MutableState<Boolean>, value: Boolean) {
    setGridFlagJ(state, value)
}

private fun forwardGridFlagK(state: MutableState<Boolean>, value: Boolean) {
    setGridFlagK(state, value)
}

/**
 * Keeps the grid cell's requester, clears the pending focus request, and marks an item as focused.
 */
private fun captureFocusRequester(
    focusRequester: FocusRequester,
    radioFocusRequester: MutableState<FocusRequester>,
    pendingFocus: MutableState<Boolean>,
    itemFocused: MutableState<Boolean>,
) {
    // The requester is stored first, so later focus requests target this cell.
    setFocusRequester(radioFocusRequester, focusRequester)
    setGridFlagC(pendingFocus, false)
    setGridFlagB(itemFocused, true)
}

private fun onReturnTargetReady(
    returnFocusTarget: MutableState<FocusRequester>,
    categories: List<XtreamCategory>,
    categoriesFocused: MutableState<Boolean>,
    categoryFocusRequester: MutableState<FocusRequester>,
    focusedCategoryIndex: MutableIntState,
    returnFocusTarget1: MutableState<FocusRequester>,
    restoredCategoryFocusId: MutableIntState,
    focusSelectedCategoryCell: MutableIntState,
    it: FocusRequester,
) {
    // The new target is stored before category focus is requested.
    setReturnFocusTarget(returnFocusTarget, it)
    requestCategoryFocus(
        categories,
        categoriesFocused,
        categoryFocusRequester,
        focusedCategoryIndex,
        returnFocusTarget1,
        restoredCategoryFocusId,
        focusSelectedCategoryCell,
    )
}

private fun runAndRequestCategoryFocus(
    rightFunction: () -> Unit,
    categories: List<XtreamCategory>,
    categoriesFocused: MutableState<Boolean>,
    categoryFocusRequester: MutableState<FocusRequester>,
    focusedCategoryIndex: MutableIntState,
    returnFocusTarget: MutableState<FocusRequester>,
    restoredCategoryFocusId: MutableIntState,
    focusSelectedCategoryCell: MutableIntState,
) {
    // The action runs before category focus is requested, so the request sees its effects.
    rightFunction()
    requestCategoryFocus(
        categories,
        categoriesFocused,
        categoryFocusRequester,
        focusedCategoryIndex,
        returnFocusTarget,
        restoredCategoryFocusId,
        focusSelectedCategoryCell,
    )
}

private fun runAndRequestCategoryFocusOnExit(
    function: () -> Unit,
    categories: List<XtreamCategory>,
    categoriesFocused: MutableState<Boolean>,
    categoryFocusRequester: MutableState<FocusRequester>,
    focusedCategoryIndex: MutableIntState,
    returnFocusTarget: MutableState<FocusRequester>,
    restoredCategoryFocusId: MutableIntState,
    focusSelectedCategoryCell: MutableIntState,
) {
    // The action runs first, then focus moves to the category list.
    function()
    requestCategoryFocus(
        categories,
        categoriesFocused,
        categoryFocusRequester,
        focusedCategoryIndex,
        returnFocusTarget,
        restoredCategoryFocusId,
        focusSelectedCategoryCell,
    )
}

private fun forwardGridFlagA(state: MutableState<Boolean>, value: Boolean) {
    setGridFlagA(state, value)
}

private fun forwardGridFlagB(state: MutableState<Boolean>) {
    setGridFlagB(state, false)
}

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun emptyAction() = Unit

private fun onFocusChanged(
    state: MutableState<Boolean>,
    it: FocusState,
) {
    writeFlag(state, it.isFocused)
}

// Blocks directional focus movement out of the element
private fun configureFocusProperties(configure: FocusProperties) {
    configure.left = FocusRequester.Cancel
    configure.right = FocusRequester.Cancel
    configure.up = FocusRequester.Cancel
    configure.down = FocusRequester.Cancel
}

private fun invokeAction(action: () -> Unit) {
    action()
}

private fun onRadioFavoriteToggled(
    activePlaylist: Playlist?,
    favoriteRadios: SnapshotStateList<XtreamRadio>,
    context: Context,
    type: RadioCategoryType,
    model: RadioViewModel,
    playlistKey: String,
    favoriteRadioIds: MutableState<Set<Int>>,
    radio: XtreamRadio,
) {
    toggleFavoriteRadio(
        activePlaylist,
        favoriteRadios,
        context,
        type,
        model,
        playlistKey,
        favoriteRadioIds,
        radio,
    )
}

private fun ignoreRadio(focusedRadio: XtreamRadio) = Unit

private fun onRadioSessionChanged(
    it: RadioPlaybackSession,
    selectedStreamId: MutableState<Int?>,
    playlist: State<List<XtreamRadio>>,
    model: RadioViewModel,
    playlistKey: String,
    favoriteRadioGridFocusId: MutableIntState,
    returnRadioFocusId: MutableState<Int?>,
    selectedRadioId: MutableState<Int?>,
    playbackSession: MutableState<RadioPlaybackSession?>,
    categories: List<XtreamCategory>,
    categoriesFocused: MutableState<Boolean>,
    categoryFocusRequester: MutableState<FocusRequester>,
    focusedCategoryIndex: MutableIntState,
    returnFocusTarget: MutableState<FocusRequester>,
    restoredCategoryFocusId: MutableIntState,
    focusSelectedCategoryCell: MutableIntState,
    it1: Int,
) {
    setSelectedStreamId(selectedStreamId, it1)
    // With no radios to focus, the playback session is dropped and focus goes back to the category
    // list instead of the grid.
    if (radiosValue(playlist).isEmpty()) {
        setPlaybackSession(playbackSession, null)
        requestCategoryFocus(
            categories,
            categoriesFocused,
            categoryFocusRequester,
            focusedCategoryIndex,
            returnFocusTarget,
            restoredCategoryFocusId,
            focusSelectedCategoryCell,
        )
        return
    }
    // When the session's stream is not in the current list, its startIndex is clamped to the list,
    // e.g. startIndex 7 with 5 radios gives index 4. The list is known to be non-empty here, so
    // lastIndex is at least 0 and the range passed to coerceIn is valid.
    val focusIndex = radiosValue(playlist)
        .indexOfFirst { r -> r.stream_id == it1 }
        .takeIf { it >= 0 }
        ?: it.startIndex.coerceIn(0, radiosValue(playlist).lastIndex)
    val focusPos = requestRadioGridFocus(
        model,
        playlistKey,
        playlist,
        favoriteRadioGridFocusId,
        returnRadioFocusId,
        focusIndex,
    )
    setSelectedRadioId(selectedRadioId, focusPos)
}
