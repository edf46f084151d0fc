/*
 * Fetches Xtream account information for a playlist through XtreamApi.getAccountInfo.
 */
package com.miberix.miberix

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.xtreamAccountCheck(accountPlaylist: Playlist) =
    XtreamApi.getAccountInfo(accountPlaylist)
