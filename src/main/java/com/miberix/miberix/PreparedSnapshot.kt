/*
 * Loads a section's item count and categories for a playlist. For the live section only, and only
 * when it has items and categories, it builds an opening snapshot from one channel page. The
 * result triple is (item count, whether categories exist, snapshot or null).
 */
package com.miberix.miberix

internal suspend fun preparedSnapshot(
    catalogRepository: DomCatalogRepository,
    playlistKey: String,
    request: DomSectionPreparationRequest,
): Triple<Int, Boolean, DomLiveOpeningSnapshot?> {
    val count = catalogRepository.getActualItemCountBySection(playlistKey, request.section)
    val categories = catalogRepository.getCategories(playlistKey, request.section)
    // Only the live section gets a pre-built opening snapshot
    val liveSnapshot = if (request.section == "live" && count > 0 && categories.isNotEmpty()) {
        val liveChannelsPage = catalogRepository.getItemsBySectionPage(playlistKey, "live", 480, 0)
        val liveTotalCount = catalogRepository.getSectionTotal(playlistKey, "live")
        val liveCategoryCounts = catalogRepository.getCategoryCounts(playlistKey, "live")
        // Channels are deduplicated by stream_id, and channelsByCategoryId stays empty. Total
        // falls back to count when the section total is 0 or less: a total of 0 with a count of
        // 120 gives 120.
        DomLiveOpeningSnapshot(
            categories = categories.map { category -> category.toXtreamCategory() },
            allChannels = liveChannelsPage.map { it.toXtreamChannel() }.distinctBy { it.stream_id },
            channelsByCategoryId = emptyMap(),
            categoryCounts = liveCategoryCounts,
            total = if (liveTotalCount > 0) liveTotalCount else count,
        )
    } else null
    return Triple(count, categories.isNotEmpty(), liveSnapshot)
}
