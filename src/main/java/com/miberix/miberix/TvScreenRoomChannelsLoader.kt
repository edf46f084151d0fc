/*
 * Reads the repository's "live" items under domCacheKey, converts them to channels, and keeps only
 * the first channel per stream_id.
 */
package com.miberix.miberix

suspend fun loadRoomChannels(catalogRepository: DomCatalogRepository, currentPlaylist: Playlist): List<XtreamChannel> {
    val items = catalogRepository.getItemsBySection(domCacheKey(currentPlaylist), "live")
    return items.map { it.toXtreamChannel() }.distinctBy { it.stream_id }
}
