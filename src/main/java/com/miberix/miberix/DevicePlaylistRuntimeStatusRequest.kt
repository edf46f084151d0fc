/*
 * Holds an optional active playlist id and a list of status items, both empty by default.
 */
package com.miberix.miberix

data class DevicePlaylistRuntimeStatusRequest(
    val activePlaylistId: String? = null,
    val playlists: List<DevicePlaylistRuntimeStatusItem> = emptyList(),
)
