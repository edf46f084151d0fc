package com.miberix.miberix

import kotlinx.coroutines.CoroutineScope

/**
 * Loads the account info of a playlist, retrying via loadPlaylistAccountInfoWithRetry.
 */
class AccountInfoLoader(private val accountPlaylist: Playlist) : suspend (CoroutineScope) -> XtreamAccountInfo? {
    /**
     * Each call starts a new retry run with a fresh AccountInfoBlock.
     */
    override suspend fun invoke(scope: CoroutineScope) =
        loadPlaylistAccountInfoWithRetry(block = AccountInfoBlock(accountPlaylist))
}
