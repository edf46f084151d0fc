package com.miberix.miberix

import android.util.Log
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Requests the next page of all series once the last visible item is close enough to the end of the
// loaded list, and loads the page in the background while keeping the shared lists and the view model
// in step.
private fun requestNextAllSeriesPageIfNeeded(
    playlist: Playlist?,
    selectedType: SeriesCategoryType,
    searchQuery: String,
    isLoading: Boolean,
    isRefreshing: Boolean,
    prefetchDistance: Int,
    model: SeriesViewModel,
    seriesPlaylistStateKey: String,
    scope: CoroutineScope,
    seriesState: State<List<XtreamSeries>>,
    catalogRepository: DomCatalogRepository,
    allSeriesPageSize: Int,
    allSeries: SnapshotStateList<XtreamSeries>,
    currentSeriesSource: SnapshotStateList<XtreamSeries>,
    categories: SnapshotStateList<XtreamCategory>,
    selectedCategoryIndex: Int,
    lastVisibleIndex: Int
) {
    val activePlaylist = playlist ?: return
    if (selectedType != SeriesCategoryType.ALL || searchQuery.isNotBlank() || isLoading || isRefreshing) return
    if (seriesState.value.isEmpty()) return
    // With 100 loaded items and a prefetch distance of 10, loading starts once index 90 is
    // visible; lists shorter than the distance trigger at index 0.
    val triggerIndex = (seriesState.value.size - prefetchDistance).coerceAtLeast(0)
    if (lastVisibleIndex < triggerIndex) return

    val playlistKey = domCacheKey(activePlaylist)
    // A null offset means no load was started, so nothing is launched.
    val startOffset = model.tryStartNextAllSeriesPageLoad(seriesPlaylistStateKey) ?: return
    scope.launch {
        try {
            val sqlPage = catalogRepository.getItemsBySectionPage(
                playlistKey,
                "series",
                allSeriesPageSize,
                startOffset
            ).map { it.toXtreamSeries() }
            // Passes the raw page size, before duplicates are dropped, so the next offset moves
            // past every row read.
            model.completeNextAllSeriesPageLoad(seriesPlaylistStateKey, startOffset, sqlPage.size)
            val existingIds = allSeries.asSequence().map { it.series_id }.toHashSet()
            // HashSet.add returns false for an id already present, so this drops series already
            // loaded and also repeats within the same page.
            val newItems = sqlPage.filter { existingIds.add(it.series_id) }
            if (newItems.isNotEmpty()) {
                allSeries.addAll(newItems)
                if (selectedType == SeriesCategoryType.ALL && searchQuery.isBlank() &&
                    playlist?.let { domCacheKey(it) } == playlistKey) {
                    currentSeriesSource.addAll(newItems)
                }
                updateSeriesMemorySnapshot(
                    model,
                    seriesPlaylistStateKey,
                    selectedType,
                    categories,
                    selectedCategoryIndex,
                    currentSeriesSource,
                    allSeries
                )
            }
        } catch (e: Exception) {
            Log.e("DOMPLAYER_SERIES", "Chargement page suivante series erreur : ${e.message}")
        } finally {
            // Runs after success or failure, so every load begun by tryStart is closed.
            model.finishNextAllSeriesPageLoad(seriesPlaylistStateKey)
        }
    }
}
