/*
 * Filters an in-memory series snapshot by matching the raw query case-insensitively or the
 * normalized query against normalized names.
 */
package com.miberix.miberix

/**
 * Duplicates are dropped after take, so with a limit of 5 and two hits sharing a series_id, four
 * remain.
 */
suspend fun initialMatches(currentSeriesSnapshot: List<XtreamSeries>, seriesSearchResultLimit: Int, requestedRawQuery: String, requestedQuery: String) = currentSeriesSnapshot
                                    .asSequence()
                                    .filter { series ->
                                        series.name.contains(requestedRawQuery, ignoreCase = true) ||
                                            normalizeActorSeriesSearchText(series.name).contains(requestedQuery)
                                    }
                                    .take(seriesSearchResultLimit)
                                    .distinctBy { it.series_id }
                                    .toList()
