/*
 * Fetches the live category list for a playlist by delegating to XtreamApi.
 */
package com.miberix.miberix

suspend fun loadLiveCategories(currentPlaylist: Playlist): List<XtreamCategory> = XtreamApi.getLiveCategories(currentPlaylist)
