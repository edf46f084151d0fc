/*
 * Returns XtreamApi.getAccountInfo's result for the given playlist unchanged.
 */
package com.miberix.miberix

private suspend fun loadAccountInfoAlt(accountPlaylist: Playlist) =
    XtreamApi.getAccountInfo(accountPlaylist)
