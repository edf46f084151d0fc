/*
 * Finds the catalog stream ids that match an actor's filmography by searching a per-playlist title
 * index. The index is reused from the session map or from disk when it still fits the catalog, and
 * is built page by page otherwise. The lookup, build and search all run inside indexMutex, so
 * concurrent callers wait instead of building twice. The result is then cached in sessionIndexes.
 * Failures other than cancellation are logged and returned as null.
 */
package com.miberix.miberix

import android.content.Context
import android.util.Log
import com.miberix.miberix.ActorCatalogTitleIndexStorage.IndexSeed
import com.miberix.miberix.ActorCatalogTitleIndexStorage.SearchResult
import java.util.concurrent.CancellationException
import kotlin.collections.emptyList
import kotlin.coroutines.coroutineContext
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock

internal suspend fun ActorCatalogTitleIndexStorage.findMatches(
    playlist: Playlist,
    context: Context,
    catalogTotal: Int,
    catalogRevision: Long,
    pageSize: Int,
    filmography: ActorFilmographyApi.Filmography,
    loadPage: suspend (offset: Int, limit: Int) -> List<IndexSeed>,
    onBuildProgress: suspend (indexedRows: Int, catalogTotal: Int) -> Unit,
    onIndexUsage: suspend (ActorCatalogIndexUsage) -> Unit
): SearchResult? = try {
    // Without a catalog, a valid revision or any titles there is nothing to match, so an empty
    // result returns without taking the lock or touching disk.
    if (catalogTotal <= 0 || catalogRevision <= 0L || filmography.titles.isEmpty()) {
        SearchResult(emptyList(), indexBuiltNow = false, indexedRows = 0)
    } else {
        indexMutex.withLock {
            coroutineContext.ensureActive()
            val sessionKey = buildSessionCacheKey(playlist)
            val cachedIndex = sessionIndexes[sessionKey]
            // A session entry is used only if canReuseActorCatalogIndex accepts its total,
            // revision and data file; otherwise the disk copy is tried next.
            val loadedIndex = cachedIndex
                ?.takeIf { index ->
                    canReuseActorCatalogIndex(
                        indexedCatalogTotal = index.catalogTotal,
                        requestedCatalogTotal = catalogTotal,
                        indexedCatalogRevision = index.catalogRevision,
                        requestedCatalogRevision = catalogRevision,
                        dataFileExists = index.dataFile.exists()
                    )
                }
                ?: loadIndexFromDisk(
                    context = context,
                    playlist = playlist,
                    catalogTotal = catalogTotal,
                    catalogRevision = catalogRevision
                )

            val buildPerformed: Boolean
            val index = if (loadedIndex != null) {
                buildPerformed = false
                onIndexUsage(ActorCatalogIndexUsage.REUSING)
                loadedIndex
            } else {
                buildPerformed = true
                onIndexUsage(ActorCatalogIndexUsage.BUILDING)
                buildIndex(
                    context = context,
                    playlist = playlist,
                    catalogTotal = catalogTotal,
                    catalogRevision = catalogRevision,
                    pageSize = pageSize.coerceAtLeast(500),
                    loadPage = loadPage,
                    onBuildProgress = onBuildProgress
                )
            }

            if (index == null) {
                null
            } else {
                // Storing the index here lets the next call for the same playlist skip the disk
                // load and the build.
                sessionIndexes[sessionKey] = index
                SearchResult(
                    matchingStreamIds = searchLoadedIndex(index, filmography),
                    indexBuiltNow = buildPerformed,
                    indexedRows = index.indexedRows
                )
            }
        }
    }
} catch (cancellation: CancellationException) {
    // Cancellation is rethrown so the generic handler below does not swallow it.
    throw cancellation
} catch (error: Throwable) {
    Log.e("DF_ACTOR_CATALOG_INDEX", "Recherche dans l'index global impossible : ${error.message}", error)
    null
}
