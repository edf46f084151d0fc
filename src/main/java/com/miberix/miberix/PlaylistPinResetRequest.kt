/*
 * Plain record of one playlist PIN reset request: timestamps stay strings and the poll delay
 * defaults to 3 seconds.
 */
package com.miberix.miberix

data class PlaylistPinResetRequest(
    val id: String,
    val playlistId: String,
    val playlistName: String,
    val status: String,
    val expiresAt: String? = null,
    val createdAt: String? = null,
    val respondedAt: String? = null,
    val pollAfterSeconds: Int = 3
)
