/*
 * Holds a revision string and an optional PIN, null by default.
 */
package com.miberix.miberix

data class DevicePlaylistDeleteRequest(
    val revision: String,
    val currentPin: String? = null
)
