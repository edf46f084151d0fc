/*
 * Immutable value describing one request to prepare a playlist section for a target screen, with
 * an id and request time.
 */
package com.miberix.miberix

internal data class DomSectionPreparationRequest(
    val requestId: Long,
    val playlist: Playlist,
    val section: String,
    val targetScreen: String,
    val homeFocus: String,
    val requestedAtElapsedRealtime: Long
)
