/*
 * Fetches one page of the current playlist's "live" section items from the catalog repository,
 * keyed by a cache key derived from the playlist.
 */
package com.miberix.miberix

internal suspend fun roomPageEntities(
    catalogRepository: DomCatalogRepository,
    currentPlaylist: Playlist,
    allChannelsPageSize: Int,
    requestedOffset: Int
): List<CatalogItemEntity> {
                val playlistKey = domCacheKey(currentPlaylist)
                // The section is always "live"; allChannelsPageSize caps how many items come back
                // and requestedOffset sets where the page starts.
                return catalogRepository.getItemsBySectionPage(
                    playlistKey = playlistKey,
                    section = "live",
                    limit = allChannelsPageSize,
                    offset = requestedOffset
                )
}
