package com.miberix.miberix

data class SeriesEpisodePlaybackQueue(
    val episodes: List<SeriesEpisodePlaybackItem>,
    val currentIndex: Int
) {
    /**
     * getOrNull gives null past either end or when currentIndex is out of range, so index 0 has no
     * previous episode.
     */
    val previousEpisode: SeriesEpisodePlaybackItem?
        get() = episodes.getOrNull(currentIndex - 1)

    val currentEpisode: SeriesEpisodePlaybackItem?
        get() = episodes.getOrNull(currentIndex)

    val nextEpisode: SeriesEpisodePlaybackItem?
        get() = episodes.getOrNull(currentIndex + 1)
}
