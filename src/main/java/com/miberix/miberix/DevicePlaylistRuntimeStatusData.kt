/*
 * Runtime status payload: an accepted flag that defaults to false, plus an optional active
 * playlist id and server time.
 */
package com.miberix.miberix

data class DevicePlaylistRuntimeStatusData(
    val accepted: Boolean = false,
    val activePlaylistId: String? = null,
    val serverTime: String? = null,
)
