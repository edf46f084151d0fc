/*
 * Refreshes the series catalog in the background and redraws the active section without requesting
 * focus. After the fetch on Dispatchers.IO, the raw category list replaces categories, the counts
 * and the section total are stored, and the previously selected category is looked up again by id.
 * An IPTV selection keeps the raw index in the view model and the menu index in the focus state.
 * When that selection cannot be restored, the screen falls back to ALL with a fresh first page and
 * a bumped categoryLoadRequest. The memory snapshot is written last with the resolved section and
 * id, followed by refreshSucceeded.
 */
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
suspend fun refreshSeriesCatalog(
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
        // getOrNull turns any out-of-range index, including a negative one, into null, so the
        // elvis operator falls through to the snapshot id.
        SeriesCategoryType.IPTV_CATEGORY -> categories.getOrNull(selectedCategoryIndex)?.category_id
            ?: viewModel.memorySnapshotFor(playlistStateKey).activeCategoryId
        // ALL reads the same snapshot id as RECENT and FAVORITES. The ALL branch below never
        // changes snapshotCategoryId, so that id is written back to the snapshot unchanged.
        SeriesCategoryType.ALL -> viewModel.memorySnapshotFor(playlistStateKey).activeCategoryId
        else -> viewModel.memorySnapshotFor(playlistStateKey).activeCategoryId
    }
    // Fetching runs on Dispatchers.IO. The state updates that follow run back on the caller's
    // context.
    val refreshResult = withContext(Dispatchers.IO) {
        // The result supplies completed, categories, categoryCounts, serverItemCount and the
        // inserted, updated and unchanged counts read below.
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
    // The shared list receives the full raw list, not the menu, so indexes stored in the view
    // model follow the order of rawRemoteCategories.
    categories.clear()
    categories.addAll(rawRemoteCategories)
    // Counts and the section total are stored before the section branch runs, so they are updated
    // even when the ALL fallback is taken.
    viewModel.setCategoryCounts(playlistStateKey, refreshResult.categoryCounts)
    viewModel.setSeriesSectionTotal(playlistStateKey, refreshResult.serverItemCount)
    // Identifiant de catégorie mémorisé dans l'instantané une fois la section résolue
    var snapshotCategoryId: String? = previousCategoryId
    // snapshotSection differs from activeSection only after the ALL fallback, which rewrites it so
    // that the snapshot matches the section now shown.
    var snapshotSection = activeSection
    // The branch follows the section that was active before the refresh.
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
                // Example: previous id "7" now sits at raw position 3. If two earlier categories
                // are missing from the menu, menuIndex is 1, so the view model stores 3 and the
                // focus state stores 1.
                val rawCategory = rawRemoteCategories[rawIndex]
                // resolvedCategoryId differs from previousCategoryId when the old id was null or
                // missing and the first raw category was taken instead.
                val resolvedCategoryId = rawCategory.category_id
                viewModel.setSelectedCategoryIndex(playlistStateKey, rawIndex)
                // Only the last-focused state changes on this path. categoryFocusTargetSection and
                // categoryFocusTargetIndex keep their values, unlike in the ALL fallback.
                lastFocusedCategorySection.value = SeriesCategoryType.IPTV_CATEGORY
                lastFocusedCategoryIndex.intValue = menuIndex
                // The category's series are fetched on Dispatchers.IO after the selection is
                // stored, and showSeries receives rawIndex as the selected index.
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
                    selectedCategoryIndex = rawIndex,
                    allSeries = allSeries,
                    newSeries = refreshedCategorySeries,
                    requestFocus = false,
                    isActorMode = true
                )
                // The snapshot records the category actually shown, not necessarily the one
                // selected before the refresh.
                snapshotCategoryId = resolvedCategoryId
            } else {
                // The ALL fallback records no category id in the snapshot.
                snapshotCategoryId = null
                snapshotSection = SeriesCategoryType.ALL
                // The view model's section and index are reset before the page load, so they
                // already read ALL while it runs.
                viewModel.setActiveSection(playlistStateKey, SeriesCategoryType.ALL)
                viewModel.setSelectedCategoryIndex(playlistStateKey, 0)
                lastFocusedCategorySection.value = SeriesCategoryType.ALL
                lastFocusedCategoryIndex.intValue = 0
                // Unlike the IPTV path, the fallback also resets the focus target, so no focus
                // state keeps pointing at the lost category's menu position.
                categoryFocusTargetSection.value = SeriesCategoryType.ALL
                categoryFocusTargetIndex.intValue = 0
                // Changing this counter's value lets observers of categoryLoadRequest see a new
                // load request.
                categoryLoadRequest.intValue += 1
                // The page size is allSeriesPageSize as given, not enlarged to the number of
                // series already shown.
                val firstPage = loadFirstAllSeriesPage(
                    catalogRepository = catalogRepository,
                    viewModel = viewModel,
                    playlistStateKey = playlistStateKey,
                    allSeriesPageSize = allSeriesPageSize,
                    allSeries = allSeries,
                    currentPlaylist = currentPlaylist
                )
                // currentSection is ALL here, while selectedCategoryIndex is still the caller's
                // value from before the refresh.
                showSeries(
                    selectedSeries = selectedSeries, currentSeriesSource = currentSeriesSource, normalizedSearchQuery = normalizedSearchQuery, viewModel = viewModel, playlistStateKey = playlistStateKey,
                    displayedSeries = displayedSeries,
                    activatedSeriesId = activatedSeriesId,
                    shouldFocusFirstSeries = shouldFocusFirstSeries,
                    currentSection = SeriesCategoryType.ALL,
                    categories = categories,
                    selectedCategoryIndex = selectedCategoryIndex,
                    allSeries = allSeries,
                    newSeries = firstPage,
                    requestFocus = false,
                    isActorMode = true
                )
            }
        }
        // A refresh made from ALL reloads the first page and leaves the snapshot's category id as
        // it was.
        SeriesCategoryType.ALL -> {
            val firstPage = loadFirstAllSeriesPage(
                catalogRepository = catalogRepository,
                viewModel = viewModel,
                playlistStateKey = playlistStateKey,
                allSeriesPageSize = allSeriesPageSize,
                allSeries = allSeries,
                currentPlaylist = currentPlaylist
            )
            // currentSection is the unchanged activeSection, and focus is not requested.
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
    // snapshotCategoryId, which is null after the ALL fallback, is passed with useGivenCategoryId
    // = true. selectedCategoryIndex is still the caller's value from before the refresh.
    updateSeriesMemorySnapshot(
        viewModel = viewModel,
        playlistStateKey = playlistStateKey,
        currentSection = snapshotSection,
        categories = categories,
        selectedCategoryIndex = selectedCategoryIndex,
        currentSeriesSource = currentSeriesSource,
        allSeries = allSeries,
        activeCategoryId = snapshotCategoryId,
        useGivenCategoryId = true
    )
    // Reached only when every step above has run.
    refreshSucceeded.element = true
    // Logs the server total and the new, changed and unchanged counts under the DOMPLAYER_SERIES
    // tag.
    Log.d(
        "DOMPLAYER_SERIES",
        "Actualisation incrementale terminee: serveur=${refreshResult.serverItemCount}, nouveaux=${refreshResult.insertedCount}, modifies=${refreshResult.updatedCount}, identiques=${refreshResult.unchangedCount}"
    )
}
