/*
 * Holds the chosen player for each playback kind, with all three defaulting to internal.
 */
package com.miberix.miberix

data class DomExternalPlayerSelections(
    val live: DomExternalPlayerId = DomExternalPlayerId.INTERNAL,
    val movie: DomExternalPlayerId = DomExternalPlayerId.INTERNAL,
    val series: DomExternalPlayerId = DomExternalPlayerId.INTERNAL,
) {
    /**
     * The when covers every kind, so adding a new kind breaks compilation here until it is
     * handled.
     */
    fun get(playbackKind: DomPlaybackKind): DomExternalPlayerId {
        return when (playbackKind) {
            DomPlaybackKind.LIVE -> live
            DomPlaybackKind.MOVIE -> movie
            DomPlaybackKind.SERIES -> series
        }
    }

    /**
     * Returns a copy with only the given kind changed; for example, withSelection(MOVIE, INTERNAL)
     * leaves live and series as they were.
     */
    fun withSelection(
        playbackKind: DomPlaybackKind,
        playerId: DomExternalPlayerId,
    ): DomExternalPlayerSelections {
        return when (playbackKind) {
            DomPlaybackKind.LIVE -> copy(live = playerId)
            DomPlaybackKind.MOVIE -> copy(movie = playerId)
            DomPlaybackKind.SERIES -> copy(series = playerId)
        }
    }
}
