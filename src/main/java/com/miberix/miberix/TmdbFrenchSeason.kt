package com.miberix.miberix

/**
 * One TMDB season with its episodes in episode-number order, French text first and the fallback
 * language where French is missing.
 */
data class TmdbFrenchSeason(
    val seriesId: Int,
    val seasonNumber: Int,
    val episodes: List<TmdbFrenchEpisode>,
)
