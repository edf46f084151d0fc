package com.miberix.miberix

/**
 * get_vod_info reduced to the fields of the info and movie_data blocks the player shows.
 */
data class XtreamVodInfo(
    val stream_id: Int,
    val name: String,
    val movieImage: String?,
    val backdropUrl: String?,
    val plot: String?,
    val genre: String?,
    val castValue: String?,
    val director: String?,
    val rating: String?,
    val releaseDate: String?,
    val duration: String?,
    val durationSecs: Long?,
    val country: String?,
    val imdbId: String?,
    val tmdbId: String?,
    val youtubeTrailer: String?,
    val container_extension: String?
)
