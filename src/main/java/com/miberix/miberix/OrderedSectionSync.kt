/*
 * Dispatches one catalogue section name to the matching syncer method. The playlist, its key, the
 * forceServer flag and the progress callback are passed through unchanged.
 */
package com.miberix.miberix

internal suspend fun orderedSectionSync(
    section: String,
    syncer: DomPremiumXtreamCatalogSyncer,
    playlist: Playlist,
    playlistKey: String,
    forceServer: Boolean,
    safeOnProgress: suspend (PremiumXtreamSyncProgress) -> Unit,
) {
    // Only the four exact lowercase names match; any other string, including an empty one, throws
    // IllegalStateException through error().
    when (section) {
        "movies" -> syncer.syncMovies(playlist, playlistKey, forceServer, safeOnProgress)
        "series" -> syncer.syncSeries(playlist, playlistKey, forceServer, safeOnProgress)
        "live" -> syncer.syncLive(playlist, playlistKey, forceServer, safeOnProgress)
        "radios" -> syncer.syncRadios(playlist, playlistKey, forceServer, safeOnProgress)
        else -> error("Section catalogue inconnue: $section")
    }
}
