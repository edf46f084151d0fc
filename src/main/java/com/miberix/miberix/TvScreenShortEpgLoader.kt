/*
 * Fetches short EPG listings for one stream id of a playlist through XtreamApi.
 */
package com.miberix.miberix

suspend fun loadShortEpg(currentPlaylist: Playlist, requestedStreamId: Int): List<XtreamEpgListing> = XtreamApi.getShortEpg(currentPlaylist, requestedStreamId)
