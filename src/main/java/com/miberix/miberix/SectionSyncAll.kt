package com.miberix.miberix

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

// Syncs every section after the first one concurrently and waits for all results.
internal suspend fun sectionSyncAll(
    sectionOrder: List<String>,
    syncer: DomPremiumXtreamCatalogSyncer,
    playlist: Playlist,
    playlistKey: String,
    forceServer: Boolean,
    safeOnProgress: suspend (PremiumXtreamSyncProgress) -> Unit,
): List<Boolean> = coroutineScope {
    // The first section is skipped, so the caller must sync it itself; a list of zero or one
    // sections returns an empty list.
    sectionOrder.drop(1).map { section ->
        async {
            // Results follow sectionOrder; one failing section cancels the others and
            // coroutineScope rethrows it.
            sectionSyncTask(section, syncer, playlist, playlistKey, forceServer, safeOnProgress)
        }
    }.awaitAll()
}
