/*
 * Fetches Xtream film categories, film lists and film details through XtreamMoviesApi on the IO
 * dispatcher. Results are kept in three in-memory maps keyed by a SHA-256 digest of the playlist's
 * connection fields. Per-category lists add "::" and the category id to that digest, so clearing
 * one playlist removes them by prefix. refreshRoomIncrementally streams the full film list in
 * batches into DomCatalogRepository and counts inserts and updates. It then deletes stored ids
 * that the stream no longer lists, rejects results that are too small or that disagree with the
 * stored count, and runs under an 18-minute timeout.
 */
package com.miberix.miberix

import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * MoviesRepository — câblé sur l’API Xtream Codes
 */
class MoviesRepository {

    // Cache interne
    private val categoriesCache = ConcurrentHashMap<String, List<XtreamCategory>>()
    /**
     * moviesCache holds per-category lists keyed by categoryMemoryCacheKey, while allMoviesCache
     * and categoriesCache are keyed by memoryCacheKey alone.
     */
    private val moviesCache = ConcurrentHashMap<String, List<XtreamMovie>>()
    private val allMoviesCache = ConcurrentHashMap<String, List<XtreamMovie>>()

    /**
     * Récupère les catégories film Xtream
     */
    suspend fun getCategories(
        playlist: Playlist,
        forceRefresh: Boolean = false
    ): List<XtreamCategory> = withContext(Dispatchers.IO) {

        // Playlists with the same type, server, username and password produce the same key, so
        // they share cache entries.
        val key = memoryCacheKey(playlist)

        if (!forceRefresh) {
            // Only a missing entry counts as a miss, so a cached empty list is returned as a hit.
            // forceRefresh skips this read but still overwrites the entry below.
            categoriesCache[key]?.let { return@withContext it }
        }

        val categories = XtreamMoviesApi.getVodCategories(playlist)

        categoriesCache[key] = categories

        categories
    }

    /**
     * Récupère tous les films
     */
    suspend fun getAllMovies(
        playlist: Playlist,
        forceRefresh: Boolean = false
    ): List<XtreamMovie> = withContext(Dispatchers.IO) {

        val key = memoryCacheKey(playlist)

        if (!forceRefresh) {
            allMoviesCache[key]?.let { return@withContext it }
        }

        val movies = XtreamMoviesApi.getVodStreams(playlist)

        allMoviesCache[key] = movies

        movies
    }

    /**
     * Drops the whole-catalog memory entry first so a later getAllMovies call refetches. Batches
     * go straight to onBatch and are not cached, and the call runs on the caller's dispatcher.
     */
    suspend fun streamAllMovies(
        playlist: Playlist,
        batchSize: Int = 250,
        onBatch: suspend (List<XtreamMovie>, Int) -> Unit
    ): Int {
        val key = memoryCacheKey(playlist)
        allMoviesCache.remove(key)
        return XtreamMoviesApi.streamVodStreams(
            playlist = playlist,
            categoryId = null,
            batchSize = batchSize,
            onBatch = onBatch
        )
    }

