/*
 * Loads one page of the movies section's index rows and maps each row to an XtreamMovie.
 */
package com.miberix.miberix

import kotlin.jvm.internal.Ref

private suspend fun loadMoviePage(
    repository: DomCatalogRepository,
    playlistKey: String,
    localPageSize: Int,
    offset: Ref.IntRef
): List<XtreamMovie> {
    // The offset is only read here; this call never advances it.
    val rows = repository.getMovieIndexRowsBySectionPage(
        playlistKey,
        "movies",
        localPageSize,
        offset.element
    )
    return rows.map { it.toXtreamMovie() }
}
