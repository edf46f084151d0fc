package com.miberix.miberix

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.focus.FocusRequester

private fun runAction(action: () -> Unit) {
    action()
}

private fun noOpHandler1() = Unit

private fun noOpHandler2() = Unit

private fun noOpHandler3() = Unit

private fun noOpHandler4() = Unit

private fun noOpHandler5() = Unit

private fun noOpHandler6() = Unit

private fun readFlag1(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag1(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag2(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag2(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag3(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag3(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag4(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag4(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag5(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag5(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag6(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag6(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag7(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag7(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag8(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag8(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag9(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag9(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag10(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag10(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag11(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag11(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFocusRequester1(state: MutableState<FocusRequester>): FocusRequester = state.value

private fun readFocusRequester2(state: MutableState<FocusRequester>): FocusRequester = state.value

private fun readString1(state: MutableState<String>): String = state.value

private fun readIntSetState(state: MutableState<Set<Int>>): Set<Int> = state.value

private fun readRadioList(state: MutableState<List<XtreamRadio>?>): List<XtreamRadio>? = state.value

private fun readFlag12(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag12(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun pickRadioList(
    type: String,
    fallback: List<XtreamRadio>,
    cache: MutableState<List<XtreamRadio>?>
): List<XtreamRadio> =
    if (type.isBlank()) fallback else readRadioList(cache) ?: fallback

private fun readOptionalInt1(state: MutableState<Int?>): Int? = state.value

private fun readPlaybackSession(state: MutableState<RadioPlaybackSession?>): RadioPlaybackSession? = state.value

private fun readOptionalInt2(state: MutableState<Int?>): Int? = state.value

private fun readFlag13(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag13(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readString2(state: MutableState<String>): String = state.value

private fun readFlag14(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag14(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readIntState1(state: MutableIntState): Int = state.intValue

private fun readIntState2(state: MutableIntState): Int = state.intValue

private fun readOptionalInt3(state: MutableState<Int?>): Int? = state.value

private fun readCategoryType1(state: MutableState<RadioCategoryType>): RadioCategoryType = state.value

private fun readIntState3(state: MutableIntState): Int = state.intValue

private fun readCategoryType2(state: MutableState<RadioCategoryType>): RadioCategoryType = state.value

private fun readIntState4(state: MutableIntState): Int = state.intValue

private fun readFlag15(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag15(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag16(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag16(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Null, empty and whitespace-only ids all become "0". Trimming makes " 5" and "5" compare equal.
 */
private fun normalizeCategoryId(categoryId: String?): String =
    categoryId?.trim().orEmpty().ifBlank { "0" }

private fun radiosForCategory(
    allRadios: List<XtreamRadio>,
    categoryId: String?
): List<XtreamRadio> {
    // Both sides are normalized, so radios with a missing category_id match a "0" or blank
    // category.
    val target = normalizeCategoryId(categoryId)
    return allRadios.filter { radio ->
        normalizeCategoryId(radio.category_id) == target
    }
}

private fun selectedStreamId(
    uiStateState: State<RadioScreenUiState>,
    lastFocusedStreamIdState: MutableState<Int?>,
    uiState: RadioScreenUiState = readUiState(uiStateState)
): Int? =
    uiState.currentRadios.getOrNull(uiState.selectedRadioIndex)?.stream_id
        ?: readOptionalInt1(lastFocusedStreamIdState)

private fun applyRoomSnapshot(
    hiddenCategoryIds: Set<String>,
    orderedCategoryIds: List<String>,
    recentState: SnapshotStateList<XtreamRadio>,
    favoritesState: SnapshotStateList<XtreamRadio>,
    viewModel: RadioViewModel,
    catalogScopeKey: String,
    uiStateState: State<RadioScreenUiState>,
    lastFocusedStreamIdState: MutableState<Int?>,
    snapshot: RadioCatalogSnapshot,
    uiState: RadioScreenUiState,
    preferredStreamId: Int? = selectedStreamId(uiStateState, lastFocusedStreamIdState, uiState)
) {
    // Only the category menu is filtered and reordered. allRadios, counts and totalCount are
    // passed on unchanged from the snapshot.
    val shownCategories = snapshot.copy(
        categories = visibleOrderedCategoryMenu(
            snapshot.categories,
            hiddenCategoryIds,
            orderedCategoryIds
        )
    )
    // Falls back to the id at the selected menu position when no category id is active.
    var preservedCategoryId = uiState.activeCategoryId
        ?: uiState.categories.getOrNull(uiState.selectedCategoryIndex)?.category_id
    var preservedCategory = uiState.activeSection
    var preservedCategoryIndex = uiState.selectedCategoryIndex
    val preservedRadios = when (uiState.activeSection) {
        // toList copies the list contents as they are now.
        RadioCategoryType.RECENT -> recentState.toList()
        RadioCategoryType.FAVORITES -> favoritesState.toList()
        RadioCategoryType.ALL -> shownCategories.allRadios
        RadioCategoryType.IPTV_CATEGORY -> {
            // Locate the preserved category in the reordered menu; fall back to "all" when it is no longer shown.
            val matchIndex = preservedCategoryId?.let { categoryId ->
                val target = normalizeCategoryId(categoryId)
                shownCategories.categories.indexOfFirst { normalizeCategoryId(it.category_id) == target }
                    .takeIf { it >= 0 }
            }
            if (matchIndex == null) {
                preservedCategory = RadioCategoryType.ALL
                preservedCategoryId = null
                preservedCategoryIndex = 0
                shownCategories.allRadios
            } else {
                // matchIndex indexes the visible, reordered menu, not the raw snapshot categories.
                val category = shownCategories.categories[matchIndex]
                preservedCategoryIndex = matchIndex
                // Stores the menu's own id rather than the normalized form used for matching.
                preservedCategoryId = category.category_id
                radiosForCategory(shownCategories.allRadios, category.category_id)
            }
        }
    }
    // A missing preferred id, or a stream that is no longer in the list, selects index 0.
    val preservedIndex = preferredStreamId?.let { streamId ->
        preservedRadios.indexOfFirst { it.stream_id == streamId }
    }?.takeIf { it >= 0 } ?: 0

    viewModel.applyCatalogSnapshot(
        regionKey = catalogScopeKey,
        categories = shownCategories.categories,
        categoryCounts = shownCategories.categoryCounts,
        totalRadios = shownCategories.totalCount,
        allRadios = shownCategories.allRadios,
        currentRadios = preservedRadios,
        activeSection = preservedCategory,
        selectedCategoryIndex = preservedCategoryIndex,
        activeCategoryId = preservedCategoryId,
        selectedRadioIndex = preservedIndex
    )
}

private fun requestCategoryFocus(
    categories: List<XtreamCategory>,
    categoryExpandedState: MutableState<Boolean>,
    activeSectionState: MutableState<RadioCategoryType>,
    selectedCategoryIndexState: MutableIntState,
    focusedSectionState: MutableState<RadioCategoryType>,
    focusedCategoryIndexState: MutableIntState,
    categoryFocusRequestCounterState: MutableIntState
) {
    // The category dropdown is collapsed before focus moves.
    writeFlag3(categoryExpandedState, false)
    when (readCategoryType1(activeSectionState)) {
        RadioCategoryType.RECENT,
        RadioCategoryType.FAVORITES,
        RadioCategoryType.ALL -> {
            // Fixed sections have no sub-index, so focus always targets index 0.
            writeCategoryType1(focusedSectionState, readCategoryType1(activeSectionState))
            writeIntState3(focusedCategoryIndexState, 0)
        }
        RadioCategoryType.IPTV_CATEGORY -> {
            // A stale selected index outside the category list falls back to the ALL entry at
            // index 0.
            if (readIntState3(selectedCategoryIndexState) in categories.indices) {
                writeCategoryType1(focusedSectionState, RadioCategoryType.IPTV_CATEGORY)
                writeIntState3(focusedCategoryIndexState, readIntState3(selectedCategoryIndexState))
            } else {
                writeCategoryType1(focusedSectionState, RadioCategoryType.ALL)
                writeIntState3(focusedCategoryIndexState, 0)
            }
        }
    }
    // Incremented on every call, so a repeat request with the same section and index still changes
    // the counter.
    writeIntState1(categoryFocusRequestCounterState, readIntState1(categoryFocusRequestCounterState) + 1)
}

private fun smartRadioFocusIndex(
    fallbackIndex: Int,
    lastFocusedStreamIdState: MutableState<Int?>,
    currentRadiosState: State<List<XtreamRadio>>
): Int {
    // Prefers wherever the last-focused stream sits in the current list. If that stream is gone,
    // use fallbackIndex when it is in range, otherwise 0.
    val lastIndex = readOptionalInt1(lastFocusedStreamIdState)
        ?.let { streamId -> readRadioListState(currentRadiosState).indexOfFirst { it.stream_id == streamId } }
        ?.takeIf { it >= 0 }
    if (lastIndex != null) return lastIndex
    return fallbackIndex.takeIf { it in readRadioListState(currentRadiosState).indices } ?: 0
}

private fun prepareRadioFocusFromCategory(
    viewModel: RadioViewModel,
    regionKey: String,
    fallbackIndex: Int,
    lastFocusedStreamIdState: MutableState<Int?>,
    currentRadiosState: State<List<XtreamRadio>>
) {
    val target = smartRadioFocusIndex(
        fallbackIndex = fallbackIndex,
        lastFocusedStreamIdState = lastFocusedStreamIdState,
        currentRadiosState = currentRadiosState
    )
    // Align to the first item of the 8-column grid row.
    viewModel.setSelectedRadioIndex(regionKey, target - (target % 8))
}

private fun requestRadioGridFocus(
    viewModel: RadioViewModel,
    regionKey: String,
    currentRadiosState: State<List<XtreamRadio>>,
    radioGridFocusRequestCounterState: MutableIntState,
    requestedRadioGridIndexState: MutableState<Int?>,
    targetIndex: Int
): Int {
    // Callers must pass a non-empty list: with no radios lastIndex is -1, and coerceIn throws
    // because the range 0..-1 is empty.
    val safeIndex = targetIndex.coerceIn(0, readRadioListState(currentRadiosState).lastIndex)
    val nextCounter = readIntState2(radioGridFocusRequestCounterState) + 1
    writeOptionalInt1(requestedRadioGridIndexState, safeIndex)
    viewModel.setSelectedRadioIndex(regionKey, safeIndex)
    // The counter goes up on every call, so asking twice for the same index still produces a new
    // value. The returned value matches the one just stored.
    writeIntState2(radioGridFocusRequestCounterState, nextCounter)
    return nextCounter
}

private fun requestRadioFocusFromCategory(
    shouldShowSearchLoading: Boolean,
    activeCategoryId: String?,
    categoryExpandedState: MutableState<Boolean>,
    currentRadiosState: State<List<XtreamRadio>>,
    categories: List<XtreamCategory>,
    activeSectionState: MutableState<RadioCategoryType>,
    selectedCategoryIndexState: MutableIntState,
    focusedSectionState: MutableState<RadioCategoryType>,
    focusedCategoryIndexState: MutableIntState,
    categoryFocusRequestCounterState: MutableIntState,
    selectedRadioIndex: Int,
    lastFocusedStreamIdState: MutableState<Int?>,
    viewModel: RadioViewModel,
    regionKey: String,
    radioGridFocusRequestCounterState: MutableIntState,
    requestedRadioGridIndexState: MutableState<Int?>
) {
    writeFlag3(categoryExpandedState, false)
    // The grid gets focus only when there are radios, no search is loading, and no
    // activeCategoryId is set. Otherwise focus goes back to the category menu.
    if (readRadioListState(currentRadiosState).isNotEmpty() && !shouldShowSearchLoading && activeCategoryId == null) {
        val target = smartRadioFocusIndex(
            fallbackIndex = selectedRadioIndex,
            lastFocusedStreamIdState = lastFocusedStreamIdState,
            currentRadiosState = currentRadiosState
        )
        // Align to the first item of the 8-column grid row.
        val rowStart = (target - (target % 8))
            .coerceIn(0, (readRadioListState(currentRadiosState).lastIndex).coerceAtLeast(0))
        requestRadioGridFocus(
            viewModel = viewModel,
            regionKey = regionKey,
            currentRadiosState = currentRadiosState,
            radioGridFocusRequestCounterState = radioGridFocusRequestCounterState,
            requestedRadioGridIndexState = requestedRadioGridIndexState,
            targetIndex = rowStart
        )
    } else {
        requestCategoryFocus(
            categories = categories,
            categoryExpandedState = categoryExpandedState,
            activeSectionState = activeSectionState,
            selectedCategoryIndexState = selectedCategoryIndexState,
            focusedSectionState = focusedSectionState,
            focusedCategoryIndexState = focusedCategoryIndexState,
            categoryFocusRequestCounterState = categoryFocusRequestCounterState
        )
    }
}
