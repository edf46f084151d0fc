/*
 * Keeps the radio-station catalog of a playlist: it fetches categories and stations through
 * XtreamRadiosApi, holds them in three in-memory maps keyed by a SHA-256 of the playlist's type,
 * server, username and password, and syncs them into a Room-backed DomCatalogRepository.
 * readRoomSnapshot reads from Room alone, while getCategories, getAllRadios and
 * getRadiosByCategory go to the server behind the memory caches. refreshRoomIncrementally pulls
 * categories and then stations, deduplicates them, upserts them in ordered chunks, deletes rows
 * the server no longer lists, saves counts and totals, and finally clears this playlist's memory
 * caches. Blank or missing category ids are normalized to "0" throughout.
 */
package com.miberix.miberix

import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Couche mémoire et intégration Room pour les stations Radio Xtream.
 */
class RadiosRepository {

    /**
     * Server category lists, keyed by playlistMemoryCacheKey alone.
     */
    private val categoriesCache = ConcurrentHashMap<String, List<XtreamCategory>>()

    /**
     * Per-category station lists, keyed by categoryMemoryCacheKey; clearCache(playlist) finds them
     * by that key's "|category:" prefix.
     */
    private val radiosCache = ConcurrentHashMap<String, List<XtreamRadio>>()

    /**
     * Full station lists fetched without a category filter, keyed by playlistMemoryCacheKey.
     */
    private val allRadiosCache = ConcurrentHashMap<String, List<XtreamRadio>>()

    /**
     * Lit le catalogue Radio depuis Room, sans contacter le serveur.
     */
    suspend fun readRoomSnapshot(
        playlist: Playlist,
        catalogRepository: DomCatalogRepository
    ): RadioCatalogSnapshot = withContext(Dispatchers.IO) {
        // Room rows are keyed by domCacheKey, not by the in-memory hash key, so the two key spaces
        // are separate.
        val playlistKey = domCacheKey(playlist)
        val categories = catalogRepository
            .getCategories(playlistKey, "radios")
            .map { it.toXtreamCategory() }
        val radios = catalogRepository
            .getItemsBySection(playlistKey, "radios")
            .map { it.toXtreamRadio() }
            .distinctBy { radioStableIdentity(it) }

        // Insertion order keeps stored categories first, in Room's order, followed by any
        // categories that only appear on stations.
        val mergedCategories = linkedMapOf<String, XtreamCategory>()
        categories.forEach { category ->
            val categoryId = normalizeCategoryId(category.category_id)
            mergedCategories.putIfAbsent(
                categoryId,
                category.copy(category_id = categoryId)
            )
        }
        // A station whose category has no stored row gets a placeholder entry; a station with a
        // blank id becomes "Non classé" under "0", and one with id "12" becomes "Catégorie 12".
        radios.forEach { radio ->
            val categoryId = normalizeCategoryId(radio.category_id)
            mergedCategories.putIfAbsent(
                categoryId,
                XtreamCategory(
                    category_id = categoryId,
                    category_name = if (categoryId == "0") "Non classé" else "Catégorie $categoryId"
                )
            )
        }

        val radioCounts = radios
            .groupingBy { normalizeCategoryId(it.category_id) }
            .eachCount()
        // Every listed category gets a count, so a category with no stations maps to 0 instead of
        // being absent.
        val categoryTotals = mergedCategories.keys.associateWith { categoryId ->
            radioCounts[categoryId] ?: 0
        }

        RadioCatalogSnapshot(
            categories = mergedCategories.values.toList(),
            allRadios = radios,
            categoryCounts = categoryTotals
        )
    }

    suspend fun getCategories(
        playlist: Playlist,
        forceRefresh: Boolean = false
    ): List<XtreamCategory> = withContext(Dispatchers.IO) {
        val key = playlistMemoryCacheKey(playlist)
        if (!forceRefresh) {
            // Returning from withContext skips the network call entirely on a cache hit.
            categoriesCache[key]?.let { return@withContext it }
        }

        val categories = XtreamRadiosApi.getRadioCategories(playlist)
            .distinctBy { normalizeCategoryId(it.category_id) }
        // An empty answer is returned but not cached, so the next non-forced call asks the server
        // again.
        if (categories.isNotEmpty()) {
            categoriesCache[key] = categories
        }
        categories
    }

