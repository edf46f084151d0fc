/*
 * Synchronizes an Xtream playlist's catalog into local storage section by section: live channels,
 * movies, series and radios. Each section method first checks whether the stored cache is complete
 * and usable. It then chooses between an incremental refresh over existing data and a full
 * download that streams or saves items and finishes a replace. Each run marks the section as
 * running, then as success or error in the repository, and reports progress through a suspend
 * callback. Failures are rethrown after they are recorded. Top-level helpers fix the section order
 * and decide when stored data counts as complete.
 */
package com.miberix.miberix

import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

/**
 * Returns the four sections with the priority one moved to the front and the rest in base order.
 * For example, "series" gives series, live, movies, radios. Null or any unknown name is not in the
 * list, so the base order is returned and the !! is never reached with null.
 */
internal fun domCatalogSyncOrder(prioritySection: String?): List<String> {
    val base = listOf("live", "movies", "series", "radios")
    if (prioritySection !in base) return base
    return listOf(prioritySection!!) + base.filter { it != prioritySection }
}

/**
 * True only for an empty category list. syncRadios then downloads all radios in one request
 * instead of loading them category by category.
 */
internal fun shouldUseGlobalRadioFallback(categories: List<XtreamCategory>): Boolean {
    return categories.isEmpty()
}

/**
 * Stored data counts as complete when a positive total was saved, at least that many items exist
 * and the last status is absent, idle or success. For example, a total of 120 with 120 items and
 * status success gives true. 119 items, a total of 0, or status running each give false. More
 * items than the total still pass.
 */
internal fun isPersistedSectionCacheComplete(
    syncStatus: String?,
    storedTotal: Int,
    actualCount: Int
): Boolean {
    if (storedTotal <= 0 || actualCount < storedTotal) return false
    return syncStatus == null || syncStatus == "idle" || syncStatus == "success"
}

/**
 * Holds the repositories that each section reads and writes. syncXtreamOnPlaylistAdded and
 * syncSectionOnFirstOpen switch to ioDispatcher, which defaults to Dispatchers.IO, before doing
 * any work.
 */
