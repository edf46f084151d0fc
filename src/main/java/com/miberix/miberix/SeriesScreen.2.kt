package com.miberix.miberix

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList

internal fun invokeAction(
    action: () -> Unit,
) {
    action()
}
internal fun emptyActionA() = Unit
internal fun emptyActionB() = Unit
internal fun emptyActionC() = Unit
internal fun emptyActionD() = Unit
internal fun emptyActionE() = Unit
internal fun emptyActionF() = Unit

// Keeps a few rows above the remembered item visible.
internal fun SeriesListState(visibleIndex: Int): LazyListState = LazyListState(
    (visibleIndex - 3).coerceAtLeast(0),
)

internal fun parentalPolicyFor(
    parentalLockUnlocked: MutableState<Boolean>,
    categories: List<XtreamCategory>,
): DomParentalContentPolicy = DomParentalClassifier.build(
    parentalLockUnlocked.value,
    categories,
    categories.isNotEmpty(),
    DomParentalUnclassifiedMode.BLOCK,
)

internal fun SnapshotStateList<XtreamCategory>.parentalPolicy(
    parentalLockUnlocked: MutableState<Boolean>,
): DomParentalContentPolicy = parentalPolicyFor(parentalLockUnlocked, toList())

internal fun SnapshotStateList<XtreamCategory>.visibleCategories(
    supportedSection: Set<String>,
    serverOrder: List<String>,
    policy: State<DomParentalContentPolicy>,
): List<XtreamCategory> = policy.value.filterCategories(
    visibleOrderedCategoryMenu(toList(), supportedSection, serverOrder),
)

internal fun SnapshotStateList<XtreamSeries>.filteredSeries(
    searchQuery: String,
    filteredNameSeries: SnapshotStateList<XtreamSeries>,
    policy: State<DomParentalContentPolicy>,
): List<XtreamSeries> = policy.value.filterSeries(
    if (searchQuery.isNotBlank()) filteredNameSeries else this,
)

internal fun filteredSeriesFrom(
    policy: State<DomParentalContentPolicy>,
    seriesState: MutableState<List<XtreamSeries>>,
): List<XtreamSeries> = policy.value.filterSeries(seriesState.value)

internal fun updateSeriesMemorySnapshot(
    viewModel: SeriesViewModel,
    subscriberKey: String,
    categoryType: SeriesCategoryType,
    categories: SnapshotStateList<XtreamCategory>,
    categoryIndex: Int,
    allSeries: SnapshotStateList<XtreamSeries>,
    filteredNameSeries: SnapshotStateList<XtreamSeries>,
    activeCategoryId: String? = null,
    useGivenCategoryId: Boolean = false,
) {
    val rememberedCategoryId = viewModel.memorySnapshotFor(subscriberKey).activeCategoryId
    // Without an explicit category id, fall back to the selected IPTV category or the remembered one.
    val categoryId = if (!useGivenCategoryId && activeCategoryId == null) {
        if (categoryType == SeriesCategoryType.IPTV_CATEGORY) {
            categories.getOrNull(categoryIndex)?.category_id ?: rememberedCategoryId
        } else {
            rememberedCategoryId
        }
    } else {
        // With useGivenCategoryId, a null activeCategoryId is stored as null rather than replaced
        // by a fallback.
        activeCategoryId
    }
    viewModel.updateMemorySnapshot(
        subscriberKey,
        categories.toList(),
        allSeries.toList(),
        filteredNameSeries.toList(),
        categoryId,
    )
}

private fun requestCategoryFocus(
    showOverlay: MutableState<Boolean>,
    selectedCategoryType: MutableState<SeriesCategoryType>,
    visibleCategories: State<List<XtreamCategory>>,
    selectedCategoryIndex: MutableIntState,
    focusedCategoryType: MutableState<SeriesCategoryType>,
    focusedCategoryIndex: MutableIntState,
    categoryFocusRequest: MutableIntState,
) {
    showOverlay.value = false
    when (selectedCategoryType.value) {
        SeriesCategoryType.RECENT,
        SeriesCategoryType.FAVORITES,
        SeriesCategoryType.ALL -> {
            focusedCategoryType.value = selectedCategoryType.value
            focusedCategoryIndex.intValue = 0
        }
        SeriesCategoryType.IPTV_CATEGORY -> {
            val size = visibleCategories.value.size
            val index = selectedCategoryIndex.intValue
            // A selected index outside the current visible list, such as after filtering shrinks
            // it, falls back to ALL at position 0.
            if (index in 0 until size) {
                focusedCategoryType.value = SeriesCategoryType.IPTV_CATEGORY
                focusedCategoryIndex.intValue = selectedCategoryIndex.intValue
            } else {
                focusedCategoryType.value = SeriesCategoryType.ALL
                focusedCategoryIndex.intValue = 0
            }
        }
    }
    // The counter always changes, so a repeated request for the same target is still a new value.
    categoryFocusRequest.intValue = categoryFocusRequest.intValue + 1
}

