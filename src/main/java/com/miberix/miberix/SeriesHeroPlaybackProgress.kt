/*
 * Pairs a progress fraction with its duration label for display.
 */
package com.miberix.miberix

private data class SeriesHeroPlaybackProgress(
    val fraction: Float,
    val durationLabel: String
)
