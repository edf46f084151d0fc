/*
 * Returns every live channel of the playlist, unchanged, from XtreamApi.getAllLiveChannels.
 */
package com.miberix.miberix

internal suspend fun fetchLiveChannels(currentPlaylist: Playlist): List<XtreamChannel> {
    return XtreamApi.getAllLiveChannels(currentPlaylist)
}
