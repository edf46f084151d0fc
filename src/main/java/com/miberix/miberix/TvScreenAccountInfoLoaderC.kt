/*
 * Fetches account info for a playlist by delegating straight to XtreamApi.getAccountInfo.
 */
package com.miberix.miberix

suspend fun loadAccountInfoC(accountPlaylist: Playlist): com.miberix.miberix.XtreamAccountInfo? = com.miberix.miberix.XtreamApi.getAccountInfo(accountPlaylist)
