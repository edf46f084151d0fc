/*
 * Reads one page of series index rows at the given offset on the IO dispatcher and maps each row
 * to an XtreamSeries.
 */
package com.miberix.miberix

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadSeriesPage(
    catalogRepository: DomCatalogRepository,
    playlistKey: String,
    pageSize: Int,
    offset: Ref.IntRef,
): List<XtreamSeries> {
    return withContext(Dispatchers.IO) {
        // The offset ref is only read here and never advanced.
        catalogRepository.getSeriesIndexRowsBySectionPage(
            playlistKey = playlistKey,
            section = "series",
            limit = pageSize,
            offset = offset.element,
        ).map { row ->
            row.toXtreamSeries()
        }
    }
}
