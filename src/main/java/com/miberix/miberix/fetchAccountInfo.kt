/*
 * Thin suspend wrapper fetching a playlist's account info through XtreamApi.
 */
package com.miberix.miberix

suspend fun fetchAccountInfo(accountPlaylist: Playlist) = XtreamApi.getAccountInfo(accountPlaylist)
