/*
 * Holds a movie's language, title and year as strings, visible only inside this file.
 */
package com.miberix.miberix

private data class ActorMovieDisplayMetadata(
    val language: String,
    val title: String,
    val year: String
)
