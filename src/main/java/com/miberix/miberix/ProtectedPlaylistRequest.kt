/*
 * Pairs a playlist with the protected action requested for it.
 */
package com.miberix.miberix

internal data class ProtectedPlaylistRequest(
    val playlist: Playlist,
    val action: ProtectedPlaylistAction,
)
