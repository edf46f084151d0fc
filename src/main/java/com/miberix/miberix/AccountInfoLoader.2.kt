/*
 * Fetches the account info for a playlist by delegating to XtreamApi.
 */
package com.miberix.miberix

internal suspend fun loadAccountInfo(
    accountPlaylist: Playlist
): XtreamAccountInfo {
    return XtreamApi.getAccountInfo(accountPlaylist)
}
