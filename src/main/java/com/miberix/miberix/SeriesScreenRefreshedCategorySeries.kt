/*
 * Reads a restored category's cached series from the catalog repository, keyed by the playlist's
 * cache key, the "series" section and the category id, and converts each item.
 */
package com.miberix.miberix

internal suspend fun seriesScreenRefreshedCategorySeries(
    catalogRepository: DomCatalogRepository,
    currentPlaylist: Playlist,
    restoredCategory: XtreamCategory
): List<XtreamSeries> {
    return catalogRepository
        .getItemsByCategory(
            playlistKey = domCacheKey(currentPlaylist),
            section = "series",
            categoryId = restoredCategory.category_id
        )
        .map { it.toXtreamSeries() }
}
