/*
 * Returns the repository's item total for the playlist's live section.
 */
package com.miberix.miberix

internal suspend fun loadRoomSectionTotal(
    repository: DomCatalogRepository,
    playlistKey: String
): Int =
    repository.getSectionTotal(playlistKey, "live")
