/*
 * Wraps XtreamApi.getAccountInfo for one playlist as a parameterless suspend block.
 */
package com.miberix.miberix

/**
 * Suspend block for loadPlaylistAccountInfoWithRetry.
 */
class AccountInfoBlock(private val accountPlaylist: Playlist) : suspend () -> XtreamAccountInfo? {
    override suspend fun invoke() = XtreamApi.getAccountInfo(accountPlaylist)
}