private fun keepSelectedSeriesCategoryFocused(
    showOverlay: MutableState<Boolean>,
    focusedCategoryType: MutableState<SeriesCategoryType>,
    focusedCategoryIndex: MutableIntState,
    categoryFocusRequest: MutableIntState,
    categoryType: SeriesCategoryType,
    categoryIndex: Int,
) {
    showOverlay.value = false
    focusedCategoryType.value = categoryType
    focusedCategoryIndex.intValue =
        if (categoryType == SeriesCategoryType.IPTV_CATEGORY) categoryIndex.coerceAtLeast(0) else 0
    // This is incremented even when type and index are unchanged, so the request still registers.
    categoryFocusRequest.intValue = categoryFocusRequest.intValue + 1
}

private fun smartSeriesFocusIndex(
    selectedSeriesId: MutableState<Int?>,
    visibleSeries: State<List<XtreamSeries>>,
): Int {
    // With no selection, or an id missing from the visible list, focus starts at 0.
    val seriesId = selectedSeriesId.value ?: return 0
    val index = visibleSeries.value.indexOfFirst { series -> series.series_id == seriesId }
    return if (index >= 0) index else 0
}

private fun rememberedSeriesFocusIndex(
    fallbackIndex: Int,
    visibleSeries: State<List<XtreamSeries>>,
    rememberedSeriesId: MutableState<Int?>,
    selectedSeriesId: MutableState<Int?>,
): Int {
    // This guard is required because coerceIn below would throw with an upper bound of -1 on an
    // empty list.
    if (visibleSeries.value.isEmpty()) return 0
    // A remembered id takes precedence over the selected one; if neither is found, the clamped
    // fallback is used.
    val seriesId = rememberedSeriesId.value ?: selectedSeriesId.value
    val index = if (seriesId != null) {
        visibleSeries.value.indexOfFirst { series -> series.series_id == seriesId }
    } else {
        -1
    }
    if (index >= 0) return index
    return fallbackIndex.coerceIn(0, visibleSeries.value.lastIndex)
}

// Moves the index back to the first item of its row of eight.
private fun seriesFocusIndexAtCategoryEdge(
    fallbackIndex: Int,
    visibleSeries: State<List<XtreamSeries>>,
    rememberedSeriesId: MutableState<Int?>,
    selectedSeriesId: MutableState<Int?>,
): Int {
    val index = rememberedSeriesFocusIndex(fallbackIndex, visibleSeries, rememberedSeriesId, selectedSeriesId)
    // Rounds down to a multiple of eight, so index 19 becomes 16 and 7 becomes 0; an empty list
    // gives 0.
    return index - index % 8
}

private fun prepareSeriesFocusFromCategory(
    viewModel: SeriesViewModel,
    subscriberKey: String,
    fallbackIndex: Int,
    visibleSeries: State<List<XtreamSeries>>,
    rememberedSeriesId: MutableState<Int?>,
    selectedSeriesId: MutableState<Int?>,
) {
    viewModel.setSelectedSeriesIndex(
        subscriberKey,
        seriesFocusIndexAtCategoryEdge(fallbackIndex, visibleSeries, rememberedSeriesId, selectedSeriesId),
    )
}

private fun requestSeriesFocusFromCategory(
    viewModel: SeriesViewModel,
    subscriberKey: String,
    showOverlay: MutableState<Boolean>,
    visibleSeries: State<List<XtreamSeries>>,
    fallbackIndex: Int,
    rememberedSeriesId: MutableState<Int?>,
    selectedSeriesId: MutableState<Int?>,
    seriesFocusRequest: MutableIntState,
) {
    // The overlay is hidden even when the list is empty and nothing else changes.
    showOverlay.value = false
    // Unlike prepareSeriesFocusFromCategory, an empty list leaves the stored index and the focus
    // counter untouched.
    if (visibleSeries.value.isEmpty()) return
    viewModel.setSelectedSeriesIndex(
        subscriberKey,
        seriesFocusIndexAtCategoryEdge(fallbackIndex, visibleSeries, rememberedSeriesId, selectedSeriesId),
    )
    seriesFocusRequest.intValue = seriesFocusRequest.intValue + 1
}
