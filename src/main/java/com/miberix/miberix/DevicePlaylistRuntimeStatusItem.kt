/*
 * Pairs an id with a flag saying whether that item has expired.
 */
package com.miberix.miberix

data class DevicePlaylistRuntimeStatusItem(
    val id: String,
    val isExpired: Boolean,
)
