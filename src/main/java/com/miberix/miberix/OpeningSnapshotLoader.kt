/*
 * Builds the live section's opening snapshot from the local catalog: all live categories, the
 * first page of up to 480 channels, the section total and the per-category counts. If the user
 * last left the live screen inside a category, that category's channels are fetched as well, so
 * the screen can show them without another query. The loader is bound to one playlist key, and
 * load must run in a coroutine because every catalog call suspends.
 */
package com.miberix.miberix

import android.content.Context

internal class OpeningSnapshotLoader(
    private val catalogRepository: DomCatalogRepository,
    private val playlistKey: String,
    private val context: Context,
    private val currentPlaylist: Playlist
) {
    suspend fun load(): DomLiveOpeningSnapshot {
        val categoryDbEntries = catalogRepository.getCategories(
            playlistKey = playlistKey,
            section = "live"
        )
        val categories = categoryDbEntries.map { it.toXtreamCategory() }
        val channelDbEntries = catalogRepository.getItemsBySectionPage(
            playlistKey = playlistKey,
            section = "live",
            limit = 480,
            offset = 0
        )
        val totalCount = catalogRepository.getSectionTotal(
            playlistKey = playlistKey,
            section = "live"
        )
        val categoryCountMap = catalogRepository.getCategoryCounts(
            playlistKey = playlistKey,
            section = "live"
        )
        // This local shadows the constructor field, so the stored last-section and category-index
        // lookups receive the application context.
        val context = context.applicationContext
        val lastSection = PlaylistStorage.loadLastSection(context, currentPlaylist)
        val lastCategoryIndex = PlaylistStorage.loadLastCategoryIndex(context, currentPlaylist)
        // Only preload a category when the user last left the live screen inside one
        val lastCategory = if (lastSection == "category") {
            // getOrNull returns null for a stale stored index, such as index 12 with 10
            // categories, so the preload is skipped instead of throwing.
            categories.getOrNull(index = lastCategoryIndex)
        } else {
            null
        }
        val lastCatId = lastCategory?.category_id
        val preloadedCatEntries = if (lastCatId != null) {
            catalogRepository.getItemsByCategory(
                playlistKey = playlistKey,
                section = "live",
                categoryId = lastCatId
            )
        } else {
            emptyList()
        }
        val preloadedChannels = preloadedCatEntries
            .map { it.toXtreamChannel() }
            .distinctBy { it.stream_id }
        // Duplicates are dropped by stream_id and the first entry is kept. The visible page can
        // therefore hold fewer than 480 channels, while total comes from a separate count query.
        val visibleChannels = channelDbEntries
            .map { it.toXtreamChannel() }
            .distinctBy { it.stream_id }
        val preloadedMap = buildMap {
            // The map holds at most one key, and a category with no channels adds none, so callers
            // find no entry rather than an empty list.
            if (lastCatId != null && preloadedChannels.isNotEmpty()) {
                put(lastCatId, preloadedChannels)
            }
        }
        return DomLiveOpeningSnapshot(
            categories = categories,
            allChannels = visibleChannels,
            channelsByCategoryId = preloadedMap,
            categoryCounts = categoryCountMap,
            total = totalCount
        )
    }
}
