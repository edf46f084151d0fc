/*
 * Closed set of sync outcomes: no activation, no changes, applied counts of added, updated and
 * removed playlists, or a failure message.
 */
package com.miberix.miberix

sealed interface DevicePlaylistSyncResult {
    data object NoActivation : DevicePlaylistSyncResult
    data object NoChanges : DevicePlaylistSyncResult
    data class Applied(
        val added: Int,
        val updated: Int,
        val removed: Int,
    ) : DevicePlaylistSyncResult

    data class Failed(val message: String) : DevicePlaylistSyncResult
}
