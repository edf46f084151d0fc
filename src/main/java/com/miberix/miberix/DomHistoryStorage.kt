package com.miberix.miberix

import android.content.Context

/**
 * Clears a section's history in every stored playlist: its recent list (PlaylistStorage) and, for
 * movies and series, the players' resume points. Favourites are left as they are.
 */
internal object DomHistoryStorage {
    /**
     * The resume points the film player (VodPlayerViewModel) and the episode player
     * (ElviTorViewModel) keep, one entry per played item.
     */
    private const val MOVIE_POSITIONS_PREFS_NAME = "df_vod_playback_positions"
    private const val SERIES_POSITIONS_PREFS_NAME = "df_series_playback_positions"

    /**
     * True only when every playlist's recent list and the resume points read back as gone. Every
     * playlist is cleared even after one fails, so a retry has less left to do.
     */
    fun clear(context: Context, historyType: DomHistoryType): Boolean = runCatching {
        val appContext = context.applicationContext
        val recentsCleared = PlaylistStorage.loadPlaylists(appContext)
            .map { playlist ->
                when (historyType) {
                    DomHistoryType.LIVE -> PlaylistStorage.clearRecentChannels(appContext, playlist)
                    DomHistoryType.MOVIES -> PlaylistStorage.clearRecentMovies(appContext, playlist)
                    DomHistoryType.SERIES -> PlaylistStorage.clearRecentSeries(appContext, playlist)
                    DomHistoryType.RADIO -> PlaylistStorage.clearRecentRadios(appContext, playlist)
                }
            }
            .all { it }
        val positionsCleared = when (historyType) {
            DomHistoryType.MOVIES -> clearPreferences(appContext, MOVIE_POSITIONS_PREFS_NAME)
            DomHistoryType.SERIES -> clearPreferences(appContext, SERIES_POSITIONS_PREFS_NAME)
            DomHistoryType.LIVE, DomHistoryType.RADIO -> true
        }
        recentsCleared && positionsCleared
    }.getOrDefault(false)

    private fun clearPreferences(context: Context, name: String): Boolean {
        val prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE)
        return prefs.edit().clear().commit() && prefs.all.isEmpty()
    }
}