    suspend fun refreshRoomIncrementally(
        playlist: Playlist,
        catalogRepository: DomCatalogRepository,
        batchSize: Int = 1000,
        onProgress: suspend (Int) -> Unit = {}
    ): DomIncrementalCatalogRefreshResult = withContext(Dispatchers.IO) {
        try {
            withTimeout(MOVIES_REFRESH_TIMEOUT_MILLIS) {
                // Room rows are addressed by domCacheKey, while the memory maps use
                // memoryCacheKey.
                val playlistId = domCacheKey(playlist)
                // Read before any batch is written, so the half-size guard below compares against
                // the catalog as it was before this refresh.
                val knownTotal = catalogRepository.getActualItemCountBySection(
                    playlistKey = playlistId,
                    section = "movies"
                )
                val categories = getCategories(playlist, forceRefresh = true)
                // Used only when the server returns no categories at all.
                val fallbackCategories = catalogRepository.getCategories(playlistId, "movies")
                    .map { it.toXtreamCategory() }
                // Each streamed id is removed from this set, so whatever remains at the end is no
                // longer listed by the server and gets deleted.
                val existingRoomIds = catalogRepository.getItemIdsBySection(
                    playlistKey = playlistId,
                    section = "movies"
                ).toMutableSet()
                val receivedCounts = mutableMapOf<String, Int>()
                var inserted = 0
                var updated = 0
                var unchanged = 0
                var sortOrder = 0
                // Ids are deduplicated across batches, so a film repeated on a later batch is not
                // counted twice.
                val seenIds = HashSet<Int>()

                val received = streamAllMovies(
                    playlist = playlist,
                    batchSize = batchSize
                ) { batch, totalSoFar ->
                    val uniqueBatch = batch.filter { seenIds.add(it.stream_id) }
                    // Only first occurrences update the counts, and a blank category id is counted
                    // under "0".
                    uniqueBatch.forEach { movie ->
                        existingRoomIds.remove(movie.stream_id.toString())
                        val category = movie.category_id.trim().ifBlank { "0" }
                        receivedCounts[category] = (receivedCounts[category] ?: 0) + 1
                    }

                    // startSortOrder continues from earlier batches. For example, three batches of
                    // 1000 unique films start at 0, 1000 and 2000.
                    val batchResult = catalogRepository.upsertMoviesIncrementalBatch(
                        playlistKey = playlistId,
                        movies = uniqueBatch,
                        startSortOrder = sortOrder
                    )
                    inserted += batchResult.insertedCount
                    updated += batchResult.updatedCount
                    unchanged += batchResult.unchangedCount
                    // After streaming, sortOrder also equals the number of unique films received.
                    sortOrder += uniqueBatch.size
                    // totalSoFar comes from the stream and still includes duplicates that were
                    // filtered out above.
                    onProgress(totalSoFar)
                }

                // An empty stream returns a default result before any deletion, so the local
                // catalog is left intact.
                if (received <= 0 || sortOrder <= 0) {
                    return@withTimeout DomIncrementalCatalogRefreshResult()
                }

                // Refuse un catalogue reçu de moins de la moitié du catalogue local
                if (knownTotal >= 50 &&
                    sortOrder < knownTotal / 2
                ) {
                    // For example, with knownTotal 400 and 150 films received, 150 < 200 throws.
                    // The upserted batches remain, but nothing is deleted.
                    error(
                        "Réponse Films incomplète : $sortOrder films reçus " +
                            "pour $knownTotal films locaux."
                    )
                }

                // Server categories are deduplicated by id, and the stored categories are used
                // only when the server list is empty.
                val mergedCategories = categories.ifEmpty { fallbackCategories }
                    .distinctBy { it.category_id }
                    .toMutableList()
                // Adds an "Non classé" category with id "0" only if some film landed in "0" and no
                // existing category normalizes to that id.
                if ((receivedCounts["0"] ?: 0) > 0 &&
                    mergedCategories.none { it.category_id.trim().ifBlank { "0" } == "0" }
                ) {
                    mergedCategories.add(
                        XtreamCategory(
                            category_id = "0",
                            category_name = "Non classé"
                        )
                    )
                }

                catalogRepository.deleteItemsByIds(
                    playlistKey = playlistId,
                    section = "movies",
                    itemIds = existingRoomIds
                )
                catalogRepository.saveCategories(playlistId, "movies", mergedCategories, receivedCounts)
                val actualTotal = catalogRepository.getActualItemCountBySection(playlistId, "movies")
                // Checked after deletions and category saving, so a mismatch throws with those
                // writes already made.
                if (actualTotal != sortOrder) {
                    error(
                        "Le catalogue Films local contient $actualTotal éléments " +
                            "au lieu des $sortOrder éléments reçus du serveur."
                    )
                }
                // The content counts as changed when anything was inserted, updated or deleted.
                catalogRepository.saveSectionTotal(
                    playlistKey = playlistId,
                    section = "movies",
                    totalCount = actualTotal,
                    contentChanged = inserted > 0 || updated > 0 || existingRoomIds.isNotEmpty()
                )

                // Per-category lists are stale now. categoriesCache was refreshed at the start,
                // and allMoviesCache was dropped by streamAllMovies.
                val memoryPrefix = "${memoryCacheKey(playlist)}::"
                moviesCache.keys
                    .filter { it.startsWith(memoryPrefix) }
                    .forEach { moviesCache.remove(it) }

                DomIncrementalCatalogRefreshResult(
                    categories = mergedCategories,
                    categoryCounts = receivedCounts,
                    serverItemCount = actualTotal,
                    insertedCount = inserted,
                    updatedCount = updated,
                    unchangedCount = unchanged
                )
            }
        } catch (e: TimeoutCancellationException) {
            // Rethrows the timeout as an IllegalStateException so callers see an ordinary failure
            // rather than a cancellation.
            throw IllegalStateException(
                "L'actualisation des films a dépassé la durée maximale autorisée.",
                e
            )
        }
    }

