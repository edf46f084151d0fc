/*
 * Hands the playlist's server value to M3uParser.parse and returns whatever it yields.
 */
package com.miberix.miberix

internal suspend fun parsePlaylistData(currentPlaylist: Playlist) = M3uParser.parse(currentPlaylist.server)
