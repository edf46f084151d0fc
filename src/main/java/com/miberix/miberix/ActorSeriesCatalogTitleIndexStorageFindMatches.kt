/*
 * Finds which catalog series match an actor's filmography titles, using a per-playlist title index
 * that is reused from memory, reloaded from disk or rebuilt page by page. All index access runs
 * under indexMutex, and any usable index is cached in sessionIndexes for later calls. Cancellation
 * propagates; any other failure is logged and yields null.
 */
package com.miberix.miberix

import android.content.Context
import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock

internal suspend fun ActorSeriesCatalogTitleIndexStorage.findMatchesLocked(
    catalogTotal: Int,
    catalogRevision: Long,
    filmography: ActorFilmographyApi.Filmography,
    playlist: Playlist,
    context: Context,
    onIndexUsage: suspend (ActorCatalogIndexUsage) -> Unit,
    pageSize: Int,
    loadPage: suspend (offset: Int, limit: Int) -> List<ActorSeriesCatalogTitleIndexStorage.IndexSeed>,
    onBuildProgress: suspend (processed: Int, total: Int) -> Unit,
): ActorSeriesCatalogTitleIndexStorage.SearchResult? {
    // An empty catalog, a non-positive revision or no titles returns an empty result without
    // touching or building any index.
    if (catalogTotal <= 0 || catalogRevision <= 0L || filmography.titles.isEmpty()) {
        return ActorSeriesCatalogTitleIndexStorage.SearchResult(
            matchingSeriesIds = emptyList(),
            indexBuiltNow = false,
            indexedRows = 0,
        )
    }

    return try {
        indexMutex.withLock {
            currentCoroutineContext().ensureActive()
            val sessionKey = buildSessionCacheKey(playlist)
            // The session copy is kept only if canReuseActorCatalogIndex accepts its total,
            // revision and data file; otherwise the disk copy is tried.
            var loaded = sessionIndexes[sessionKey]
                ?.takeIf { index ->
                    canReuseActorCatalogIndex(
                        indexedCatalogTotal = index.catalogTotal,
                        requestedCatalogTotal = catalogTotal,
                        indexedCatalogRevision = index.catalogRevision,
                        requestedCatalogRevision = catalogRevision,
                        dataFileExists = index.dataFile.exists(),
                    )
                }
                ?: loadIndexFromDisk(
                    context = context,
                    playlist = playlist,
                    catalogTotal = catalogTotal,
                    catalogRevision = catalogRevision,
                )
            var built = false
            if (loaded == null) {
                onIndexUsage(ActorCatalogIndexUsage.BUILDING)
                // Page size is raised to at least 500, so a requested 100 loads 500 rows per page.
                loaded = buildIndex(
                    context = context,
                    playlist = playlist,
                    catalogTotal = catalogTotal,
                    catalogRevision = catalogRevision,
                    pageSize = pageSize.coerceAtLeast(500),
                    loadPage = loadPage,
                    onBuildProgress = onBuildProgress,
                )
                // built is true only when a build actually produced an index.
                built = loaded != null
            } else {
                onIndexUsage(ActorCatalogIndexUsage.REUSING)
            }

            // A failed build makes the whole call return null rather than an empty match list.
            loaded ?: return@withLock null
            // Storing the index, whether reused, loaded or built, lets the next call skip the disk
            // load and the rebuild.
            sessionIndexes[sessionKey] = loaded
            ActorSeriesCatalogTitleIndexStorage.SearchResult(
                matchingSeriesIds = searchLoadedIndex(loaded, filmography),
                indexBuiltNow = built,
                indexedRows = loaded.indexedRows,
            )
        }
    } catch (e: CancellationException) {
        // Cancellation must reach the caller instead of being reported as a search failure.
        throw e
    } catch (e: Throwable) {
        Log.e(
            "DF_ACTOR_SERIES_CATALOG_INDEX",
            "Recherche dans l'index Séries impossible : ${e.message}",
            e,
        )
        null
    }
}
