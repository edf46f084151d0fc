/*
 * Runs an incremental catalog refresh for the current playlist through the series repository and
 * returns that repository's result unchanged.
 */
package com.miberix.miberix

internal suspend fun seriesScreenRefreshResult(
    seriesRepository: SeriesRepository,
    currentPlaylist: Playlist,
    catalogRepository: DomCatalogRepository
): DomIncrementalCatalogRefreshResult {
    return seriesRepository.refreshRoomIncrementally(
        playlist = currentPlaylist,
        catalogRepository = catalogRepository
    )
}
