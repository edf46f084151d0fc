/*
 * Fetches the playlist's account info by delegating to XtreamApi.getAccountInfo.
 */
package com.miberix.miberix

private suspend fun loadAccountInfo(accountPlaylist: Playlist) =
    XtreamApi.getAccountInfo(accountPlaylist)
