/*
 * Searches the stored catalog's series section, rechecks each hit's title and returns up to the
 * limit of distinct series in the repository's order.
 */
package com.miberix.miberix

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

suspend fun matchingSeries(catalogRepository: DomCatalogRepository, currentPlaylist: Playlist, requestedRawQuery: String, seriesSearchResultLimit: Int, requestedQuery: String): List<XtreamSeries> {
                // Keyed by series_id, so putIfAbsent keeps the first entity per id in insertion
                // order.
                val matches = LinkedHashMap<Int, XtreamSeries>()
                for (entity in catalogRepository.searchItemsBySection(
                    playlistKey = domCacheKey(currentPlaylist),
                    section = "series",
                    query = requestedRawQuery,
                    limit = seriesSearchResultLimit,
                )) {
                    // Ends the loop early if the calling coroutine is cancelled.
                    currentCoroutineContext().ensureActive()
                    val matchesRawTitle = entity.title.contains(requestedRawQuery, ignoreCase = true)
                    // Only the title is normalized here; requestedQuery is compared as passed in.
                    val matchesNormalizedTitle = normalizeActorSeriesSearchText(entity.title).contains(requestedQuery)
                    if (matchesRawTitle || matchesNormalizedTitle) {
                        val series = entity.toXtreamSeries()
                        matches.putIfAbsent(series.series_id, series)
                        // Counts distinct ids, so with a limit of 3 the loop stops once the third
                        // new series is stored.
                        if (matches.size >= seriesSearchResultLimit) break
                    }
                }
                return matches.values.toList()
            }
