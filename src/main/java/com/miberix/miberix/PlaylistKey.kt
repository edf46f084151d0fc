package com.miberix.miberix

/**
 * The key the playlist screen keeps a playlist's account status, pending check and local deletion
 * under: the playlist's catalog cache key, so it follows the same identity (type, server, user).
 */
internal fun Playlist.playlistKey(): String = domCacheKey(this)
