/*
 * Forces a fresh server sync of one playlist section, choosing the syncer by playlist type. Xtream
 * playlists sync the section directly. For M3U or M3U8 playlists, the "live" section reloads the
 * full list. Any other section needs embedded Xtream API access and then goes through the Xtream
 * section sync; without that access an IllegalArgumentException is thrown. Each call builds its
 * repositories and syncer anew over the database from DomDatabaseProvider.
 */
package com.miberix.miberix

import android.content.Context

suspend fun refreshSectionNowBody(
    appContext: Context,
    playlist: Playlist,
    section: String,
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
            ).syncSectionOnFirstOpen(
                playlist = playlist,
                section = section,
                forceServer = true,
                onProgress = onXtreamProgress
            )
        }

        playlist.type.equals("m3u", ignoreCase = true) ||
            playlist.type.equals("m3u8", ignoreCase = true) -> {
            // For example, a playlist of type "m3u8" with section "live" runs the same sync that
            // is used when the playlist is added, and reports through onM3uProgress.
            if (section == "live") {
                DomPremiumM3uCatalogSyncer(repository).syncM3uOnPlaylistAdded(playlist, onM3uProgress)
            } else {
                if (!hasEmbeddedXtreamApiAccess(playlist)) {
                    throw IllegalArgumentException("Cette liste M3U ne fournit pas d'accès Xtream pour cette section.")
                }
                DomPremiumXtreamCatalogSyncer(
                    catalogRepository = repository,
                    moviesRepository = MoviesRepository(),
                    seriesRepository = SeriesRepository(),
                    radiosRepository = RadiosRepository()
                ).syncSectionOnFirstOpen(
                    playlist = playlist,
                    section = section,
                    forceServer = true,
                    onProgress = onXtreamProgress
                )
            }
        }

        else -> throw IllegalArgumentException("Type de liste non pris en charge pour l'actualisation.")
    }
}
