package com.miberix.miberix

internal suspend fun DomPremiumXtreamCatalogSyncer.syncSection(
    requestPlaylist: Playlist,
    cacheKey: String,
    section: String,
    forceServerSync: Boolean,
    reportProgress: suspend (PremiumXtreamSyncProgress) -> Unit,
) {
    // The server is asked through requestPlaylist while the catalog is stored under cacheKey, so
    // an M3U list with embedded Xtream access keeps its own key.
    // Keys must match exactly; any other value throws before any sync starts.
    when (section) {
        "movies" -> syncMovies(requestPlaylist, cacheKey, forceServerSync, reportProgress)
        "series" -> syncSeries(requestPlaylist, cacheKey, forceServerSync, reportProgress)
        "radios" -> syncRadios(requestPlaylist, cacheKey, forceServerSync, reportProgress)
        "live" -> syncLive(requestPlaylist, cacheKey, forceServerSync, reportProgress)
        else -> throw IllegalArgumentException("Section Xtream non prise en charge: $section")
    }
}
