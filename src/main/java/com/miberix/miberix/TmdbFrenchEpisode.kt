/*
 * Holds one episode's number, title and overview, with an optional image URL and runtime in
 * minutes.
 */
package com.miberix.miberix

data class TmdbFrenchEpisode(
    val number: Int,
    val title: String,
    val overview: String,
    val imageUrl: String?,
    val runtimeMinutes: Int?,
)
