/*
 * Loads the whole series catalogue for one playlist into the shared in-memory list. It tries the
 * Room catalogue first, then the series already in memory, then the file cache, and last the
 * series repository. When categories are known, series taken from the file cache or the repository
 * are written back into the catalogue. Success and failure both end in showSeries, which rebuilds
 * what is displayed. On an exception it records a localized error and shows what memory already
 * holds, and the loading flag is cleared on every path.
 */
package com.miberix.miberix

import android.content.Context
import android.util.Log

internal suspend fun loadAllSeriesProgressively(
    viewModel: SeriesViewModel,
    playlistStateKey: String,
    allSeries: androidx.compose.runtime.snapshots.SnapshotStateList<XtreamSeries>,
    currentPlaylist: Playlist,
    context: Context,
    categories: androidx.compose.runtime.snapshots.SnapshotStateList<XtreamCategory>,
    catalogRepository: DomCatalogRepository,
    seriesRepository: SeriesRepository,
    seriesSectionTotal: Int,
    language: DomAppLanguage,
    allSeriesPageSize: Int,
    selectedSeries: Int,
    currentSeriesSource: androidx.compose.runtime.snapshots.SnapshotStateList<XtreamSeries>,
    normalizedSearchQuery: String,
    displayedSeries: androidx.compose.runtime.State<List<XtreamSeries>>,
    activatedSeriesId: androidx.compose.runtime.MutableState<Int?>,
    shouldFocusFirstSeries: androidx.compose.runtime.MutableState<Boolean>,
    activeSection: SeriesCategoryType,
    selectedCategoryIndex: Int
) {
    viewModel.setError(playlistStateKey, null)

    try {
        // Taken before allSeries is passed to loadFirstAllSeriesPage, and deduplicated by
        // series_id so that a repeated id counts once.
        val cachedSeriesSnapshot = allSeries.distinctBy { it.series_id }

        // Chargement progressif Room -> mémoire.
        val roomSeries = loadFirstAllSeriesPage(
            catalogRepository = catalogRepository,
            viewModel = viewModel,
            playlistStateKey = playlistStateKey,
            allSeriesPageSize = allSeriesPageSize,
            allSeries = allSeries,
            currentPlaylist = currentPlaylist
        )
        // If Room returned nothing, the earlier in-memory list stands in, so the file cache and
        // the repository are consulted only when both are empty.
        val roomSeriesFinal = if (roomSeries.isNotEmpty()) roomSeries else cachedSeriesSnapshot

        // Room vide : on garde les series deja presentes en memoire.
        if (roomSeries.isEmpty() && cachedSeriesSnapshot.isNotEmpty()) {
            allSeries.clear()
            allSeries.addAll(cachedSeriesSnapshot)
            // Next offset is 0, and the total is the section count, or the cached size when that
            // count is 0 or less; for example, a count of 0 with 120 cached series gives 120.
            viewModel.markAllSeriesFullyLoaded(
                playlistStateKey,
                0,
                seriesSectionTotal.takeIf { it > 0 } ?: cachedSeriesSnapshot.size
            )
        }

        // Compatibilité : si Room est vide, on utilise l'ancien cache fichier puis l'ancienne méthode.
        val allSeriesFull = if (roomSeriesFinal.isNotEmpty()) {
            roomSeriesFinal
        } else {
            // Reached only when Room and memory are both empty.
            val cache = SeriesCacheStorage.loadAllSeries(context, currentPlaylist)
            if (cache.isNotEmpty()) {
                val cacheSnapshot = cache.distinctBy { it.series_id }
                if (categories.isNotEmpty()) {
                    // A failed migration is only logged, so the cached list is still returned and
                    // shown.
                    try {
                        catalogRepository.saveSeriesForPlaylist(
                            playlistKey = domCacheKey(currentPlaylist),
                            categories = categories.toList(),
                            series = cacheSnapshot
                        )
                        Log.d("DOMPLAYER_SERIES", "Ancien catalogue series migre vers Room=${cacheSnapshot.size}")
                    } catch (e: Exception) {
                        Log.w("DOMPLAYER_SERIES", "Migration ancien catalogue series vers Room echouee: ${e.message}")
                    }
                }
                cacheSnapshot
            } else {
                val legacySeries = seriesRepository.getAllSeries(currentPlaylist).distinctBy { it.series_id }
                if (legacySeries.isNotEmpty() && categories.isNotEmpty()) {
                    // This save is not caught locally, so a failure here goes to the outer catch
                    // and the fetched series are not shown.
                    catalogRepository.saveSeriesForPlaylist(
                        playlistKey = domCacheKey(currentPlaylist),
                        categories = categories.toList(),
                        series = legacySeries
                    )
                }
                legacySeries
            }
        }

        // Le catalogue complet ne remplace la liste en memoire que s'il vient du cache fichier ou de l'ancienne methode.
        if (roomSeriesFinal.isEmpty()) {
            allSeries.clear()
            allSeries.addAll(allSeriesFull)

            viewModel.markAllSeriesFullyLoaded(
                playlistKey = playlistStateKey,
                nextOffset = allSeriesFull.size,
                totalCount = allSeriesFull.size
            )
        }

        showSeries(
                selectedSeries,
                currentSeriesSource,
                normalizedSearchQuery,
                viewModel,
                playlistStateKey,
                displayedSeries,
                activatedSeriesId,
                shouldFocusFirstSeries,
                activeSection,
                categories,
                selectedCategoryIndex,
                allSeries,
                allSeriesFull,
                false
            )
    } catch (e: Exception) {
        viewModel.setError(playlistStateKey, domText(language, DomTextKey.LOAD_ALL_SERIES_FAILED))
        // Called with only the key, so the method's defaults apply; the playlist is marked loaded
        // even after a failure.
        viewModel.markAllSeriesFullyLoaded(playlistStateKey)
        Log.e("DOMPLAYER_SERIES", "Chargement progressif tout series erreur : ${e.message}")

        showSeries(
                selectedSeries,
                currentSeriesSource,
                normalizedSearchQuery,
                viewModel,
                playlistStateKey,
                displayedSeries,
                activatedSeriesId,
                shouldFocusFirstSeries,
                activeSection,
                categories,
                selectedCategoryIndex,
                allSeries,
                allSeries.distinctBy { it.series_id },
                false
        )
    } finally {
        // Runs after success or failure, so the loading flag is always cleared for this playlist
        // key.
        viewModel.setLoading(playlistStateKey, false)
    }
}
