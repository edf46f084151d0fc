/*
 * Holds one device playlist entry with its type, server, credentials or M3U URL, enabled flag, PIN
 * salt, hash and iteration count, and per-category customizations.
 */
package com.miberix.miberix

data class DevicePlaylistRecord(
    val id: String,
    val name: String,
    val type: String,
    val server: String? = null,
    val username: String? = null,
    val password: String? = null,
    val m3uUrl: String? = null,
    val enabled: Boolean = true,
    val pinProtected: Boolean = false,
    val pinSalt: String? = null,
    val pinHash: String? = null,
    val pinIterations: Int = 0,
    val categoryCustomizations: Map<String, DevicePlaylistCategoryCustomization> = emptyMap(),
)
