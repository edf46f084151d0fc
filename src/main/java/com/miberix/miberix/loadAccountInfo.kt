/*
 * Fetches account details for a playlist through XtreamApi.
 */
package com.miberix.miberix

private suspend fun loadAccountInfo(accountPlaylist: Playlist): XtreamAccountInfo? {
    return XtreamApi.getAccountInfo(accountPlaylist)
}
