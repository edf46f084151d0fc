/*
 * Outcome of a device playlist change: applied with the resulting playlists, failed with a
 * message, or no activation.
 */
package com.miberix.miberix

sealed interface DevicePlaylistMutationResult {
    data class Applied(
        val playlists: List<Playlist>,
        val changedPlaylist: Playlist? = null,
    ) : DevicePlaylistMutationResult

    data class Failed(val message: String) : DevicePlaylistMutationResult
    data object NoActivation : DevicePlaylistMutationResult
}
