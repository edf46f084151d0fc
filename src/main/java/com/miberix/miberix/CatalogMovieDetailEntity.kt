/*
 * Immutable record of one movie's detail metadata, identified by a playlist key and an integer
 * stream id.
 */
package com.miberix.miberix

/**
 * Every text field defaults to an empty string rather than null, so absent values read as "".
 */
data class CatalogMovieDetailEntity(
    val playlistKey: String,
    val streamId: Int,
    val name: String = "",
    val tmdbId: String = "",
    val movieImage: String = "",
    val backdropPath: String = "",
    val plot: String = "",
    val description: String = "",
    val overview: String = "",
    val genre: String = "",
    val cast: String = "",
    val director: String = "",
    val releaseDate: String = "",
    val duration: String = "",
    val youtubeTrailer: String = "",
    val rating: String = "",
    val country: String = "",
    val containerExtension: String = "",
    val updatedAtMillis: Long = System.currentTimeMillis()
)
