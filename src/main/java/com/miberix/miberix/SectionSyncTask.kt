/*
 * Adapts syncOrderedSection to take the section name first, the same argument order that
 * sectionSyncAll uses for each concurrent task.
 */
package com.miberix.miberix

internal suspend fun sectionSyncTask(
    section: String,
    syncer: DomPremiumXtreamCatalogSyncer,
    playlist: Playlist,
    playlistKey: String,
    forceServer: Boolean,
    safeOnProgress: suspend (PremiumXtreamSyncProgress) -> Unit,
): Boolean = syncOrderedSection(syncer, playlist, playlistKey, forceServer, safeOnProgress, section)
