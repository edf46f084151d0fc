/*
 * Loads one series category and shows it on the series screen, without taking the focus. The
 * caller's request number is compared with categoryLoadRequest after the fetch and in every error
 * and cleanup path, so a superseded run still fetches but changes no screen state.
 */
package com.miberix.miberix

import android.content.Context
import android.util.Log

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList

internal suspend fun seriesScreenCategoryLoad(
    viewModel: SeriesViewModel,
    playlistStateKey: String,
    currentPlaylist: Playlist,
    category: XtreamCategory,
    currentRequest: Int,
    language: DomAppLanguage,
    catalogRepository: DomCatalogRepository,
    context: Context,
    seriesRepository: SeriesRepository,
    categoryLoadRequest: MutableIntState,
    selectedSeries: Int,
    currentSeriesSource: SnapshotStateList<XtreamSeries>,
    normalizedSearchQuery: String,
    displayedSeries: State<List<XtreamSeries>>,
    activatedSeriesId: MutableState<Int?>,
    shouldFocusFirstSeries: MutableState<Boolean>,
    activeSection: SeriesCategoryType,
    categories: SnapshotStateList<XtreamCategory>,
    selectedCategoryIndex: Int,
    allSeries: SnapshotStateList<XtreamSeries>
) {

    // Clears the previous error for this playlist key before fetching, so a failure left by an
    // earlier category does not stay visible while this one loads.
    viewModel.setError(playlistStateKey, null)

    try {

        // The fetch always finishes, even when a newer request starts meanwhile; whether this run
        // is stale is checked only after it returns.
        val series =
            loadCategorySeriesSmart(
                catalogRepository = catalogRepository,
                viewModel = viewModel,
                playlistStateKey = playlistStateKey,
                context = context,
                seriesRepository = seriesRepository,
                currentPlaylist = currentPlaylist,
                category = category
            )

        // A newer category request has superseded this one
        if (currentRequest != categoryLoadRequest.intValue) {
            return
        }

        // The list is shown without taking the focus.
        showSeries(
            selectedSeries = selectedSeries,
            currentSeriesSource = currentSeriesSource,
            normalizedSearchQuery = normalizedSearchQuery,
            viewModel = viewModel,
            playlistStateKey = playlistStateKey,
            displayedSeries = displayedSeries,
            activatedSeriesId = activatedSeriesId,
            shouldFocusFirstSeries = shouldFocusFirstSeries,
            currentSection = activeSection,
            categories = categories,
            selectedCategoryIndex = selectedCategoryIndex,
            allSeries = allSeries,
            newSeries = series,
            requestFocus = false
        )

    } catch (e: Exception) {

        // Only the current request may report a failure, so a stale failing load cannot overwrite
        // the error state of the newer category.
        if (currentRequest == categoryLoadRequest.intValue) {
            viewModel.setError(
                playlistStateKey,
                domText(language, DomTextKey.LOAD_CATEGORY_FAILED)
            )
        }

        // The failure is logged even when the request is stale.
        Log.e("DOMPLAYER_SERIES", "Catégorie séries erreur : ${e.message}")

    } finally {
        // Runs after success, failure and the stale early return alike; if request 3 ends after
        // the counter reached 4, loading stays owned by request 4.
        if (currentRequest == categoryLoadRequest.intValue) {
            viewModel.setLoading(playlistStateKey, false)
        }
    }
}
