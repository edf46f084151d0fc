package com.miberix.miberix

import java.security.MessageDigest
import java.util.Locale

/**
 * v2 key: SHA-256 hex of the normalized playlist type, server and
 * username plus the stream id, prefixed with "v2_".
 */
fun moviePlaybackStorageKey(playlist: Playlist, movieStreamId: Int): String {
    // Non-positive ids get no key at all.
    if (movieStreamId <= 0) return ""
    val raw = buildString {
        append(playlist.type.trim().lowercase())
        // NUL separators keep fields apart, so "ab"+"c" and "a"+"bc" hash differently.
        append('\u0000')
        // Trailing slashes and case are dropped so equivalent server URLs share a key.
        append(playlist.server.trim().trimEnd('/').lowercase())
        append('\u0000')
        append(playlist.username.trim().lowercase())
        append('\u0000')
        append(movieStreamId)
    }
    val digest = MessageDigest.getInstance("SHA-256")
        .digest(raw.toByteArray())
        .joinToString("") { "%02x".format(Locale.ROOT, it.toInt() and 0xff) }
    return "v2_$digest"
}

/**
 * Legacy key format: the playlist's cache key followed by the stream id.
 */
fun legacyMoviePlaybackStorageKey(playlist: Playlist, movieStreamId: Int): String {
    if (movieStreamId <= 0) return ""
    return "${domCacheKey(playlist)}:$movieStreamId"
}
