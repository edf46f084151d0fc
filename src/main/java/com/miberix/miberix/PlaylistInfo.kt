/*
 * Bundles a playlist's name and type with its expiry as text and the days remaining as a Long.
 */
package com.miberix.miberix

data class PlaylistInfo(
    val playlistName: String,
    val playlistType: String,
    val expirationDateTime: String,
    val daysRemaining: Long
)
