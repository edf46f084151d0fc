package com.miberix.miberix

import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList

// This file is an excerpt of the series screen's top-level functions. This part holds the suspending
// loader that reads series categories and items from the local catalog and shows them on the screen.
// Members used here and declared elsewhere in the file:
//   fun parentalPolicyFor(parentalEnabled: MutableState<Boolean>, categories: List<XtreamCategory>): DomParentalContentPolicy
//   fun setCategoryType(state: MutableState<SeriesCategoryType>, type: SeriesCategoryType)
//   fun setCategoryIndex(state: MutableIntState, index: Int)
//   fun setSubCategoryType(state: MutableState<SeriesCategoryType>, type: SeriesCategoryType)
//   fun setSubCategoryIndex(state: MutableIntState, index: Int)
//   fun showSeries(pageIndex: Int, visibleSeries: SnapshotStateList<XtreamSeries>, query: String, model: SeriesViewModel, section: String, seriesState: State<List<XtreamSeries>>, countState: MutableState<Int>, loadingState: MutableState<Boolean>, type: SeriesCategoryType, categories: SnapshotStateList<XtreamCategory>, rawIndex: Int, seriesDisplay: SnapshotStateList<XtreamSeries>, series: List<XtreamSeries>, keepScroll: Boolean, resetPage: Boolean = false)
//   fun updateSeriesMemorySnapshot(model: SeriesViewModel, section: String, type: SeriesCategoryType, categories: SnapshotStateList<XtreamCategory>, rawIndex: Int, visibleSeries: SnapshotStateList<XtreamSeries>, seriesDisplay: SnapshotStateList<XtreamSeries>, categoryId: String?, persist: Boolean)
//   suspend fun loadFirstAllSeriesPage(repository: DomCatalogRepository, model: SeriesViewModel, section: String, pageSize: Int, seriesDisplay: SnapshotStateList<XtreamSeries>, playlist: Playlist): List<XtreamSeries>
private suspend fun showRoomSeriesIfReady(
    repository: DomCatalogRepository,
    categories: SnapshotStateList<XtreamCategory>,
    hiddenCategories: Set<String>,
    orderedCategories: List<String>,
    model: SeriesViewModel,
    section: String,
    categoryType: SeriesCategoryType,
    recentSeries: SnapshotStateList<XtreamSeries>,
    favoriteSeries: SnapshotStateList<XtreamSeries>,
    categoryIndex: Int,
    seriesDisplay: SnapshotStateList<XtreamSeries>,
    parentalActive: MutableState<Boolean>,
    pageIndex: Int,
    visibleSeries: SnapshotStateList<XtreamSeries>,
    query: String,
    seriesState: State<List<XtreamSeries>>,
    countState: MutableState<Int>,
    loading: MutableState<Boolean>,
    categoryTypeState: MutableState<SeriesCategoryType>,
    categoryIndexState: MutableIntState,
    pageSize: Int,
    subcategoryTypeState: MutableState<SeriesCategoryType>,
    subcategoryIndexState: MutableIntState,
    playlist: Playlist,
    forceRefresh: Boolean
): Boolean {
    val key = domCacheKey(playlist)
    val cachedCategories = repository.getCategories(key, "series").map { it.toXtreamCategory() }
    val cachedCounts = repository.getCategoryCounts(key, "series")
    // A stored section total of zero or less is treated as unknown, so the actual number of cached
    // series rows is counted instead.
    val cachedSeriesTotal = repository.getSectionTotal(key, "series").takeIf { it > 0 }
        ?: repository.getActualItemCountBySection(key, "series")
    // Nothing is cached for this section: return before touching the category list or the model.
    if (cachedSeriesTotal <= 0) return false

    // The full cached list is kept here, including hidden and parentally blocked entries, so raw
    // indices refer to this list. Menu indices refer to the filtered menu below.
    categories.clear()
    categories.addAll(cachedCategories)
    val menu = parentalPolicyFor(parentalActive, cachedCategories)
        .filterCategories(visibleOrderedCategoryMenu(cachedCategories, hiddenCategories, orderedCategories))
    model.setCategoryCounts(section, cachedCounts)
    model.setSeriesSectionTotal(section, cachedSeriesTotal)

    // Recent and favorites are shown from the in-memory lists without reading items. A forced
    // refresh skips both and reloads the all-series page.
    if (!forceRefresh && categoryType == SeriesCategoryType.RECENT) {
        showSeries(pageIndex, visibleSeries, query, model, section, seriesState, countState, loading, categoryType, categories, categoryIndex, seriesDisplay, recentSeries, keepScroll = false)
        updateSeriesMemorySnapshot(model, section, categoryType, categories, categoryIndex, visibleSeries, seriesDisplay, null, persist = true)
        return true
    }
    if (!forceRefresh && categoryType == SeriesCategoryType.FAVORITES) {
        showSeries(pageIndex, visibleSeries, query, model, section, seriesState, countState, loading, categoryType, categories, categoryIndex, seriesDisplay, favoriteSeries, keepScroll = false)
        updateSeriesMemorySnapshot(model, section, categoryType, categories, categoryIndex, visibleSeries, seriesDisplay, null, persist = true)
        return true
    }

    // categoryIndex is read as a raw index and mapped to its position in the menu. Every other
    // case uses -1, which sends the load down the all-series path below.
    val menuIndex = if (!forceRefresh && categoryType == SeriesCategoryType.IPTV_CATEGORY) {
        menuCategoryIndexForRawIndex(cachedCategories, menu, categoryIndex)
    } else {
        -1
    }
    val targetRawIndex = rawCategoryIndexForMenuIndex(cachedCategories, menu, menuIndex)

    // This fallback runs on a forced refresh, on a non-IPTV type, or when the selected category
    // cannot be placed in the menu.
    if (forceRefresh || categoryType != SeriesCategoryType.IPTV_CATEGORY || targetRawIndex < 0 || menuIndex < 0) {
        val firstSeries = loadFirstAllSeriesPage(repository, model, section, pageSize, seriesDisplay, playlist)
        // Returns false with the selection left unchanged, but the categories and counts were
        // already replaced above.
        if (firstSeries.isEmpty()) return false
        // Resets both the category and subcategory selection to ALL at index 0, matching the
        // all-series page that is shown.
        model.setActiveSection(section, SeriesCategoryType.ALL)
        model.setSelectedCategoryIndex(section, 0)
        setCategoryType(categoryTypeState, SeriesCategoryType.ALL)
        setCategoryIndex(categoryIndexState, 0)
        setSubCategoryType(subcategoryTypeState, SeriesCategoryType.ALL)
        setSubCategoryIndex(subcategoryIndexState, 0)
        showSeries(pageIndex, visibleSeries, query, model, section, seriesState, countState, loading, categoryType, categories, categoryIndex, seriesDisplay, firstSeries, keepScroll = false)
        updateSeriesMemorySnapshot(model, section, categoryType, categories, categoryIndex, visibleSeries, seriesDisplay, null, persist = true)
        Log.w("DOMPLAYER_SERIES", "Fallback Room section complete utilise: series=${firstSeries.size}, categories=${cachedCategories.size}")
        return true
    }

    val selectedCategory = menu[menuIndex]
    val cachedSeries = repository.getItemsByCategory(key, "series", selectedCategory.category_id)
        .map { it.toXtreamSeries() }
        .distinctBy { it.series_id }
    // By this point the category list and section counts have already been replaced.
    if (cachedSeries.isEmpty()) return false

    seriesDisplay.clear()
    // A missing or zero stored count is replaced with the loaded size. For example, 12 distinct
    // series with no stored count records 12.
    if ((cachedCounts[selectedCategory.category_id] ?: 0) <= 0) {
        model.updateCategoryCount(section, selectedCategory.category_id, cachedSeries.size)
    }
    model.setActiveSection(section, SeriesCategoryType.IPTV_CATEGORY)
    // The model keeps the raw index, while the screen state keeps the menu index.
    model.setSelectedCategoryIndex(section, targetRawIndex)
    setCategoryType(categoryTypeState, SeriesCategoryType.IPTV_CATEGORY)
    setCategoryIndex(categoryIndexState, menuIndex)
    showSeries(pageIndex, visibleSeries, query, model, section, seriesState, countState, loading, categoryType, categories, categoryIndex, seriesDisplay, cachedSeries, keepScroll = false)
    updateSeriesMemorySnapshot(model, section, categoryType, categories, categoryIndex, visibleSeries, seriesDisplay, selectedCategory.category_id, persist = true)
    Log.d("DOMPLAYER_SERIES", "Series affichees depuis Room ciblee: categorie=${selectedCategory.category_id}, series=${cachedSeries.size}, totalSection=$cachedSeriesTotal, categories=${cachedCategories.size}")
    return true
}
