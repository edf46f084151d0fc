/*
 * Reads the playlist's live-section categories from the repository and maps each entity to an
 * XtreamCategory.
 */
package com.miberix.miberix

internal suspend fun loadRoomCategories(
    repository: DomCatalogRepository,
    playlistKey: String
): List<XtreamCategory> =
    repository
        .getCategories(playlistKey, "live")
        .map { it.toXtreamCategory() }
