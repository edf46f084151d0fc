/*
 * Holds one playlist write: a revision, name and type, an optional server login or M3U URL, an
 * enabled flag that defaults to true, and PIN fields that default to no PIN protection.
 */
package com.miberix.miberix

data class DevicePlaylistWriteRequest(
    val revision: String,
    val name: String,
    val type: String,
    val server: String? = null,
    val username: String? = null,
    val password: String? = null,
    val m3uUrl: String? = null,
    val enabled: Boolean = true,
    val pinProtected: Boolean = false,
    val currentPin: String? = null,
    val pin: String? = null,
    val pinConfirmation: String? = null
)
