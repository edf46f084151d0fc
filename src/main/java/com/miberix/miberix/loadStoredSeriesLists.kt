/*
 * Loads a playlist's recent series, favorite series ids and favorite series from PlaylistStorage,
 * returned as a Triple in that order.
 */
package com.miberix.miberix

import android.content.Context

suspend fun loadStoredSeriesLists(context: Context, currentPlaylist: Playlist): Triple<List<XtreamSeries>, Set<Int>, List<XtreamSeries>> = Triple(
    PlaylistStorage.loadRecentSeries(context, currentPlaylist),
    PlaylistStorage.loadFavoriteSeriesIds(context, currentPlaylist),
    PlaylistStorage.loadFavoriteSeries(context, currentPlaylist),
)
