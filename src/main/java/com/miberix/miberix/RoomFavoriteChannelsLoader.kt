/*
 * Looks up favourite live channels by their stored IDs and converts them to XtreamChannel.
 */
package com.miberix.miberix

import androidx.compose.runtime.MutableState

internal suspend fun loadRoomFavoriteChannels(
    repository: DomCatalogRepository,
    playlistKey: String,
    favoriteIds: MutableState<Set<Int>>
): List<XtreamChannel> {
    // Favourite IDs are held as Ints but the repository takes string IDs, so each is converted.
    val favoriteIdList = favoriteIds.value
        .map { it.toString() }

    // distinctBy keeps the first channel per stream_id, dropping any duplicates the lookup
    // returns.
    return repository
        .getItemsByIds(playlistKey, "live", favoriteIdList)
        .map { it.toXtreamChannel() }
        .distinctBy { it.stream_id }
}