    /**
     * Récupère films d’une catégorie
     */
    suspend fun getMoviesByCategory(
        playlist: Playlist,
        categoryId: String,
        forceRefresh: Boolean = false
    ): List<XtreamMovie> = withContext(Dispatchers.IO) {

        val key = categoryMemoryCacheKey(playlist, categoryId)

        if (!forceRefresh) {
            moviesCache[key]?.let { return@withContext it }
        }

        val movies = XtreamMoviesApi.getVodStreams(playlist, categoryId)

        moviesCache[key] = movies

        movies
    }

    /**
     * Infos film
     */
    suspend fun getMovieInfo(
        playlist: Playlist,
        streamId: Int
    ): MovieInfo? = withContext(Dispatchers.IO) {

        // Film details are fetched on every call and never cached.
        XtreamMoviesApi.getVodInfo(playlist, streamId)
    }

    // -------------------------
    // CACHE
    // -------------------------

    fun clearCache() {
        categoriesCache.clear()
        allMoviesCache.clear()
        moviesCache.clear()
    }

    /**
     * Clears only this playlist's entries, including every per-category list under its key prefix.
     */
    fun clearCache(playlist: Playlist) {

        val key = memoryCacheKey(playlist)

        categoriesCache.remove(key)
        allMoviesCache.remove(key)

        moviesCache.keys
            .filter { it.startsWith("$key::") }
            .forEach { moviesCache.remove(it) }
    }

    /**
     * Category-level lists are not refetched here; they reload on their next request.
     */
    suspend fun refresh(playlist: Playlist) {

        clearCache(playlist)

        getCategories(playlist, forceRefresh = true)
        getAllMovies(playlist, forceRefresh = true)
    }

    /**
     * Préchargement d’une catégorie
     */
    suspend fun preloadCategory(
        playlist: Playlist,
        categoryId: String
    ) {

        val key = categoryMemoryCacheKey(playlist, categoryId)

        // Skips the fetch when any entry exists, even an empty list. Unlike the getters, this runs
        // on the caller's dispatcher.
        if (!moviesCache.containsKey(key)) {

            val movies = XtreamMoviesApi.getVodStreams(playlist, categoryId)

            moviesCache[key] = movies
        }
    }

    // -------------------------
    // INTERNES
    // -------------------------

    private fun memoryCacheKey(
        playlist: Playlist
    ): String {

        // NUL separators keep adjacent fields from running together. Surrounding spaces and
        // trailing slashes on the server are ignored, while the password is used exactly as given.
        val fingerprint =
            "${playlist.type.trim()}\u0000${playlist.server.trim().trimEnd('/')}\u0000${playlist.username.trim()}\u0000${playlist.password}"

        // Empreinte SHA-256 en hexadécimal
        val bytes =
            MessageDigest
                .getInstance("SHA-256")
                .digest(fingerprint.toByteArray(Charsets.UTF_8))

        val output =
            StringBuilder(bytes.size * 2)

        // Each byte is split into its high and low nibble, so 0xA3 becomes "a3" and the 32 digest
        // bytes give 64 characters. Masking with 0xF undoes sign extension of negative bytes.
        bytes.forEach { byte ->

            output.append(HEX[(byte.toInt() shr 4) and 0xF])
            output.append(HEX[byte.toInt() and 0xF])
        }

        return output.toString()
    }

    private fun categoryMemoryCacheKey(
        playlist: Playlist,
        categoryId: String
    ): String {

        return "${memoryCacheKey(playlist)}::$categoryId"
    }

    private companion object {

        const val HEX = "0123456789abcdef"

        /**
         * 18 × 60 × 1000 = 1,080,000 ms.
         */
        const val MOVIES_REFRESH_TIMEOUT_MILLIS = 18L * 60L * 1_000L
    }
}
