/*
 * Asks XtreamMoviesApi for one stream's VOD details in the given playlist and returns its nullable
 * result.
 */
package com.miberix.miberix

suspend fun fetchServerMovieInfo(
    currentPlaylist: Playlist,
    streamId: Int
): MovieInfo? = XtreamMoviesApi.getVodInfo(currentPlaylist, streamId)
