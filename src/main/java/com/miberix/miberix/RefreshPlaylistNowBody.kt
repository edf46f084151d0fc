/*
 * Refreshes a whole playlist from its source with no section filter. Xtream playlists rerun the
 * full add-time Xtream sync with forceServer set, and M3U or M3U8 playlists rerun the add-time M3U
 * sync. Type matching ignores case, and any other type throws IllegalArgumentException.
 */
package com.miberix.miberix

import android.content.Context

suspend fun refreshPlaylistNowBody(
    appContext: Context,
    playlist: Playlist,
    onXtreamProgress: suspend (PremiumXtreamSyncProgress) -> Unit,
    onM3uProgress: suspend (PremiumM3uSyncProgress) -> Unit,
) {
    val db = DomDatabaseProvider.get(appContext)
    val repository = DomCatalogRepository(db.catalogDao())

    when {
        playlist.type.equals("xtream", ignoreCase = true) -> {
            DomPremiumXtreamCatalogSyncer(
                catalogRepository = repository,
                moviesRepository = MoviesRepository(),
                seriesRepository = SeriesRepository(),
                radiosRepository = RadiosRepository()
            ).syncXtreamOnPlaylistAdded(
                playlist = playlist,
                forceServer = true,
                onProgress = onXtreamProgress
            )
        }

        // Only onM3uProgress receives updates on this path, so onXtreamProgress goes unused here.
        playlist.type.equals("m3u", ignoreCase = true) ||
            playlist.type.equals("m3u8", ignoreCase = true) -> {
            DomPremiumM3uCatalogSyncer(repository).syncM3uOnPlaylistAdded(playlist, onM3uProgress)
        }

        else -> throw IllegalArgumentException("Type de liste non pris en charge pour l'actualisation.")
    }
}