    suspend fun getAllRadios(
        playlist: Playlist,
        forceRefresh: Boolean = false
    ): List<XtreamRadio> = withContext(Dispatchers.IO) {
        val key = playlistMemoryCacheKey(playlist)
        if (!forceRefresh) {
            allRadiosCache[key]?.let { return@withContext it }
        }

        val radios = XtreamRadiosApi.getRadios(playlist)
            .distinctBy { radioStableIdentity(it) }
        // As with categories, an empty list is not stored, which leaves any earlier cached list
        // untouched.
        if (radios.isNotEmpty()) {
            allRadiosCache[key] = radios
        }
        radios
    }

    /**
     * Télécharge les stations par paquets et transmet chaque paquet au callback.
     */
    suspend fun streamAllRadios(
        playlist: Playlist,
        batchSize: Int = 500,
        onBatch: suspend (List<XtreamRadio>, Int) -> Unit
    ): Int {
        // The whole-playlist list is dropped so later getAllRadios calls refetch; the streamed
        // batches are handed to onBatch and are not stored here.
        allRadiosCache.remove(playlistMemoryCacheKey(playlist))
        return XtreamRadiosApi.streamRadios(
            playlist = playlist,
            categoryId = null,
            batchSize = batchSize,
            onBatch = onBatch
        )
    }

