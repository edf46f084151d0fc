package com.miberix.miberix

/**
 * Holds a series' language, title and year as display strings.
 */
private data class ActorSeriesDisplayMetadata(
    val language: String,
    val title: String,
    val year: String,
)
