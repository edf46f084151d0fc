package com.miberix.miberix

/**
 * Title and secondary line shown for one audio or subtitle track.
 */
data class DomTrackPresentation(
    val title: String,
    val details: String
)
