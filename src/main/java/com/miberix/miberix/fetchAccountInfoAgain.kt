/*
 * Second suspend wrapper making the same XtreamApi account info call.
 */
package com.miberix.miberix

suspend fun fetchAccountInfoAgain(accountPlaylist: Playlist) = XtreamApi.getAccountInfo(accountPlaylist)
