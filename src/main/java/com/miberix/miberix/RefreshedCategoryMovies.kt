/*
 * Loads the movies in the restored category for the current playlist from the catalog repository
 * and converts each one to an XtreamMovie.
 */
package com.miberix.miberix

internal suspend fun refreshedCategoryMovies(catalogRepository: DomCatalogRepository, currentPlaylist: Playlist, restoredCategory: XtreamCategory): List<XtreamMovie> {
    return catalogRepository.getItemsByCategory(
        playlistKey = domCacheKey(currentPlaylist),
        section = "movies",
        categoryId = restoredCategory.category_id
    ).map { it.toXtreamMovie() }
}
