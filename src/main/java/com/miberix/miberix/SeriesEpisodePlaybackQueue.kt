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

    /**
     * The queue moved one episode back; unchanged when there is no previous episode.
     */
    fun moveToPrevious(): SeriesEpisodePlaybackQueue =
        if (previousEpisode != null) copy(currentIndex = currentIndex - 1) else this

    /**
     * The queue moved one episode on; unchanged when there is no next episode.
     */
    fun moveToNext(): SeriesEpisodePlaybackQueue =
        if (nextEpisode != null) copy(currentIndex = currentIndex + 1) else this
}
