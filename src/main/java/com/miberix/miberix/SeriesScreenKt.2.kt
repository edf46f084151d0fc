package com.miberix.miberix

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private const val LOG_TAG_SERIES = "DOMPLAYER_SERIES"

private fun favoriteSeriesIds(state: MutableState<Set<Int>>): Set<Int> = state.value

private fun setFavoriteSeriesIds(state: MutableState<Set<Int>>, value: Set<Int>) {
    state.value = value
}

private fun selectedSeries(state: MutableState<XtreamSeries?>): XtreamSeries? = state.value

private fun setSelectedSeries(state: MutableState<XtreamSeries?>, value: XtreamSeries?) {
    state.value = value
}

private fun actorMember(state: MutableState<CastMember?>): CastMember? = state.value

private fun setActorMember(state: MutableState<CastMember?>, value: CastMember?) {
    state.value = value
}

private fun previousSeries(state: MutableState<XtreamSeries?>): XtreamSeries? = state.value

private fun setPreviousSeries(state: MutableState<XtreamSeries?>, value: XtreamSeries?) {
    state.value = value
}

private fun setBooleanState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setIntState(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun intState(state: MutableIntState): Int = state.intValue

private fun setSeriesList(state: MutableState<List<XtreamSeries>>, value: List<XtreamSeries>) {
    state.value = value
}

private fun setStringState(state: MutableState<String>, value: String) {
    state.value = value
}

private fun refreshSeriesSilently(
    model: SeriesViewModel,
    activeAccountKey: String,
    scope: CoroutineScope,
    type: SeriesCategoryType,
    categories: SnapshotStateList<XtreamCategory>,
    selectedCategoryIndex: Int,
    hiddenSeriesCategoryIds: Set<String>,
    categoryOrderIds: List<String>,
    repository: SeriesRepository,
    catalogRepository: DomCatalogRepository,
    isParentalLocked: MutableState<Boolean>,
    lastFocusedCategorySection: MutableState<SeriesCategoryType>,
    lastFocusedCategoryIndex: MutableIntState,
    selectedSeriesIndex: Int,
    currentSeriesSource: SnapshotStateList<XtreamSeries>,
    normalizedSearchQuery: String,
    displayedSeries: State<List<XtreamSeries>>,
    activatedSeriesId: MutableState<Int?>,
    shouldFocusFirstSeries: MutableState<Boolean>,
    allSeries: SnapshotStateList<XtreamSeries>,
    categoryFocusTargetSection: MutableState<SeriesCategoryType>,
    categoryFocusTargetIndex: MutableIntState,
    categoryLoadRequest: MutableIntState,
    allSeriesPageSize: Int,
    activePlaylist: Playlist?,
    force: Boolean = false,
) {
    // Only one background refresh per account runs at a time; when the model refuses to start one,
    // nothing is launched and finishBackgroundRefresh is not called.
    if (!model.tryStartBackgroundRefresh(activeAccountKey, force = force)) return
    scope.launch {
        // Set by the refresh block itself and reported back to the view model once it ends.
        var refreshSucceeded = false
        try {
            val executed = DomPremiumBackgroundSync.runSilentSectionRefresh(activePlaylist, "series") {
                refreshSucceeded = seriesRefreshExecuted(
                    type, categories, selectedCategoryIndex,
                    model, activeAccountKey, hiddenSeriesCategoryIds, categoryOrderIds,
                    activePlaylist,
                    repository, catalogRepository, isParentalLocked, lastFocusedCategorySection,
                    lastFocusedCategoryIndex, selectedSeriesIndex,
                    currentSeriesSource, normalizedSearchQuery, displayedSeries,
                    activatedSeriesId, shouldFocusFirstSeries, allSeries,
                    categoryFocusTargetSection, categoryFocusTargetIndex,
                    categoryLoadRequest, allSeriesPageSize,
                )
            }
            // A refresh that did not run leaves refreshSucceeded false, so the model is told it
            // failed.
            if (!executed) android.util.Log.d(LOG_TAG_SERIES, "Actualisation silencieuse Séries ignorée : une autre opération catalogue est active.")
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            android.util.Log.w(LOG_TAG_SERIES, "Actualisation incrementale ignoree: ${error.message}")
        } finally {
            // Always reached once the refresh has started, so the model's refresh gate is released
            // even after an error or cancellation.
            model.finishBackgroundRefresh(activeAccountKey, refreshSucceeded)
        }
    }
}

private fun toggleFavoriteSeries(
    activePlaylist: Playlist?,
    selectedSeriesIndex: Int,
    favoriteSeries: SnapshotStateList<XtreamSeries>,
    context: Context,
    type: SeriesCategoryType,
    model: SeriesViewModel,
    activeAccountKey: String,
    favoriteSeriesIds: MutableState<Set<Int>>,
    currentSeriesSource: SnapshotStateList<XtreamSeries>,
    normalizedSearchQuery: String,
    displayedSeries: State<List<XtreamSeries>>,
    activatedSeriesId: MutableState<Int?>,
    shouldFocusFirstSeries: MutableState<Boolean>,
    categories: SnapshotStateList<XtreamCategory>,
    selectedCategoryIndex: Int,
    allSeries: SnapshotStateList<XtreamSeries>,
    item: XtreamSeries,
) {
    // Without a playlist nothing changes, not even the in-memory favorites, so memory and storage
    // stay in step.
    val activePlaylist = activePlaylist ?: return
    val wasFavorite = item.series_id in favoriteSeriesIds(favoriteSeriesIds)
    setFavoriteSeriesIds(favoriteSeriesIds, if (wasFavorite) favoriteSeriesIds(favoriteSeriesIds) - item.series_id else favoriteSeriesIds(favoriteSeriesIds) + item.series_id)
    // Tests the updated set, so this branch means the series has just been added.
    if (item.series_id in favoriteSeriesIds(favoriteSeriesIds)) {
        // Removing first keeps each series_id once in the list before it moves to the front.
        favoriteSeries.removeAll { it.series_id == item.series_id }
        favoriteSeries.add(0, item)
    } else {
        favoriteSeries.removeAll { it.series_id == item.series_id }
    }
    // Ids and the full list are saved separately and must both be written to stay consistent.
    PlaylistStorage.saveFavoriteSeriesIds(context, activePlaylist, favoriteSeriesIds(favoriteSeriesIds))
    PlaylistStorage.saveFavoriteSeries(context, activePlaylist, favoriteSeries.toList())
    if (type == SeriesCategoryType.FAVORITES) {
        showSeries(selectedSeriesIndex, currentSeriesSource, normalizedSearchQuery, model, activeAccountKey, displayedSeries, activatedSeriesId, shouldFocusFirstSeries, type, categories, selectedCategoryIndex, allSeries, favoriteSeries, false)
        // After a removal the selection stays in place, clamped to the shorter list.
        model.setSelectedSeriesIndex(activeAccountKey, if (favoriteSeries.isNotEmpty() && wasFavorite) selectedSeriesIndex.coerceIn(0, favoriteSeries.lastIndex) else 0)
    }
}

private fun addRecentSeries(
    activePlaylist: Playlist?,
    recentSeries: SnapshotStateList<XtreamSeries>,
    context: Context,
    type: SeriesCategoryType,
    selectedSeriesIndex: Int,
    currentSeriesSource: SnapshotStateList<XtreamSeries>,
    normalizedSearchQuery: String,
    model: SeriesViewModel,
    activeAccountKey: String,
    displayedSeries: State<List<XtreamSeries>>,
    activatedSeriesId: MutableState<Int?>,
    shouldFocusFirstSeries: MutableState<Boolean>,
    categories: SnapshotStateList<XtreamCategory>,
    selectedCategoryIndex: Int,
    allSeries: SnapshotStateList<XtreamSeries>,
    item: XtreamSeries,
) {
    val activePlaylist = activePlaylist ?: return
    // Move-to-front: a series already in the list is taken out first, so the list never holds
    // duplicates.
    recentSeries.removeAll { it.series_id == item.series_id }
    recentSeries.add(0, item)
    // Only the 20 most recent series are kept.
    while (recentSeries.size > 20) recentSeries.removeAt(recentSeries.lastIndex)
    // A plain copy is saved rather than the live snapshot list.
    val recentSnapshot = recentSeries.toList()
    PlaylistStorage.saveRecentSeries(context, activePlaylist, recentSnapshot)
    if (type == SeriesCategoryType.RECENT) showSeries(selectedSeriesIndex, currentSeriesSource, normalizedSearchQuery, model, activeAccountKey, displayedSeries, activatedSeriesId, shouldFocusFirstSeries, type, categories, selectedCategoryIndex, allSeries, recentSeries, false)
}

private fun openSeriesDetail(
    parentalPolicy: State<DomParentalContentPolicy>,
    selectedSeries: MutableState<XtreamSeries?>,
    item: XtreamSeries,
): Boolean {
    // When the policy blocks the category, the current selection stays as it was.
    if (!parentalPolicy.value.allows(item.category_id)) return false
    setSelectedSeries(selectedSeries, item)
    return true
}

private fun openActorSeriesPage(
    selectedSeries: MutableState<XtreamSeries?>,
    actorMember: MutableState<CastMember?>,
    returnSeries: MutableState<XtreamSeries?>,
    actorSeries: MutableState<List<XtreamSeries>>,
    actorSearchToken: MutableIntState,
    actorCentralSearchToken: MutableIntState,
    detailRequestToken: MutableIntState,
    browseRequestToken: MutableIntState,
    actorPageLoading: MutableState<Boolean>,
    actorPageOpen: MutableState<Boolean>,
    member: CastMember,
) {
    // The actor page opens only from a series detail; that series is kept so closing the page can
    // return to it.
    val current = selectedSeries(selectedSeries) ?: return
    setActorMember(actorMember, member)
    setPreviousSeries(returnSeries, current)
    // Clears the previous actor's results and resets all request tokens before the page shows.
    setSeriesList(actorSeries, emptyList())
    setIntState(actorSearchToken, 0)
    setIntState(actorCentralSearchToken, 0)
    setIntState(detailRequestToken, 0)
    setIntState(browseRequestToken, 0)
    setBooleanState(actorPageLoading, false)
    setBooleanState(actorPageOpen, true)
}

private fun closeActorSeriesPage(
    actorMember: MutableState<CastMember?>,
    returnSeries: MutableState<XtreamSeries?>,
    actorPageOpen: MutableState<Boolean>,
    parentalPolicy: State<DomParentalContentPolicy>,
    selectedSeries: MutableState<XtreamSeries?>,
    actorQuery: MutableState<String>,
    actorRequestToken: MutableIntState,
    actorCentralSearchLoading: MutableState<Boolean>,
    actorSeries: MutableState<List<XtreamSeries>>,
    episodesLoading: MutableState<Boolean>,
    actorSearchToken: MutableIntState,
    actorCentralSearchToken: MutableIntState,
    detailRequestToken: MutableIntState,
) {
    // The actor name and the opener are read before they are cleared further down; changing this
    // order would lose both.
    val actor = actorMember(actorMember)?.realName.orEmpty()
    val opener = previousSeries(returnSeries)
    setBooleanState(actorPageOpen, false)
    // Returning goes through the parental check again, so a series that is now blocked is not
    // reselected.
    if (opener != null) openSeriesDetail(parentalPolicy, selectedSeries, opener)
    // The closed actor's real name, or an empty string, becomes the new query.
    setStringState(actorQuery, actor)
    // A new token value is set whenever the page closes.
    setIntState(actorRequestToken, intState(actorRequestToken) + 1)
    setBooleanState(actorCentralSearchLoading, false)
    setActorMember(actorMember, null)
    setPreviousSeries(returnSeries, null)
    setSeriesList(actorSeries, emptyList())
    setBooleanState(episodesLoading, false)
    setIntState(actorSearchToken, 0)
    setIntState(actorCentralSearchToken, 0)
    setIntState(detailRequestToken, 0)
}

private fun openSeriesFromActorPage(
    parentalPolicy: State<DomParentalContentPolicy>,
    actorSearchToken: MutableIntState,
    actorPageOpen: MutableState<Boolean>,
    actorQuery: MutableState<String>,
    actorRequestToken: MutableIntState,
    activePlaylist: Playlist?,
    recentSeries: SnapshotStateList<XtreamSeries>,
    context: Context,
    type: SeriesCategoryType,
    selectedSeriesIndex: Int,
    currentSeriesSource: SnapshotStateList<XtreamSeries>,
    normalizedSearchQuery: String,
    model: SeriesViewModel,
    activeAccountKey: String,
    displayedSeries: State<List<XtreamSeries>>,
    activatedSeriesId: MutableState<Int?>,
    shouldFocusFirstSeries: MutableState<Boolean>,
    categories: SnapshotStateList<XtreamCategory>,
    selectedCategoryIndex: Int,
    allSeries: SnapshotStateList<XtreamSeries>,
    selectedSeries: MutableState<XtreamSeries?>,
    episodesLoading: MutableState<Boolean>,
    item: XtreamSeries,
    tab: Int,
) {
    // Checked first so a blocked series changes no state and is not added to recents.
    if (!parentalPolicy.value.allows(item.category_id)) return
    setIntState(actorSearchToken, tab)
    setBooleanState(actorPageOpen, true)
    setStringState(actorQuery, "")
    setIntState(actorRequestToken, 0)
    addRecentSeries(activePlaylist, recentSeries, context, type, selectedSeriesIndex, currentSeriesSource, normalizedSearchQuery, model, activeAccountKey, displayedSeries, activatedSeriesId, shouldFocusFirstSeries, categories, selectedCategoryIndex, allSeries, item)
    // Episodes loading is cleared only when the detail actually opened.
    if (openSeriesDetail(parentalPolicy, selectedSeries, item)) setBooleanState(episodesLoading, false)
}
