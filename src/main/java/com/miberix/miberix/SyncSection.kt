package com.miberix.miberix

private suspend fun DomPremiumXtreamCatalogSyncer.syncSection(
    playlist: Playlist,
    section: String,
    forceServer: Boolean,
    onProgress: suspend (PremiumXtreamSyncProgress) -> Unit,
) {
    // Computed once and reused by whichever section runs.
    val playlistKey = domCacheKey(playlist)
    // Keys must match exactly; any other value throws before any sync starts.
    when (section) {
        "movies" -> syncMovies(playlist, playlistKey, forceServer, onProgress)
        "series" -> syncSeries(playlist, playlistKey, forceServer, onProgress)
        "radios" -> syncRadios(playlist, playlistKey, forceServer, onProgress)
        "live" -> syncLive(playlist, playlistKey, forceServer, onProgress)
        else -> throw IllegalArgumentException("Section Xtream non prise en charge: $section")
    }
}
