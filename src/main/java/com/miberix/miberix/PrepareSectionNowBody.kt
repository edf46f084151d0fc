/*
 * Prepares one catalog section of a playlist by choosing a sync path from the playlist type and
 * running it against the server. Xtream playlists sync the section directly. M3U and M3U8
 * playlists reload the whole list for the live section. Their other sections use the Xtream
 * section sync only when the playlist carries embedded Xtream API access. Progress goes to the
 * callback that matches the syncer used, and an unsupported type or missing access ends in
 * IllegalArgumentException.
 */
package com.miberix.miberix

import android.content.Context

suspend fun prepareSectionNowBody(
    appContext: Context,
    playlist: Playlist,
    section: String,
    onXtreamProgress: suspend (PremiumXtreamSyncProgress) -> Unit,
    onM3uProgress: suspend (PremiumM3uSyncProgress) -> Unit,
) {
    val db = DomDatabaseProvider.get(appContext)
    val repository = DomCatalogRepository(db.catalogDao())

    when {
        // Type checks ignore case, so "XTREAM" or "Xtream" also take this branch.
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
            // The section match is case-sensitive: only exactly "live" takes the M3U reload.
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

        else -> throw IllegalArgumentException("Type de liste non pris en charge pour la préparation.")
    }
}
