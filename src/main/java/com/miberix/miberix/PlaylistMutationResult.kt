/*
 * Pairs a playlist list with whether the change was saved.
 */
package com.miberix.miberix

data class PlaylistMutationResult(
    val playlists: List<Playlist>,
    val wasPersisted: Boolean
)
