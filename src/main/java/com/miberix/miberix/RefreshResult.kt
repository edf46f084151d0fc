/*
 * Hands the incremental Room refresh of the playlist's catalog to moviesRepository.
 */
package com.miberix.miberix

internal suspend fun refreshResult(moviesRepository: MoviesRepository, currentPlaylist: Playlist, catalogRepository: DomCatalogRepository): DomIncrementalCatalogRefreshResult {
    return moviesRepository.refreshRoomIncrementally(currentPlaylist, catalogRepository)
}
