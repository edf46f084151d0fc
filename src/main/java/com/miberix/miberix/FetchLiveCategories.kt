/*
 * Returns the playlist's live categories exactly as XtreamApi.getLiveCategories gives them.
 */
package com.miberix.miberix

internal suspend fun fetchLiveCategories(currentPlaylist: Playlist): List<XtreamCategory> {
    return XtreamApi.getLiveCategories(currentPlaylist)
}
