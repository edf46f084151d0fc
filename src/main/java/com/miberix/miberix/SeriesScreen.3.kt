package com.miberix.miberix

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList

private const val SERIES_REFRESH_DEBUG_TAG = "DOMPLAYER_SERIES"

private fun showSeries(
    index: Int,
    currentSeries: SnapshotStateList<XtreamSeries>,
    categoryId: String,
    model: SeriesViewModel,
    categoryKey: String,
    seriesList: State<List<XtreamSeries>>,
    selectedSeriesId: MutableState<Int?>,
    seriesFocusRequested: MutableState<Boolean>,
    categoryType: SeriesCategoryType,
    categories: SnapshotStateList<XtreamCategory>,
    categorySelectedIndex: Int,
    displayedSeries: SnapshotStateList<XtreamSeries>,
    filteredSeries: List<XtreamSeries>,
    focusList: Boolean,
    isActorMode: Boolean
) {
    // In actor mode the series at index, or else the current selection, keeps the focus after the
    // list is rebuilt.
    val keepSelectedId =
        if (isActorMode) {
            seriesListState(seriesList).getOrNull(index)?.series_id
                ?: selectedSeriesIdState(selectedSeriesId)
        } else null

    // The first series with each series_id is kept and order is preserved.
    val cleanSeries =
        filteredSeries
            .asSequence()
            .distinctBy { it.series_id }
            .toList()

    currentSeries.clear()
    currentSeries.addAll(cleanSeries)

    val hasResults =
        if (categoryId.isBlank()) {
            cleanSeries.isNotEmpty()
        } else {
            // A non-blank categoryId is matched against each normalized series name.
            cleanSeries.any { normalizeActorSeriesSearchText(it.name).contains(categoryId) }
        }

    val targetIndex =
        keepSelectedId
            ?.let { selectedId ->
                seriesListState(seriesList).indexOfFirst { it.series_id == selectedId }
                    .takeIf { it >= 0 }
            }
            ?: smartSeriesFocusIndex(selectedSeriesId, seriesList)

    model.setSelectedSeriesIndex(categoryKey, targetIndex)

    // Focus is requested only when the caller asks for it and there is something to focus.
    setSeriesFocusRequested(seriesFocusRequested, focusList && hasResults)

    updateSeriesMemorySnapshot(
        model = model,
        categoryKey = categoryKey,
        categoryType = categoryType,
        categories = categories,
        categorySelectedIndex = categorySelectedIndex,
        currentSeries = currentSeries,
        displayedSeries = displayedSeries
    )
}

private suspend fun loadCategorySeriesSmart(
    catalogRepository: DomCatalogRepository,
    model: SeriesViewModel,
    categoryKey: String,
    context: Context,
    repository: SeriesRepository,
    playlist: Playlist,
    category: XtreamCategory,
    forceRefresh: Boolean = false
): List<XtreamSeries> {
    val playlistCacheKey = domCacheKey(playlist)
    val categoryId = category.category_id
    val roomEntities = catalogRepository.getItemsByCategory(playlistCacheKey, "series", categoryId)
    val roomSeries = roomEntities.map { it.toXtreamSeries() }

    // A Room hit returns without any network call unless a refresh is forced.
    if (!forceRefresh && roomSeries.isNotEmpty()) {
        model.updateCategoryCount(categoryKey, categoryId, roomSeries.size)
        return roomSeries
    }

    // A forced refresh skips the older cache so the series are always fetched again.
    val legacySeries = if (forceRefresh) emptyList() else SeriesCacheStorage.loadCategorySeries(context, playlist, categoryId)

    if (forceRefresh || legacySeries.isEmpty()) {
        val freshSeries = repository.getSeriesByCategory(playlist, categoryId, forceRefresh)

        // An empty fetch saves nothing and leaves the count as it was, but the empty list is still
        // returned.
        if (freshSeries.isNotEmpty()) {
            model.updateCategoryCount(categoryKey, categoryId, freshSeries.size)
            catalogRepository.saveSeriesForCategory(playlistCacheKey, category, freshSeries)
        }

        return freshSeries
    }

    model.updateCategoryCount(categoryKey, categoryId, legacySeries.size)

    // Copy the older cache into Room; a failed copy still returns the cached series.
    try {
        catalogRepository.saveSeriesForCategory(playlistCacheKey, category, legacySeries)
        Log.d(SERIES_REFRESH_DEBUG_TAG, "Ancien cache series migre vers Room=$categoryId, series=${legacySeries.size}")
    } catch (error: Exception) {
        Log.w(SERIES_REFRESH_DEBUG_TAG, "Migration ancien cache series vers Room echouee=$categoryId: ${error.message}")
    }

    return legacySeries
}

private suspend fun loadFirstAllSeriesPage(
    catalogRepository: DomCatalogRepository,
    model: SeriesViewModel,
    allSeriesKey: String,
    pageSize: Int,
    displayedSeries: SnapshotStateList<XtreamSeries>,
    playlist: Playlist
): List<XtreamSeries> {
    val playlistCacheKey = domCacheKey(playlist)
    val total = catalogRepository.getActualItemCountBySection(playlistCacheKey, "series")
    // Pagination is reset before the empty check, so a total of 0 still clears earlier state.
    model.initializeAllSeriesPagination(allSeriesKey, total)

    if (total <= 0) return emptyList()

    val page =
        catalogRepository
            .getItemsBySectionPage(
                playlistCacheKey = playlistCacheKey,
                section = "series",
                limit = pageSize,
                offset = 0
            ).map { it.toXtreamSeries() }

    val loadedCount = page.size

    model.updateAllSeriesPagination(
        allSeriesKey = allSeriesKey,
        loadedCount = loadedCount,
        exhausted = page.isEmpty() || loadedCount >= total,
        total = total
    )

    val uniquePage =
        page
            .asSequence()
            .distinctBy { it.series_id }
            .toList()

    displayedSeries.clear()
    displayedSeries.addAll(uniquePage)

    return uniquePage
}
