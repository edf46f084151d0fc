/*
 * Returns the repository's per-category counts for the playlist's live section, unchanged.
 */
package com.miberix.miberix

internal suspend fun loadRoomCategoryCounts(
    repository: DomCatalogRepository,
    playlistKey: String
): Map<String, Int> =
    repository.getCategoryCounts(playlistKey, "live")
