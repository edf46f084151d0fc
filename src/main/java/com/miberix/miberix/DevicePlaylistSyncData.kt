/*
 * Carries an optional revision, a list of playlist records and an optional changed playlist id.
 */
package com.miberix.miberix

data class DevicePlaylistSyncData(
    val revision: String? = null,
    val playlists: List<DevicePlaylistRecord> = emptyList(),
    val changedPlaylistId: String? = null,
)
