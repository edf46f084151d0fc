/*
 * Fetches the saved live channel by stream ID, yielding null when the repository finds no item.
 */
package com.miberix.miberix

internal suspend fun loadSavedRoomChannel(
    repository: DomCatalogRepository,
    playlistKey: String,
    savedStreamId: Int
): XtreamChannel? =
    repository
        .getItemById(
            playlistKey,
            "live",
            savedStreamId.toString()
        )
        ?.toXtreamChannel()
