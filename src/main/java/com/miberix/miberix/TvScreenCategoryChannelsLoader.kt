/*
 * Fetches the live channels of one category id for a playlist through XtreamApi.
 */
package com.miberix.miberix

suspend fun loadLiveChannels(currentPlaylist: Playlist, targetCategoryId: String): List<XtreamChannel> = XtreamApi.getLiveChannels(currentPlaylist, targetCategoryId)
