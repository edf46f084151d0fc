/*
 * Runs the post-import catalog sync for one playlist. It derives the cache key and request form of
 * the playlist once, syncs the priority section alone, then syncs the other three concurrently.
 * The whole run fails only when every section failed.
 */
package com.miberix.miberix

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.supervisorScope

// Sync post-import : la section prioritaire d'abord, puis les autres sections en parallèle.
internal class PlaylistAddedCatalogSync(
    private val playlist: Playlist,
    private val prioritySection: String,
    private val onProgress: suspend (PremiumXtreamSyncProgress) -> Unit,
    private val syncer: DomPremiumXtreamCatalogSyncer,
    private val forceServer: Boolean
) {
    suspend fun execute() {
        val cacheKey = domCacheKey(playlist)
        val requestPlaylist = forXtreamApiRequest(playlist)
        val order = domCatalogSyncOrder(prioritySection)
        val progressMutex = Mutex()
        // Les sections rapportent leur progression en parallèle : on sérialise les appels.
        val reportProgress: suspend (PremiumXtreamSyncProgress) -> Unit = { progress ->
            progressMutex.withLock { onProgress(progress) }
        }

        // Each section failure becomes false, so one failing section neither cancels the others
        // nor stops the run.
        suspend fun syncOrderedSection(section: String): Boolean =
            syncer.syncSectionSafely {
                syncer.syncSection(
                    requestPlaylist = requestPlaylist,
                    cacheKey = cacheKey,
                    section = section,
                    forceServerSync = forceServer,
                    reportProgress = reportProgress
                )
            }

        val first = order.first()
        val firstResult = syncOrderedSection(first)
        // The priority section finishes before any other starts. For example, with "movies" first,
        // live, series and radios then run together.
        val restResults = supervisorScope {
            order.drop(1).map { section ->
                async {
                    syncOrderedSection(section)
                }
            }.awaitAll()
        }
        val anyHasFreshCatalog = listOf(firstResult) + restResults
        // Throws only when all four results are false. One successful section is enough.
        if (anyHasFreshCatalog.none { it }) {
            error("Aucune section du catalogue n'a pu etre synchronisee.")
        }
    }
}
