/*
 * Fetches every live channel of a playlist through XtreamApi, with no category filter.
 */
package com.miberix.miberix

suspend fun loadAllLiveChannels(currentPlaylist: Playlist): List<XtreamChannel> = XtreamApi.getAllLiveChannels(currentPlaylist)
