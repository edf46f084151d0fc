/*
 * Keeps Xtream series data in memory per playlist and refreshes a local catalog from a streamed
 * server listing. Four concurrent maps hold categories, the full list, per-category lists and
 * per-series info, all keyed by a SHA-256 digest of the playlist's connection fields; category and
 * info keys add a suffix to that digest. Each getter runs on the IO dispatcher and returns the
 * cached value unless forceRefresh is set; otherwise it fetches from XtreamSeriesApi and stores
 * the result. refreshRoomIncrementally streams pages into the catalog repository, deletes local
 * items the stream no longer lists, saves categories and counts, checks the stored count, and
 * finally drops stale memory entries.
 */
package com.miberix.miberix

import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class SeriesRepository {
    private val categoriesCache = ConcurrentHashMap<String, List<XtreamCategory>>()
    private val allSeriesCache = ConcurrentHashMap<String, List<XtreamSeries>>()
    /**
     * Keys are the playlist digest followed by "|category:" and the category id.
     */
    private val seriesCache = ConcurrentHashMap<String, List<XtreamSeries>>()
    /**
     * Keys are the playlist digest followed by "|series-info:" and the series id.
     */
    private val infoCache = ConcurrentHashMap<String, SeriesInfoResponse>()

    suspend fun getCategories(playlist: Playlist, forceRefresh: Boolean = false): List<XtreamCategory> = withContext(Dispatchers.IO) {
        val key = playlistMemoryCacheKey(playlist)
        // With forceRefresh the cached value is skipped, but the fresh result still overwrites it.
        if (!forceRefresh) categoriesCache[key]?.let { return@withContext it }

        val fresh = XtreamSeriesApi.getSeriesCategories(playlist)
        categoriesCache[key] = fresh
        fresh
    }

    suspend fun getAllSeries(playlist: Playlist, forceRefresh: Boolean = false): List<XtreamSeries> = withContext(Dispatchers.IO) {
        val key = playlistMemoryCacheKey(playlist)
        if (!forceRefresh) allSeriesCache[key]?.let { return@withContext it }

        val fresh = XtreamSeriesApi.getSeries(playlist)
        allSeriesCache[key] = fresh
        fresh
    }

    suspend fun streamAllSeries(
        playlist: Playlist,
        batchSize: Int = 250,
        onBatch: suspend (List<XtreamSeries>, total: Int) -> Unit
    ): Int = withContext(Dispatchers.IO) {
        // The full-list entry for this playlist is dropped, so a later getAllSeries fetches again
        // rather than returning a list from before the stream.
        allSeriesCache.remove(playlistMemoryCacheKey(playlist))
        XtreamSeriesApi.streamSeries(playlist, null, batchSize, onBatch)
    }

    suspend fun refreshRoomIncrementally(
        playlist: Playlist,
        catalogRepository: DomCatalogRepository,
        batchSize: Int = 1000,
        onProgress: suspend (incomingTotal: Int) -> Unit = {}
    ): DomIncrementalCatalogRefreshResult = withContext(Dispatchers.IO) {
        // The whole refresh must finish within 300,000 ms. On timeout, batches already upserted
        // stay stored, but the deletions and category saves further down are never reached.
        withTimeout(300_000L) {
        val domKey = domCacheKey(playlist)
        val previousActualCount = catalogRepository.getActualItemCountBySection(domKey, "series")
        val xtreamCategories = getCategories(playlist, forceRefresh = true)
        val storedCategories = catalogRepository.getCategories(domKey, "series").map { it.toXtreamCategory() }
        // Starts as every stored series id. Each streamed id is removed from it, so after the
        // stream it holds only ids the server no longer lists.
        val missingIds = catalogRepository.getItemIdsBySection(domKey, "series").toMutableSet()
        val incomingCountsByCategory = LinkedHashMap<String, Int>()
        var inserted = 0
        var updated = 0
        var unchanged = 0
        var incomingTotal = 0

        // Series ids are deduplicated across all pages so a repeated id is not counted twice in
        // incomingTotal or in the category counts.
        val seenIds = HashSet<String>()
        val total = streamAllSeries(playlist, batchSize) { page, streamedTotal ->
            val uniquePage = page.filter { seenIds.add(it.series_id.toString()) }
            for (series in uniquePage) {
                missingIds.remove(series.series_id.toString())
                // A blank or whitespace-only category id is counted under "0".
                val categoryId = series.category_id.trim().ifBlank { "0" }
                incomingCountsByCategory[categoryId] = (incomingCountsByCategory[categoryId] ?: 0) + 1
            }
            // incomingTotal is passed before it is increased, so it counts the unique series from
            // earlier pages only, for example 250 on the second page of 250.
            val result = catalogRepository.upsertSeriesIncrementalBatch(domKey, uniquePage, incomingTotal)
            inserted += result.insertedCount
            updated += result.updatedCount
            unchanged += result.unchangedCount
            incomingTotal += uniquePage.size
            // Progress reports the stream's own total, not the deduplicated incomingTotal.
            onProgress(streamedTotal)
        }

        // An empty stream returns an empty result before any deletion or save, leaving the local
        // catalog as it was.
        if (total <= 0 || incomingTotal <= 0) {
            return@withTimeout DomIncrementalCatalogRefreshResult()
        }
        // Reject a response that lost more than half of a sizeable local catalog.
        if (previousActualCount >= 50 && incomingTotal < previousActualCount / 2) {
            throw IllegalStateException("Réponse Séries incomplète : $incomingTotal séries reçues pour $previousActualCount séries locales.")
        }

        // If the server returns no categories, the stored ones are used. For duplicate ids, the
        // first one is kept.
        val categoriesToSave = xtreamCategories.ifEmpty { storedCategories }
            .distinctBy { it.category_id }
            .toMutableList()

        // Each category id used by an item but absent from the list gets a placeholder. Ids are
        // normalised the same way as at the item step, so a blank id matches "0".
        incomingCountsByCategory.keys.forEach { categoryId ->
            if (categoriesToSave.none { it.category_id.trim().ifBlank { "0" } == categoryId }) {
                categoriesToSave += XtreamCategory(
                    category_id = categoryId,
                    category_name = if (categoryId == "0") "Non classé" else "Catégorie $categoryId"
                )
            }
        }

        catalogRepository.deleteItemsByIds(domKey, "series", missingIds)
        catalogRepository.saveCategories(domKey, "series", categoriesToSave, incomingCountsByCategory)
        val actualCountAfterSave = catalogRepository.getActualItemCountBySection(domKey, "series")
        // Checked after deletions and saves have already run, so a mismatch throws with the local
        // catalog already changed.
        if (actualCountAfterSave != incomingTotal) {
            throw IllegalStateException("Le catalogue Séries local contient $actualCountAfterSave éléments au lieu des $incomingTotal éléments reçus du serveur.")
        }
        // The flag is true when anything was inserted, updated or deleted.
        catalogRepository.saveSectionTotal(domKey, "series", actualCountAfterSave, inserted > 0 || updated > 0 || missingIds.isNotEmpty())

        val keyPrefix = "${playlistMemoryCacheKey(playlist)}|category:"
        // All category lists for this playlist are dropped because their contents may have
        // changed. Info entries are dropped only for deleted ids, and ids that are not numeric are
        // skipped.
        seriesCache.keys.filter { it.startsWith(keyPrefix) }.forEach { seriesCache.remove(it) }
        for (missingId in missingIds) {
            missingId.toIntOrNull()?.let { infoCache.remove("${playlistMemoryCacheKey(playlist)}|series-info:$it") }
        }

        DomIncrementalCatalogRefreshResult(
            categories = categoriesToSave,
            categoryCounts = incomingCountsByCategory,
            serverItemCount = actualCountAfterSave,
            insertedCount = inserted,
            updatedCount = updated,
            unchangedCount = unchanged
        )
        }
    }

    suspend fun getSeriesByCategory(
        playlist: Playlist,
        categoryId: String,
        forceRefresh: Boolean = false
    ): List<XtreamSeries> = withContext(Dispatchers.IO) {
        val key = categoryMemoryCacheKey(playlist, categoryId)
        if (!forceRefresh) seriesCache[key]?.let { return@withContext it }

        val fresh = XtreamSeriesApi.getSeries(playlist, categoryId)
        seriesCache[key] = fresh
        fresh
    }

    suspend fun getSeriesInfo(
        playlist: Playlist,
        seriesId: Int,
        forceRefresh: Boolean = false
    ): SeriesInfoResponse? = withContext(Dispatchers.IO) {
        val key = infoMemoryCacheKey(playlist, seriesId)
        if (!forceRefresh) infoCache[key]?.let { return@withContext it }

        val fresh = XtreamSeriesApi.getSeriesInfo(playlist, seriesId)
        // A null response is not cached, so the next call fetches again.
        if (fresh != null) infoCache[key] = fresh
        fresh
    }

    fun clearCache() {
        categoriesCache.clear()
        allSeriesCache.clear()
        seriesCache.clear()
        infoCache.clear()
    }

    /**
     * Removes only the entries whose keys come from this playlist's digest; other playlists stay
     * cached.
     */
    fun clearCache(playlist: Playlist) {
        val playlistKey = playlistMemoryCacheKey(playlist)
        val categoryPrefix = "$playlistKey|category:"
        val infoPrefix = "$playlistKey|series-info:"
        categoriesCache.remove(playlistKey)
        allSeriesCache.remove(playlistKey)
        seriesCache.keys.filter { it.startsWith(categoryPrefix) }.forEach { seriesCache.remove(it) }
        infoCache.keys.filter { it.startsWith(infoPrefix) }.forEach { infoCache.remove(it) }
    }

    /**
     * Only categories are refetched; the other caches refill when their getters are next called.
     */
    suspend fun refresh(playlist: Playlist) {
        clearCache(playlist)
        getCategories(playlist, forceRefresh = true)
    }

    // SHA-256 hex of the playlist's type, server, username and password.
    private fun playlistMemoryCacheKey(playlist: Playlist): String {
        // The NUL separator keeps fields from merging, so "ab"+"c" and "a"+"bc" give different
        // keys. Type case and trailing slashes on the server are normalised; username and password
        // are used exactly as given.
        val raw = listOf(
            playlist.type.trim().lowercase(),
            playlist.server.trim().trimEnd('/'),
            playlist.username,
            playlist.password
        ).joinToString("\u0000")
        // Each byte becomes two lowercase hex digits, giving a 64-character key.
        return MessageDigest.getInstance("SHA-256")
            .digest(raw.toByteArray())
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    private fun categoryMemoryCacheKey(playlist: Playlist, categoryId: String): String =
        "${playlistMemoryCacheKey(playlist)}|category:$categoryId"

    private fun infoMemoryCacheKey(playlist: Playlist, seriesId: Int): String =
        "${playlistMemoryCacheKey(playlist)}|series-info:$seriesId"
}