    /**
     * Actualisation complète de Room, sans détruire le catalogue local quand la
     * réponse paraît incomplète.
     *
     * Les stations sont lues catégorie par catégorie, ou en une fois si aucune
     * catégorie n'est connue, puis fusionnées sur leur identité stable.
     */
    suspend fun refreshRoomIncrementally(
        playlist: Playlist,
        catalogRepository: DomCatalogRepository,
        batchSize: Int = 500,
        onProgress: suspend (Int) -> Unit = {}
    ): DomIncrementalCatalogRefreshResult = withContext(Dispatchers.IO) {
        // The whole refresh must finish within 300000 ms (five minutes); otherwise withTimeout
        // cancels it with a TimeoutCancellationException.
        withTimeout(300000L) {
            val playlistKey = domCacheKey(playlist)
            // Out-of-range sizes are clamped: 10 becomes 25 and 1000 becomes 500.
            val safeBatchSize = batchSize.coerceIn(25, 500)
            // The local count is read before anything is written, so it can serve as the reference
            // for the plausibility check further down.
            val expectedActual = catalogRepository.getActualItemCountBySection(
                playlistKey,
                "radios"
            )

            val remoteCategories = getCategories(playlist, forceRefresh = true)
            val fallbackCategories = catalogRepository
                .getCategories(playlistKey, "radios")
                .map { it.toXtreamCategory() }
            // If the server returns no categories, the categories already in Room are used to
            // drive the per-category fetch.
            val categories = remoteCategories.ifEmpty { fallbackCategories }

            val radios = LinkedHashMap<String, XtreamRadio>()
            // With no category known anywhere, a single unfiltered fetch is used instead.
            if (categories.isEmpty()) {
                getAllRadios(playlist, forceRefresh = true).forEach { radio ->
                    radios.putIfAbsent(radioStableIdentity(radio), radio)
                }
                onProgress(radios.size)
            } else {
                // Categories are fetched three at a time. With 7 categories, that makes batches of
                // 3, 3 and 1, and onProgress receives the running distinct count after each batch.
                categories.chunked(3).forEach { categoryBatch ->
                    val batchResults = coroutineScope {
                        categoryBatch.map { category ->
                            async {
                                val categoryId = normalizeCategoryId(category.category_id)
                                var found = getRadiosByCategory(playlist, categoryId, forceRefresh = true)
                                // Nouvel essai si la catégorie revient vide.
                                if (found.isEmpty()) {
                                    delay(180)
                                    found = getRadiosByCategory(playlist, categoryId, forceRefresh = true)
                                }
                                categoryId to found
                            }
                        }.awaitAll()
                    }
                    // Results are merged in category order after awaitAll, so the first category
                    // that lists a station keeps it.
                    batchResults.forEach { (categoryId, found) ->
                        found.forEach { radio ->
                            val radioWithCategory = if (
                                normalizeCategoryId(radio.category_id) == "0" && categoryId != "0"
                            ) {
                                // A station without a category is filed under the category that
                                // returned it. A station with blank category_id found under "12"
                                // is stored with "12".
                                radio.copy(category_id = categoryId)
                            } else {
                                radio
                            }
                            radios.putIfAbsent(radioStableIdentity(radioWithCategory), radioWithCategory)
                        }
                    }
                    onProgress(radios.size)
                }
            }

            val remoteRadios = radios.values.toList()
            val serverTotal = remoteRadios.size
            // When nothing arrives, the method returns an empty result before touching Room, so
            // the local catalog stays as it was.
            if (serverTotal <= 0) {
                return@withTimeout DomIncrementalCatalogRefreshResult()
            }

            // With 120 local stations, 59 received throws while 60 passes. Below 50 local
            // stations, the check is skipped.
            if (expectedActual >= 50 && serverTotal < expectedActual / 2) {
                throw IllegalStateException("Réponse Radio incomplète : $serverTotal stations reçues pour $expectedActual stations locales.")
            }

            val existingIdentifiers = catalogRepository
                .getItemIdsBySection(playlistKey, "radios")
                .toMutableSet()
            val categoryTotals = linkedMapOf<String, Int>()
            var inserted = 0
            var updated = 0
            var unchanged = 0
            var processed = 0

            remoteRadios.chunked(safeBatchSize).forEach { chunk ->
                chunk.forEach { radio ->
                    existingIdentifiers.remove(radio.stream_id.toString())
                    val categoryId = normalizeCategoryId(radio.category_id)
                    // Counts use the normalized id, so these totals match the keys saved for the
                    // categories.
                    categoryTotals[categoryId] = (categoryTotals[categoryId] ?: 0) + 1
                }
                // startSortOrder carries on across chunks, so with chunks of 500 the second chunk
                // starts at position 500.
                val merge = catalogRepository.upsertRadiosIncrementalBatch(
                    playlistKey = playlistKey,
                    radios = chunk,
                    startSortOrder = processed
                )
                inserted += merge.insertedCount
                updated += merge.updatedCount
                unchanged += merge.unchangedCount
                processed += chunk.size
            }

            // Fetched categories come first, then placeholders for ids that appear only on
            // stations, following the same naming rule as readRoomSnapshot.
            val mergedCategories = linkedMapOf<String, XtreamCategory>()
            categories.forEach { category ->
                val categoryId = normalizeCategoryId(category.category_id)
                mergedCategories.putIfAbsent(categoryId, category.copy(category_id = categoryId))
            }
            categoryTotals.keys.forEach { categoryId ->
                mergedCategories.putIfAbsent(
                    categoryId,
                    XtreamCategory(
                        category_id = categoryId,
                        category_name = if (categoryId == "0") "Non classé" else "Catégorie $categoryId"
                    )
                )
            }

            catalogRepository.deleteItemsByIds(playlistKey, "radios", existingIdentifiers)
            catalogRepository.saveCategories(
                playlistKey = playlistKey,
                section = "radios",
                categories = mergedCategories.values.toList(),
                categoryCounts = categoryTotals
            )
            // After the writes, Room must hold exactly as many rows as were processed; otherwise
            // the refresh fails before the section total is saved.
            val actual = catalogRepository.getActualItemCountBySection(playlistKey, "radios")
            if (actual != processed) {
                throw IllegalStateException("Le catalogue Radios local contient $actual éléments au lieu des $processed éléments reçus du serveur.")
            }
            catalogRepository.saveSectionTotal(playlistKey, "radios", actual)
            // The memory caches were filled by the forced fetches above; clearing them makes later
            // reads go back to the server.
            clearCache(playlist)

            DomIncrementalCatalogRefreshResult(
                categories = mergedCategories.values.toList(),
                serverItemCount = actual,
                insertedCount = inserted,
                updatedCount = updated,
                unchangedCount = unchanged,
                categoryCounts = categoryTotals
            )
        }
    }

