/*
 * Chooses how to fetch live channel entities for a playlist: one category when targeting is on,
 * otherwise the whole live section, paged for provider sort.
 */
package com.miberix.miberix

internal suspend fun loadRoomChannelEntities(
    useTargetedRoomCategory: Boolean,
    repository: DomCatalogRepository,
    playlistKey: String,
    targetCategoryId: String,
    sortMode: DomLiveChannelSort,
    allChannelsPageSize: Int
): List<CatalogItemEntity> =
    when {
        // Targeting takes priority over sortMode, and targetCategoryId is read only in this
        // branch.
        useTargetedRoomCategory ->
            repository.getItemsByCategory(
                playlistKey,
                "live",
                targetCategoryId
            )

        // Provider sort requests a single page of allChannelsPageSize items, passing 0 as the last
        // argument; any other sort loads the whole section.
        sortMode == DomLiveChannelSort.PROVIDER ->
            repository.getItemsBySectionPage(
                playlistKey,
                "live",
                allChannelsPageSize,
                0
            )

        else ->
            repository.getItemsBySection(
                playlistKey,
                "live"
            )
    }