class DomPremiumXtreamCatalogSyncer(
    internal val catalogRepository: DomCatalogRepository,
    private val moviesRepository: MoviesRepository,
    private val seriesRepository: SeriesRepository,
    internal val radiosRepository: RadiosRepository,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    /**
     * MESSAGE_CATEGORIES is the first status shown by the full movie sync. ITEM_BATCH_SIZE sets
     * the batch size of the incremental live stream, while the movie and series streams pass 1000.
     */
    companion object {
        private const val MESSAGE_CATEGORIES = "Connexion au serveur..."
        private const val ITEM_BATCH_SIZE = 800
    }

    /**
     * Runs the whole post-import sync on ioDispatcher through PlaylistAddedCatalogSync, which
     * handles the priority section first. forceServer defaults to true, so cached sections are not
     * reused unless the caller passes false.
     */
    suspend fun syncXtreamOnPlaylistAdded(
        playlist: Playlist,
        forceServer: Boolean = true,
        prioritySection: String = "live",
        onProgress: suspend (PremiumXtreamSyncProgress) -> Unit = {},
    ): Unit = withContext(ioDispatcher) {
        PlaylistAddedCatalogSync(
            playlist = playlist,
            prioritySection = prioritySection,
            onProgress = onProgress,
            syncer = this@DomPremiumXtreamCatalogSyncer,
            forceServer = forceServer,
        ).execute()
    }

    /**
     * Syncs one section on ioDispatcher, passing syncSection the request form of the playlist and
     * its cache key. Unlike the post-import path, this call is not wrapped in syncSectionSafely.
     */
    suspend fun syncSectionOnFirstOpen(
        playlist: Playlist,
        section: String,
        forceServer: Boolean = true,
        onProgress: suspend (PremiumXtreamSyncProgress) -> Unit = {},
    ): Unit = withContext(ioDispatcher) {
        syncSection(forXtreamApiRequest(playlist), domCacheKey(playlist), section, forceServer, onProgress)
    }

    // Runs the block and reports whether it finished without an exception; cancellation is rethrown.
    internal suspend fun syncSectionSafely(block: suspend () -> Unit): Boolean {
        return try {
            block()
            true
        } catch (error: CancellationException) {
            throw error
        } catch (ignored: Exception) {
            false
        }
    }

    // Live-channel sync: uses the section cache when it can, switches to incremental sync when a refresh
    // is forced over existing data, and otherwise fetches live categories and channels from the server,
    // saves them and reports progress.
    suspend fun syncLive(
        playlist: Playlist,
        playlistKey: String,
        forceServer: Boolean,
        onProgress: suspend (PremiumXtreamSyncProgress) -> Unit
    ) {
        // Returns early with a 1 of 1 progress built from the stored total when the cache is
        // complete and no server refresh is forced.
        if (canUseExistingSectionCache(playlistKey = playlistKey, section = "live", forceServer = forceServer)) {
            emitCachedSectionProgress(playlistKey, "live", "En direct", "Chaines deja pretes", onProgress)
            return
        }
        val hasExistingData = hasExistingSectionData(playlistKey = playlistKey, section = "live")
        // A forced refresh over any stored channels goes incremental. Without forceServer,
        // reaching this point means the stored data failed the cache check, so it is downloaded
        // again in full.
        if (forceServer && hasExistingData) {
            syncLiveIncrementally(playlist, playlistKey, onProgress)
            return
        }
        // The section is marked as running before the first network call, so a failure in any step
        // below is recorded by markSyncError in the catch block.
        catalogRepository.markSyncRunning(playlistKey, "live")
        try {
            onProgress(PremiumXtreamSyncProgress("live", "En direct", 0, 1, 0, "Connexion au serveur..."))
            var categories = XtreamApi.getLiveCategories(playlist)
            // An empty answer gets one retry after 250 ms. A second empty answer fails the
            // section.
            if (categories.isEmpty()) {
                delay(250)
                categories = XtreamApi.getLiveCategories(playlist)
            }
            if (categories.isEmpty()) throw IllegalStateException("Aucune catégorie Live n'a été reçue du serveur.")
            // Channels are deduplicated by stream_id before the emptiness check, and an empty list
            // is retried once after 350 ms.
            var channels = XtreamApi.getAllLiveChannels(playlist).distinctBy { it.stream_id }
            if (channels.isEmpty()) {
                delay(350)
                channels = XtreamApi.getAllLiveChannels(playlist).distinctBy { it.stream_id }
            }
            if (channels.isEmpty()) throw IllegalStateException("Aucune chaîne Live n'a été reçue du serveur.")
            // coerceAtLeast(1) keeps the category total at 1 or more, so progress never shows 0 of
            // 0.
            onProgress(PremiumXtreamSyncProgress("live", "En direct", 0, categories.size.coerceAtLeast(1), channels.size, "Enregistrement local..."))
            catalogRepository.saveLiveChannelsForPlaylist(playlistKey, categories, channels)
            catalogRepository.markSyncSuccess(playlistKey, "live")
            onProgress(PremiumXtreamSyncProgress("live", "En direct", categories.size, categories.size.coerceAtLeast(1), channels.size, "Chaînes prêtes"))
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            catalogRepository.markSyncError(playlistKey, "live", error.message)
            throw error
        }
    }

    /**
     * Runs a full or incremental movie sync. The incremental path is taken when stored movies look
     * complete. Because that is the same test as the cache check, the incremental path is reached
     * only when forceServer is true. Otherwise movies are streamed into a fresh replace.
     */
    internal suspend fun syncMovies(
        playlist: Playlist,
        playlistKey: String,
        forceServer: Boolean,
        onProgress: suspend (PremiumXtreamSyncProgress) -> Unit,
    ) {
        val useCache = canUseExistingSectionCache(playlistKey, "movies", forceServer)
        if (useCache) {
            emitCachedSectionProgress(
                playlistKey,
                "movies",
                "Films",
                "Films deja prets",
                onProgress,
            )
            return
        }

        if (hasCompleteExistingSectionData(playlistKey, "movies")) {
            syncMoviesIncrementally(
                playlist = playlist,
                playlistKey = playlistKey,
                onProgress = onProgress,
            )
            return
        }

        catalogRepository.markSyncRunning(playlistKey, "movies")

        try {
            onProgress(PremiumXtreamSyncProgress("movies", "Films", 0, 1, 0, MESSAGE_CATEGORIES))

            // The first fetch honours forceServer. The retry after 250 ms always forces a server
            // refresh.
            var categories = moviesRepository.getCategories(playlist, forceRefresh = forceServer)
            if (categories.isEmpty()) {
                delay(250L)
                categories = moviesRepository.getCategories(playlist, forceRefresh = true)
            }
            if (categories.isEmpty()) {
                throw IllegalStateException("Aucune catégorie Films n'a été reçue du serveur.")
            }

            onProgress(
                PremiumXtreamSyncProgress(
                    "movies",
                    "Films",
                    0,
                    categories.size.coerceAtLeast(1),
                    0,
                    "Chargement des films..."
                )
            )

            // Map from String keys to counts, shared with the batch callback and later passed to
            // finishMoviesStreamingReplace. Each attempt clears it first.
            val buffer = linkedMapOf<String, Int>()
            // Mutable total shared with the batch callback. It is reset to 0 at the start of each
            // attempt.
            val streamedCount = Ref.IntRef()
            // Boxes the category list so that the streaming helper and its batch callback read the
            // same reference.
            val categoriesRef = Ref.ObjectRef<List<XtreamCategory>>().apply { element = categories }

            // Clears the buffer, restarts the streaming replace and streams every movie once.
            // Each attempt starts from an empty buffer and a fresh streaming replace, so a retry
            // never adds to movies buffered by the failed attempt.
            suspend fun executeStreamingAttempt(): Int = syncMoviesExecuteStreamingAttempt(
                buffer, streamedCount, this, playlistKey, categoriesRef, playlist, onProgress
            )

            var totalSaved = executeStreamingAttempt()

            // A return of 0 or less from the stream counts as an empty attempt and triggers one
            // retry after 350 ms.
            if (totalSaved <= 0) {
                delay(350L)
                totalSaved = executeStreamingAttempt()
            }

            // Two checks guard success. The stream must have returned items, and the finished
            // replace must report a positive count of stored movies. If either fails, the section
            // throws and is marked as errored.
            if (totalSaved <= 0) {
                throw IllegalStateException("Aucun film n'a été reçu du serveur.")
            }

            // The replace is finished with the categories and with the counts map left by the
            // attempt that succeeded.
            val finalCount = catalogRepository.finishMoviesStreamingReplace(playlistKey, categories, buffer)
            if (finalCount <= 0) {
                throw IllegalStateException("Aucun film n'a pu être enregistré localement.")
            }

            // Success is marked only after the replace has finished with movies stored.
            catalogRepository.markSyncSuccess(playlistKey, "movies")
            onProgress(
                PremiumXtreamSyncProgress(
                    "movies",
                    "Films",
                    categories.size.coerceAtLeast(1),
                    categories.size.coerceAtLeast(1),
                    finalCount,
                    "Films prêts"
                )
            )
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            catalogRepository.markSyncError(playlistKey, "movies", error.message)
            throw error
        }
    }

    // Streaming attempt for the movie sync: clears the per-category counts, resets the total,
    // starts the movies streaming replace and then streams all movies, reporting progress per batch.
    private suspend fun syncMoviesExecuteStreamingAttempt(counts: MutableMap<String, Int>, total: Ref.IntRef, syncer: DomPremiumXtreamCatalogSyncer, playlistKey: String, categoriesRef: Ref.ObjectRef<List<XtreamCategory>>, playlist: Playlist, onProgress: suspend (PremiumXtreamSyncProgress) -> Unit): Int {
        counts.clear()
        total.element = 0
        // The replace begins before the first batch is streamed and uses the category list held in
        // the box at that moment.
        syncer.catalogRepository.beginMoviesStreamingReplace(playlistKey = playlistKey, categories = categoriesRef.element)
        // Movies arrive in batches of 1000. The stream's return value becomes totalSaved in
        // syncMovies.
        return syncer.moviesRepository.streamAllMovies(playlist = playlist, batchSize = 1000, onBatch = { batch, processed ->
            syncer.appendMovieBatchWithProgress(playlistKey, total, onProgress, categoriesRef, counts, batch, processed)
        })
    }

    /**
     * Series follow the same pattern as movies. The cache is tried first. The incremental path
     * runs only when stored series look complete, which, given the same test as the cache check,
     * means only on a forced refresh. Otherwise a full streaming replace runs. Unlike movies, an
     * empty category list after the retry does not fail the section; progress then shows 1
     * category.
     */
    suspend fun syncSeries(
        playlist: Playlist,
        playlistKey: String,
        forceServer: Boolean,
        onProgress: suspend (PremiumXtreamSyncProgress) -> Unit
    ) {
        if (canUseExistingSectionCache(playlistKey, "series", forceServer)) {
            emitCachedSectionProgress(
                playlistKey,
                "series",
                "Séries",
                "Séries déjà prêtes",
                onProgress
            )
            return
        }

        if (hasCompleteExistingSectionData(playlistKey, "series")) {
            syncSeriesIncrementally(playlist, playlistKey, onProgress)
            return
        }

        catalogRepository.markSyncRunning(
            playlistKey,
            "series"
        )

        try {
            onProgress(
                PremiumXtreamSyncProgress(
                    section = "series",
                    sectionLabel = "Séries",
                    finishedCategories = 0,
                    totalCategories = 1,
                    syncedItems = 0,
                    statusLabel = "Connexion au serveur..."
                )
            )

            // An empty category list gets one more try, forced from the server after a short pause.
            val categories = seriesRepository.getCategories(playlist, forceRefresh = forceServer)
                .ifEmpty {
                    delay(250)
                    seriesRepository.getCategories(playlist, forceRefresh = true)
                }

            onProgress(
                PremiumXtreamSyncProgress(
                    section = "series",
                    sectionLabel = "Séries",
                    finishedCategories = 0,
                    totalCategories = categories.size.coerceAtLeast(1),
                    syncedItems = 0,
                    statusLabel = "Chargement des séries..."
                )
            )

            // categoryCounts and nextSortOrder are shared with each batch callback. categoriesRef
            // lets the callback read the category list.
            val categoryCounts = linkedMapOf<String, Int>()
            val nextSortOrder = Ref.IntRef()
            val categoriesRef = Ref.ObjectRef<List<XtreamCategory>>().apply { element = categories }
            // The returned value is the stream's own count, so 0 or less means nothing was
            // received.
            var totalSeries = executeStreamingAttempt(
                categoryCounts = categoryCounts,
                nextSortOrder = nextSortOrder,
                syncer = this,
                playlistKey = playlistKey,
                categories = categoriesRef,
                playlist = playlist,
                onProgress = onProgress
            )
            // A streaming attempt that produced nothing is retried once after a short pause.
            if (totalSeries <= 0) {
                delay(350)
                // The retry clears the category counts and the sort order left by the first attempt.
                totalSeries = executeStreamingAttempt(
                    categoryCounts = categoryCounts,
                    nextSortOrder = nextSortOrder,
                    syncer = this,
                    playlistKey = playlistKey,
                    categories = categoriesRef,
                    playlist = playlist,
                    onProgress = onProgress
                )
            }

            if (totalSeries <= 0) {
                throw IllegalStateException("Aucune série n'a été reçue du serveur.")
            }

            // finishSeriesStreamingReplace receives the counts built during the successful
            // attempt. A non-positive stored count fails the section even when the stream
            // delivered series.
            val savedSeries = catalogRepository.finishSeriesStreamingReplace(playlistKey, categories, categoryCounts)
            if (savedSeries <= 0) {
                throw IllegalStateException("Aucune série n'a pu être enregistrée localement.")
            }

            catalogRepository.markSyncSuccess(
                playlistKey,
                "series"
            )
            onProgress(
                PremiumXtreamSyncProgress(
                    section = "series",
                    sectionLabel = "Séries",
                    finishedCategories = categories.size.coerceAtLeast(1),
                    totalCategories = categories.size.coerceAtLeast(1),
                    syncedItems = savedSeries,
                    statusLabel = "Séries prêtes"
                )
            )
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            catalogRepository.markSyncError(
                playlistKey,
                "series",
                e.message
            )
            throw e
        }
    }

    /**
     * Used by both series attempts. The local function of the same name inside syncMovies is
     * scoped to that method, so syncSeries reaches this member. It returns the count reported by
     * streamAllSeries, not the number stored.
     */
    private suspend fun executeStreamingAttempt(
        categoryCounts: MutableMap<String, Int>,
        nextSortOrder: Ref.IntRef,
        syncer: DomPremiumXtreamCatalogSyncer,
        playlistKey: String,
        categories: Ref.ObjectRef<List<XtreamCategory>>,
        playlist: Playlist,
        onProgress: suspend (PremiumXtreamSyncProgress) -> Unit
    ): Int {
        // Reset state left over from a previous attempt
        categoryCounts.clear()
        nextSortOrder.element = 0

        // Begin a streaming replace of the playlist's series
        syncer.catalogRepository.beginSeriesStreamingReplace(playlistKey, categories.element)

        // Each batch arrives with the provider total and is handed to appendSeriesBatch, together
        // with the shared counts, sort order and categories.
        val streamingCount = syncer.seriesRepository.streamAllSeries(
            playlist,
            1000
        ) { seriesBatch: List<XtreamSeries>, providerTotal: Int ->
            syncer.appendSeriesBatch(seriesBatch, providerTotal, playlistKey, nextSortOrder, onProgress, categories, categoryCounts)
        }

        return streamingCount
    }

    // Syncs the radios section: reuses the cache when allowed, updates incrementally when
    // radios are already stored, and otherwise downloads the full catalog from the server.
    suspend fun syncRadios(
        playlist: Playlist,
        playlistKey: String,
        forceServer: Boolean,
        onProgress: suspend (PremiumXtreamSyncProgress) -> Unit
    ) {
        // Uses the same cache rule as the other sections. No network call is made when it passes.
        if (canUseExistingSectionCache(playlistKey, "radios", forceServer)) {
            emitCachedSectionProgress(
                playlistKey = playlistKey,
                section = "radios",
                label = "Radios",
                message = "Radios déjà prêtes",
                onProgress = onProgress
            )
            return
        }

        // Unlike live, this does not depend on forceServer, and unlike movies, it does not require
        // complete data. Any stored radio sends the section down the incremental path.
        val hasPreviousRadios = hasExistingSectionData(playlistKey, "radios")

        if (hasPreviousRadios) {
            syncRadiosIncrementally(
                playlist = playlist,
                playlistKey = playlistKey,
                onProgress = onProgress
            )
            return
        }

        catalogRepository.markSyncRunning(playlistKey, "radios")

        try {
            onProgress(
                PremiumXtreamSyncProgress(
                    "radios",
                    "Radios",
                    0,
                    1,
                    0,
                    "Connexion au serveur..."
                )
            )

            // The first fetch honours forceServer. An empty answer is retried once after 250 ms
            // with a forced refresh, and an empty result after that still continues.
            var categories = radiosRepository.getCategories(
                playlist,
                forceRefresh = forceServer
            )

            if (categories.isEmpty()) {
                delay(250)
                categories = radiosRepository.getCategories(
                    playlist,
                    forceRefresh = true
                )
            }

            onProgress(
                PremiumXtreamSyncProgress(
                    "radios",
                    "Radios",
                    0,
                    categories.size.coerceAtLeast(1),
                    0,
                    "Chargement des radios..."
                )
            )

            // Stays empty when categories exist, which sends the code to the per-category branch
            // below.
            var allRadios = emptyList<XtreamRadio>()

            // With no categories, all radios are fetched in one request and deduplicated by
            // stream_id. The fetch is retried once after 250 ms if the result is empty.
            if (shouldUseGlobalRadioFallback(categories)) {
                allRadios = radiosRepository
                    .getAllRadios(
                        playlist,
                        forceRefresh = forceServer
                    )
                    .distinctBy { it.stream_id }

                if (allRadios.isEmpty()) {
                    delay(250)
                    allRadios = radiosRepository
                        .getAllRadios(
                            playlist,
                            forceRefresh = true
                        )
                        .distinctBy { it.stream_id }
                }
            }

            // The list can be non-empty only through the global fallback, so the categories saved
            // here are an empty list and progress shows 1 category.
            if (allRadios.isNotEmpty()) {
                onProgress(
                    PremiumXtreamSyncProgress(
                        "radios",
                        "Radios",
                        0,
                        categories.size.coerceAtLeast(1),
                        allRadios.size,
                        "Enregistrement local..."
                    )
                )

                catalogRepository.saveRadiosForPlaylist(
                    playlistKey = playlistKey,
                    categories = categories,
                    radios = allRadios
                )

                // The final count is read back from storage rather than taken from the downloaded
                // list.
                val actualSavedCount = catalogRepository
                    .getActualItemCountBySection(playlistKey, "radios")
                    .toInt()
                catalogRepository.markSyncSuccess(playlistKey, "radios")
                // Success is recorded both for radios and for the separate
                // radios_complete_counts_v1 key, as the other two radio paths also do.
                catalogRepository.markSyncSuccess(playlistKey, "radios_complete_counts_v1")
                onProgress(
                    PremiumXtreamSyncProgress(
                        section = "radios",
                        sectionLabel = "Radios",
                        finishedCategories = categories.size.coerceAtLeast(1),
                        totalCategories = categories.size.coerceAtLeast(1),
                        syncedItems = actualSavedCount,
                        statusLabel = "Radios pretes"
                    )
                )
            } else {
                // With empty categories, this branch is reached only when the global fallback also
                // returned nothing, which fails the section.
                if (categories.isEmpty()) {
                    throw IllegalStateException("Aucune radio n'a été reçue du serveur.")
                }

                // The replace is opened before the per-category loads and closed by
                // finishRadiosCompleteReplace after all of them have ended.
                catalogRepository.beginRadiosCompleteReplace(
                    playlistKey = playlistKey,
                    categories = categories
                )

                // At most three category requests run at once. The mutex serializes storage writes
                // and the failure counter.
                val radiosParallelLimit = Semaphore(3)
                val radiosWriteMutex = Mutex()
                // completedCategories plus failedCategories gives the progress. For example, with
                // 10 categories, 4 saved and 1 failed, progress shows 5 of 10.
                var completedCategories = 0
                var failedCategories = 0

                // Loads each category with at most three requests in flight; writes are serialized.
                supervisorScope {
                    categories.forEach { category ->
                        launch {
                            radiosParallelLimit.withPermit {
                                try {
                                    val categoryRadios = radiosRepository.getRadiosByCategory(
                                        playlist,
                                        category.category_id
                                    )
                                    // Saving and counting happen under the mutex, so two
                                    // categories never write to storage at the same time.
                                    radiosWriteMutex.withLock {
                                        catalogRepository.saveRadiosForCategory(
                                            playlistKey,
                                            category,
                                            categoryRadios
                                        )
                                        completedCategories++
                                    }
                                } catch (error: CancellationException) {
                                    throw error
                                } catch (error: Exception) {
                                    radiosWriteMutex.withLock {
                                        failedCategories++
                                    }
                                }
                                // Progress is sent after each category, whether saved or failed,
                                // while the permit is still held. syncedItems stays 0 until the
                                // final report.
                                onProgress(
                                    PremiumXtreamSyncProgress(
                                        "radios",
                                        "Radios",
                                        completedCategories + failedCategories,
                                        categories.size.coerceAtLeast(1),
                                        0,
                                        "Chargement des radios..."
                                    )
                                )
                            }
                        }
                    }
                }

                // supervisorScope returns only after every launched category job has ended, so the
                // replace is finished once all loads are done.
                val actualReadyCount = catalogRepository.finishRadiosCompleteReplace(
                    playlistKey = playlistKey,
                    categories = categories
                ).toInt()

                // A prepared count of 0 or less fails the section, even though individual category
                // failures did not.
                if (actualReadyCount <= 0) {
                    throw IllegalStateException("Aucune radio n'a pu être préparée.")
                }

                catalogRepository.markSyncSuccess(playlistKey, "radios")
                catalogRepository.markSyncSuccess(playlistKey, "radios_complete_counts_v1")
                onProgress(
                    PremiumXtreamSyncProgress(
                        section = "radios",
                        sectionLabel = "Radios",
                        finishedCategories = categories.size,
                        totalCategories = categories.size.coerceAtLeast(1),
                        syncedItems = actualReadyCount,
                        statusLabel = "Radios prêtes"
                    )
                )
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            catalogRepository.markSyncError(playlistKey, "radios", error.message)
            throw error
        }
    }

    /**
     * True as soon as at least one item of the section is stored, whether or not the section is
     * complete.
     */
    private suspend fun hasExistingSectionData(
        playlistKey: String,
        section: String
    ): Boolean {
        return catalogRepository.getActualItemCountBySection(playlistKey, section) > 0
    }

    /**
     * Applies the same completeness test as canUseExistingSectionCache, but without the
     * forceServer check.
     */
    private suspend fun hasCompleteExistingSectionData(
        playlistKey: String,
        section: String
    ): Boolean {
        val predicted = catalogRepository.getSectionTotal(playlistKey, section)
        val actual = catalogRepository.getActualItemCountBySection(playlistKey, section)
        val state = catalogRepository.getSyncState(playlistKey, section)

        return isPersistedSectionCacheComplete(
            syncStatus = state?.status,
            storedTotal = predicted,
            actualCount = actual
        )
    }

    /**
     * Refreshes stored movies against the server through moviesRepository. The run fails when the
     * result is not completed. The final status shows the inserted and updated counts, for example
     * "+12, modifiés 3".
     */
    private suspend fun syncMoviesIncrementally(
        playlist: Playlist,
        playlistKey: String,
        onProgress: suspend (PremiumXtreamSyncProgress) -> Unit
    ) {
        catalogRepository.markSyncRunning(playlistKey, "movies")

        try {
            onProgress(
                PremiumXtreamSyncProgress(
                    section = "movies",
                    sectionLabel = "Films",
                    finishedCategories = 0,
                    totalCategories = 1,
                    syncedItems = 0,
                    statusLabel = "Vérification des nouveautés..."
                )
            )

            val result = moviesRepository.refreshRoomIncrementally(
                playlist = playlist,
                catalogRepository = catalogRepository,
                onProgress = { progress -> reportMovieComparisonProgress(onProgress, progress) }
            )

            if (!result.completed) {
                throw IllegalStateException("Aucun film n'a été reçu pendant l'actualisation.")
            }

            catalogRepository.markSyncSuccess(playlistKey, "movies")
            // syncedItems reports the server's item count, not the local count.
            onProgress(
                PremiumXtreamSyncProgress(
                    section = "movies",
                    sectionLabel = "Films",
                    finishedCategories = 1,
                    totalCategories = 1,
                    syncedItems = result.serverItemCount,
                    statusLabel = "Films à jour (+${result.insertedCount}, modifiés ${result.updatedCount})"
                )
            )
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            catalogRepository.markSyncError(playlistKey, "movies", error.message)
            throw error
        }
    }

    // Incremental series sync: marks the run, reports progress, refreshes the series and records success or error.
    private suspend fun syncSeriesIncrementally(
        playlist: Playlist,
        playlistKey: String,
        onProgress: suspend (PremiumXtreamSyncProgress) -> Unit
    ) {
        catalogRepository.markSyncRunning(playlistKey, "series")

        try {
            onProgress(PremiumXtreamSyncProgress("series", "Séries", 0, 1, 0, "Vérification des nouveautés..."))
            // Each progress callback reports the number of series loaded so far, with categories
            // fixed at 0 of 1.
            val result = seriesRepository.refreshRoomIncrementally(playlist, catalogRepository) { loadedCount ->
                onProgress(
                    PremiumXtreamSyncProgress(
                        "series",
                        "Séries",
                        0,
                        1,
                        loadedCount,
                        "Chargement de $loadedCount séries..."
                    )
                )
            }
            if (!result.completed) {
                throw IllegalStateException("Aucune série n'a été reçue pendant l'actualisation.")
            }
            catalogRepository.markSyncSuccess(playlistKey, "series")
            onProgress(PremiumXtreamSyncProgress("series", "Séries", 1, 1, result.serverItemCount, "Séries à jour (+${result.insertedCount}, modifiées ${result.updatedCount})"))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            catalogRepository.markSyncError(playlistKey, "series", e.message)
            throw e
        }
    }

    // Refreshes the radios of a playlist incrementally, saves their categories
    // with the actual counts and reports progress along the way.
    private suspend fun syncRadiosIncrementally(
        playlist: Playlist,
        playlistKey: String,
        onProgress: suspend (PremiumXtreamSyncProgress) -> Unit
    ) {
        catalogRepository.markSyncRunning(playlistKey, "radios")
        try {
            onProgress(
                PremiumXtreamSyncProgress(
                    section = "radios",
                    sectionLabel = "Radios",
                    finishedCategories = 0,
                    totalCategories = 1,
                    syncedItems = 0,
                    statusLabel = "Vérification des nouveautés..."
                )
            )

            val result = radiosRepository.refreshRoomIncrementally(
                playlist,
                catalogRepository,
                onProgress = { count ->
                    onProgress(
                        PremiumXtreamSyncProgress(
                            section = "radios",
                            sectionLabel = "Radios",
                            finishedCategories = 0,
                            totalCategories = 1,
                            syncedItems = count,
                            statusLabel = "Radios reçues : $count"
                        )
                    )
                }
            )

            if (!result.completed) {
                throw IllegalStateException("Aucune radio n'a été reçue pendant l'actualisation.")
            }

            // After the refresh, category counts are recomputed from the stored radios and saved
            // with the stored category list. This keeps the counts matched to what storage now
            // holds.
            val counts = catalogRepository.getActualCategoryCountsBySection(playlistKey, "radios")
            val categories = catalogRepository.getCategories(playlistKey, "radios")
                .map { it.toXtreamCategory() }
            // With no stored categories nothing is saved here, but success is still recorded.
            if (categories.isNotEmpty()) {
                catalogRepository.saveCategories(playlistKey, "radios", categories, counts)
            }

            catalogRepository.markSyncSuccess(playlistKey, "radios")
            catalogRepository.markSyncSuccess(
                playlistKey = playlistKey,
                section = "radios_complete_counts_v1"
            )
            onProgress(
                PremiumXtreamSyncProgress(
                    section = "radios",
                    sectionLabel = "Radios",
                    finishedCategories = 1,
                    totalCategories = 1,
                    syncedItems = result.serverItemCount,
                    statusLabel = "Radios à jour (+${result.insertedCount}, modifiées ${result.updatedCount})"
                )
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            catalogRepository.markSyncError(playlistKey, "radios", e.message)
            throw e
        }
    }

    // Incremental live-channel synchronisation: marks the sync, loads categories, streams channels
    // in batches, removes stale items, saves totals and reports progress, recording any failure.
    private suspend fun syncLiveIncrementally(
        playlist: Playlist,
        playlistKey: String,
        onProgress: suspend (PremiumXtreamSyncProgress) -> Unit
    ) {
        catalogRepository.markSyncRunning(playlistKey, "live")
        try {
            // progressTotal and progressDone stay at 1 and 0. Finished categories are set to the
            // full count only in the final report.
            val progressTotal = 1
            val progressDone = 0
            var progressMessage = "Préparation de la comparaison..."
            onProgress(
                PremiumXtreamSyncProgress(
                    section = "live",
                    sectionLabel = "En direct",
                    finishedCategories = 0,
                    totalCategories = progressTotal,
                    syncedItems = 0,
                    statusLabel = progressMessage
                )
            )

            // Starts as all stored live ids. Each received channel is removed, so whatever remains
            // after streaming is no longer listed by the server and is deleted below.
            val existingIds = catalogRepository.getItemIdsBySection(playlistKey, "live").toMutableSet()
            var remoteCategories = XtreamApi.getLiveCategories(playlist)
            val cachedCategories = catalogRepository.getCategories(playlistKey, "live")
                .map { it.toXtreamCategory() }
            // Neither the server nor the cache had categories: retry the server once after a short pause.
            if (remoteCategories.isEmpty() && cachedCategories.isEmpty()) {
                delay(250)
                remoteCategories = XtreamApi.getLiveCategories(playlist)
            }
            // Server categories take precedence, and the cached ones are used when the server
            // returns none. For example, 0 remote and 20 cached uses the 20 without a retry.
            val categories = remoteCategories.ifEmpty { cachedCategories }
            if (categories.isEmpty()) throw IllegalStateException("Aucune catégorie Live n'a été reçue du serveur.")

            // State carried across batches: per-category counts, the insert and update totals, and
            // the next sort order.
            val categoryCounts = linkedMapOf<String, Int>()
            var inserted = 0
            var updated = 0
            var sortOrder = 0
            progressMessage = "Réception des chaînes..."
            onProgress(
                PremiumXtreamSyncProgress(
                    section = "live",
                    sectionLabel = "En direct",
                    finishedCategories = progressDone,
                    totalCategories = categories.size.coerceAtLeast(1),
                    syncedItems = 0,
                    statusLabel = progressMessage
                )
            )
            // Channels stream in batches of ITEM_BATCH_SIZE. Each callback gets the batch and a
            // receivedCount that is reported as syncedItems. The return value is compared with the
            // stored count at the end.
            val channelCount = XtreamApi.streamAllLiveChannels(
                playlist = playlist,
                batchSize = ITEM_BATCH_SIZE
            ) { batch, receivedCount ->
                val unique = batch.distinctBy { it.stream_id }
                unique.forEach { channel ->
                    existingIds.remove(channel.stream_id.toString())
                    // A null or blank category id is counted under "0".
                    val categoryKey = channel.category_id?.trim()?.takeIf { it.isNotBlank() } ?: "0"
                    categoryCounts[categoryKey] = (categoryCounts[categoryKey] ?: 0) + 1
                }
                // Sort order continues across batches. A first batch of 800 unique channels uses 0
                // to 799, and the next batch starts at 800.
                val result = catalogRepository.upsertLiveIncrementalBatch(
                    playlistKey = playlistKey,
                    channels = unique,
                    startSortOrder = sortOrder
                )
                inserted += result.insertedCount
                updated += result.updatedCount
                sortOrder += unique.size
                progressMessage = "Réception et comparaison..."
                onProgress(
                    PremiumXtreamSyncProgress(
                        section = "live",
                        sectionLabel = "En direct",
                        finishedCategories = progressDone,
                        totalCategories = categories.size.coerceAtLeast(1),
                        syncedItems = receivedCount,
                        statusLabel = progressMessage
                    )
                )
            }
            // Fails if the stream returned nothing or if no unique channel was handed to storage.
            if (channelCount <= 0 || sortOrder <= 0) {
                throw IllegalStateException("Aucune chaîne n'a été reçue pendant l'actualisation.")
            }

            progressMessage = "Finalisation locale..."
            onProgress(
                PremiumXtreamSyncProgress(
                    section = "live",
                    sectionLabel = "En direct",
                    finishedCategories = progressDone,
                    totalCategories = categories.size.coerceAtLeast(1),
                    syncedItems = channelCount,
                    statusLabel = progressMessage
                )
            )

            // Deletion runs only after the full stream succeeded, so a stream that throws never
            // removes channels.
            catalogRepository.deleteItemsByIds(playlistKey, "live", existingIds)
            // Categories are saved with counts built from the received channels, not from storage.
            catalogRepository.saveCategories(playlistKey, "live", categories, categoryCounts)
            val actualCount = catalogRepository.getActualItemCountBySection(playlistKey, "live")
            // The stored count must equal the number received. For example, 1500 received but 1498
            // stored fails the section before the total is saved.
            if (actualCount != channelCount) {
                throw IllegalStateException("Le catalogue Live local est incomplet ($actualCount/$channelCount).")
            }
            // The section total is written only after the count check, so a later cache check
            // compares against the count just confirmed.
            catalogRepository.saveSectionTotal(playlistKey, "live", actualCount)
            catalogRepository.markSyncSuccess(playlistKey, "live")
            onProgress(
                PremiumXtreamSyncProgress(
                    section = "live",
                    sectionLabel = "En direct",
                    finishedCategories = categories.size.coerceAtLeast(1),
                    totalCategories = categories.size.coerceAtLeast(1),
                    syncedItems = actualCount,
                    statusLabel = "Chaînes à jour (+$inserted, modifiées $updated)"
                )
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            catalogRepository.markSyncError(playlistKey, "live", e.message)
            throw e
        }
    }

    /**
     * The cache is used only when no server refresh is forced, a positive section total is stored,
     * and isPersistedSectionCacheComplete accepts the status and item count.
     */
    private suspend fun canUseExistingSectionCache(
        playlistKey: String,
        section: String,
        forceServer: Boolean
    ): Boolean {
        if (forceServer) return false

        val sectionTotal = catalogRepository.getSectionTotal(playlistKey, section)
        if (sectionTotal <= 0) return false

        val actualCount = catalogRepository.getActualItemCountBySection(playlistKey, section)
        val state = catalogRepository.getSyncState(playlistKey, section)

        return isPersistedSectionCacheComplete(
            state?.status,
            sectionTotal,
            actualCount
        )
    }

    /**
     * Reports the section as done, 1 of 1 categories, with the stored section total as the item
     * count. No storage write happens here.
     */
    private suspend fun emitCachedSectionProgress(
        playlistKey: String,
        section: String,
        label: String,
        message: String,
        onProgress: suspend (PremiumXtreamSyncProgress) -> Unit
    ) {
        val total = catalogRepository.getSectionTotal(playlistKey, section)

        onProgress(
            PremiumXtreamSyncProgress(
                section,
                label,
                1,
                1,
                total,
                message
            )
        )
    }
}