    suspend fun getRadiosByCategory(
        playlist: Playlist,
        categoryId: String,
        forceRefresh: Boolean = false
    ): List<XtreamRadio> = withContext(Dispatchers.IO) {
        // The category id is normalized before it is used for both the cache key and the request,
        // so " 12 " and "12" share one entry.
        val normalizedCategoryId = normalizeCategoryId(categoryId)
        val key = categoryMemoryCacheKey(
            playlist = playlist,
            categoryId = normalizedCategoryId
        )
        if (!forceRefresh) {
            radiosCache[key]?.let { return@withContext it }
        }

        val radios = XtreamRadiosApi.getRadios(playlist, normalizedCategoryId)
            .distinctBy { radioStableIdentity(it) }
        if (radios.isNotEmpty()) {
            radiosCache[key] = radios
        }
        radios
    }

    fun clearCache() {
        categoriesCache.clear()
        allRadiosCache.clear()
        radiosCache.clear()
    }

    /**
     * Removes only this playlist's entries and leaves other playlists cached.
     */
    fun clearCache(playlist: Playlist) {
        val sourceKey = playlistMemoryCacheKey(playlist)
        val categoryPrefix = "$sourceKey|category:"

        categoriesCache.remove(sourceKey)
        allRadiosCache.remove(sourceKey)

        // The matching keys are first collected into a list by filter, then removed one by one.
        radiosCache.keys
            .filter { cacheKey -> cacheKey.startsWith(categoryPrefix) }
            .forEach { cacheKey -> radiosCache.remove(cacheKey) }
    }

    /**
     * Only categories are refetched here; station lists stay empty until they are next requested.
     */
    suspend fun refresh(playlist: Playlist) {
        clearCache(playlist)
        getCategories(playlist, forceRefresh = true)
    }

    private fun normalizeCategoryId(categoryId: String?): String {
        // A null, empty or whitespace-only id becomes "0". Any other id is trimmed, so " 12 "
        // becomes "12".
        return categoryId?.trim()?.takeIf { it.isNotBlank() } ?: "0"
    }

    /**
     * Le stream_id est la clé principale de la station ; à défaut, la catégorie,
     * le nom et l'URL du flux forment la clé.
     */
    private fun radioStableIdentity(radio: XtreamRadio): String {
        // A station with stream_id 0 or less falls back to the composite key. Category null, name
        // " Jazz FM " and URL u give "0|jazz fm|u".
        return if (radio.stream_id > 0) {
            "id:${radio.stream_id}"
        } else {
            "${normalizeCategoryId(radio.category_id)}|${radio.name.trim().lowercase()}|${radio.stream_url.trim()}"
        }
    }

    private fun categoryMemoryCacheKey(
        playlist: Playlist,
        categoryId: String
    ): String {
        return "${playlistMemoryCacheKey(playlist)}|category:$categoryId"
    }

    /**
     * Equal inputs give the same 64-character hex string, so the caches are keyed by this digest
     * rather than by the raw fields.
     */
    private fun playlistMemoryCacheKey(playlist: Playlist): String {
        val raw = buildString {
            append(playlist.type.trim().lowercase())
            // The separator keeps field boundaries apart, so server "ab" with user "c" hashes
            // differently from server "a" with user "bc".
            append('\u0000')
            // Trimming spaces and trailing slashes lets "host/" and "host" share one cache entry.
            append(playlist.server.trim().trimEnd('/'))
            append('\u0000')
            append(playlist.username)
            append('\u0000')
            append(playlist.password)
        }

        // Each digest byte is masked to 0–255 and printed as two hex digits, so the 32 bytes give
        // 64 characters.
        return MessageDigest
            .getInstance("SHA-256")
            .digest(raw.toByteArray(Charsets.UTF_8))
            .joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xff) }
    }
}
