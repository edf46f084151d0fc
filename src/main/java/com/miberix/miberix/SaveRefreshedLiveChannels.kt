/*
 * Stores fetched live categories and channels under one playlist key by passing them to the
 * repository's incremental save, returning its result.
 */
package com.miberix.miberix

internal suspend fun saveRefreshedLiveChannels(
    repository: DomCatalogRepository,
    playlistKey: String,
    categories: List<XtreamCategory>,
    channels: List<XtreamChannel>
): DomIncrementalCatalogRefreshResult {
    return repository.saveLiveChannelsIncrementally(
        playlistKey,
        categories,
        channels
    )
}
