/*
 * Opens a requested catalog section, either at once from data already in the local Room cache or
 * after preparing it from the server while a progress screen is shown. The routine reads a Room
 * snapshot off the main thread. It then settles account access from a cached access snapshot,
 * persisted values and, when needed, a network account check, and stops on expired access. If the
 * snapshot is ready, it seeds the section's view model or the live opening state and navigates.
 * Otherwise it runs a foreground preparation, loads the prepared snapshot, shows a success state
 * and navigates after a short pause. All coordination goes through the shared MutableState
 * holders, and after each suspension a requestId comparison lets a newer request take over.
 */
package com.miberix.miberix

import android.content.Context
import android.os.SystemClock
import android.util.Log
import androidx.compose.runtime.MutableState
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * The request is read once from sectionPreparationRequest, and a null value returns without
 * touching any state. The wait, expired and success exits clear the request. The failure and
 * no-content exits leave it set beside their error UI state. Returns on a replaced request write
 * nothing further.
 */
internal suspend fun runSectionPreparation(
    language: DomAppLanguage,
    context: Context,
    moviesViewModel: MoviesViewModel,
    seriesViewModel: SeriesViewModel,
    radioViewModel: RadioViewModel,
    sectionPreparationRequest: MutableState<DomSectionPreparationRequest?>,
    catalogRepository: DomCatalogRepository,
    sectionPreparationUiState: MutableState<DomSectionPreparationUiState?>,
    xtreamAccessSnapshot: MutableState<DomXtreamAccessSnapshot?>,
    liveOpeningPlaylistKey: MutableState<String?>,
    liveOpeningCategories: MutableState<List<XtreamCategory>>,
    liveOpeningChannels: MutableState<List<XtreamChannel>>,
    liveOpeningCategoryCounts: MutableState<Map<String, Int>>,
    liveOpeningTotal: MutableState<Int>,
    homeFocusState: MutableState<String>,
    currentScreen: MutableState<String>,
    liveOpeningChannelsByCategoryId: MutableState<Map<String, List<XtreamChannel>>>
) {
    val request = sectionPreparationRequest.value ?: return
    // The same key ties together Room rows, view-model memory, the access snapshot and the live
    // opening state for this playlist.
    val cacheKey = domCacheKey(request.playlist)
    val preparationStart = SystemClock.elapsedRealtime()

    // isReady on this snapshot picks the branch: the instant path when true, the network
    // preparation path when false.
    val roomSnapshot = withContext(Dispatchers.IO) {
        RoomSnapshotBuilder(catalogRepository, cacheKey, request, context).build()
    }
    val roomReady = roomSnapshot.isReady
    // roomLookupMs covers only the snapshot build, while totalMs in the log counts from the moment
    // the request was made.
    val roomLookupMs = SystemClock.elapsedRealtime() - preparationStart
    Log.d(
        "DOM_SECTION_NAV",
        "section=${request.section} roomReady=$roomReady roomLookupMs=$roomLookupMs totalMs=${SystemClock.elapsedRealtime() - request.requestedAtElapsedRealtime}"
    )

    // The waiting state is flagged as an error and as waiting for background sync, and the request
    // is cleared so no foreground preparation competes with the running sync.
    if (shouldWaitForBackgroundCatalogSync(roomReady, DomPremiumBackgroundSync.isAutomaticSyncRunning(cacheKey))) {
        sectionPreparationUiState.value =
            DomSectionPreparationUiState(
                title = domText(language, DomTextKey.PLEASE_WAIT),
                statusLabel = domText(language, DomTextKey.FIRST_CONFIGURATION_ONLY),
                itemLabel = domSectionItemLabel(
                    request.section,
                    0,
                    language
                ),
                isError = true,
                isWaitingForBackgroundSync = true
            )
        sectionPreparationRequest.value = null
        return
    }

    // The converted playlist is used only for the credential test and the account call, while
    // request.playlist stays the key for storage and sync.
    val xtreamPlaylist = forXtreamApiRequest(request.playlist)
    // A snapshot for another playlist key is ignored entirely.
    val cachedAccess = xtreamAccessSnapshot.value
        ?.takeIf { it.playlistKey == cacheKey }
    // The window is 15 × 60 × 1000 = 900000 ms. A check made 10 minutes ago is reused, while one
    // made 20 minutes ago is stale, so auth falls back to -1 and status to an empty string.
    val accountCheckRecentlySucceeded = cachedAccess != null &&
        System.currentTimeMillis() - cachedAccess.checkedAtMillis <= 15 * 60 * 1000L
    var miseAuth = cachedAccess?.takeIf { accountCheckRecentlySucceeded }?.auth ?: -1
    var miseStatus = cachedAccess?.takeIf { accountCheckRecentlySucceeded }?.status.orEmpty()
    // Even a stale cached snapshot still counts for expiration, and the larger of the two values
    // wins. With cached 0 and persisted 500, the result is 500. Values are in seconds, as the
    // later Date conversion multiplies by 1000.
    var miseExpiration = maxOf(
        cachedAccess?.expirationTimestamp ?: 0L,
        loadPersistedAccountExpiration(context, request.playlist)
    )
    // The type is compared case-insensitively, and a blank username or password means no account
    // check is made.
    val hasXtreamCredentials = xtreamPlaylist.type.equals("xtream", ignoreCase = true) &&
        xtreamPlaylist.username.isNotBlank() &&
        xtreamPlaylist.password.isNotBlank()
    // The network check runs only on the slow path. When Room is ready, access is judged from
    // cached and persisted values alone.
    val requiresAccountCheck = hasXtreamCredentials && !roomReady && !accountCheckRecentlySucceeded

    // The connecting state is set before the account call so the screen already has something to
    // show during the network wait.
    if (!roomReady) {
        sectionPreparationUiState.value =
            DomSectionPreparationUiState(
                title = domSectionPreparationTitle(request.section, language),
                statusLabel = domText(language, DomTextKey.CONNECTING_SERVER),
                itemLabel = domSectionItemLabel(
                    request.section,
                    0,
                    language
                )
            )
    }

    if (requiresAccountCheck) {
        // Un échec de la vérification du compte n'interrompt pas la préparation.
        val accountResult = runCatching {
            withContext(Dispatchers.IO) {
                xtreamAccountCheck(xtreamPlaylist)
            }
        }
        // The account call suspended, so if a newer request replaced this one meanwhile, nothing
        // from the result is applied.
        if (sectionPreparationRequest.value?.requestId != request.requestId) return
        // A null user_info, whether from a thrown error or an empty response, keeps the earlier
        // values. Only a thrown error is logged.
        val checkedAccount = accountResult.getOrNull()?.user_info
        if (checkedAccount != null) {
            miseAuth = checkedAccount.auth ?: -1
            miseStatus = checkedAccount.status.orEmpty()
            // A missing or non-numeric exp_date becomes 0 and replaces the earlier maximum. With
            // 500 persisted and exp_date "abc", miseExpiration becomes 0.
            val freshExpiration = checkedAccount.exp_date?.toLongOrNull() ?: 0L
            miseExpiration = freshExpiration
            // Both the expiration and the expired flag are persisted, so later calls without a
            // fresh check still see them.
            savePersistedAccountExpiration(context, request.playlist, freshExpiration)
            savePersistedExpiredStatus(
                context,
                request.playlist,
                isPlaylistAccountExpired(checkedAccount.status, freshExpiration)
            )
            // checkedAtMillis is set to now, so any request for this key within the next 15
            // minutes skips the network check.
            xtreamAccessSnapshot.value =
                DomXtreamAccessSnapshot(
                    playlistKey = cacheKey,
                    auth = miseAuth,
                    status = miseStatus,
                    expirationTimestamp = miseExpiration,
                    checkedAtMillis = System.currentTimeMillis()
                )
        } else accountResult.exceptionOrNull()?.also { error ->
            Log.w(
                "DOM_SECTION_ACCESS",
                "Vérification du compte impossible, préparation poursuivie : ${error.message}",
                error
            )
        }
    }

    // The status is trimmed and lowercased with Locale.ROOT so comparisons do not depend on the
    // device language. Time is passed in seconds to match the expiration units.
    val spiceSectionAccessBlocked = shouldBlockSectionAccessForExpiration(
        persistedExpired = loadPersistedExpiredStatus(context, request.playlist),
        currentStatus = miseStatus.trim().lowercase(Locale.ROOT),
        currentExpiration = miseExpiration,
        nowSeconds = System.currentTimeMillis() / 1000L
    )
    if (spiceSectionAccessBlocked) {
        // L'affichage protégé s'active uniquement pour un accès expiré.
        val expirationMessage = if (miseExpiration > 0L) {
            String.format(
                domText(language, DomTextKey.SUBSCRIPTION_EXPIRED_ON),
                formatDomDateTime(context, Date(miseExpiration * 1000L))
            )
        } else domText(language, DomTextKey.SUBSCRIPTION_EXPIRED)
        sectionPreparationUiState.value =
            DomSectionPreparationUiState(
                title = domText(language, DomTextKey.SUBSCRIPTION_EXPIRED),
                statusLabel = expirationMessage,
                itemLabel = domSectionItemLabel(
                    request.section,
                    0,
                    language
                ),
                isError = true,
                isSubscriptionExpired = true
            )
        // Clearing the request ends preparation, while the expired UI state stays visible.
        sectionPreparationRequest.value = null
        return
    }

    if (roomReady) {
        // No check has run since the Room lookup suspended, so this guards against a replacement
        // made during that read.
        if (sectionPreparationRequest.value?.requestId != request.requestId) return
        when (request.section) {
            "movies" -> {
                // Saved navigation is restored only when the view model holds no movies for this
                // key, the snapshot has movies, and the saved section is ALL or an IPTV category
                // whose index exists in the snapshot categories. Otherwise the view model is left
                // as it is.
                val savedMovieNavigation = MoviesNavigationStorage.load(context, request.playlist)
                val movieMemory = moviesViewModel.memorySnapshotFor(cacheKey)
                val targetCategoryId = if (savedMovieNavigation.activeSection == MovieCategoryType.IPTV_CATEGORY) {
                    roomSnapshot.movieCategories.getOrNull(savedMovieNavigation.selectedCategoryIndex)?.category_id
                } else null
                val canInjectMovies = movieMemory.currentMovies.isEmpty() &&
                    roomSnapshot.movies.isNotEmpty() &&
                    (savedMovieNavigation.activeSection == MovieCategoryType.ALL ||
                        (savedMovieNavigation.activeSection == MovieCategoryType.IPTV_CATEGORY && targetCategoryId != null))
                if (canInjectMovies) {
                    // The saved focused stream is located in the snapshot list, and a missing id
                    // (index -1) falls back to 0.
                    val focusedIndex = roomSnapshot.movies.indexOfFirst {
                        it.stream_id == savedMovieNavigation.focusedStreamId
                    }.let { if (it < 0) 0 else it }
                    moviesViewModel.updateNavigation(
                        playlistKey = cacheKey,
                        activeSection = savedMovieNavigation.activeSection,
                        selectedCategoryIndex = if (savedMovieNavigation.activeSection == MovieCategoryType.ALL) {
                            0
                        } else {
                            savedMovieNavigation.selectedCategoryIndex
                        },
                        selectedMovieIndex = focusedIndex
                    )
                    moviesViewModel.setCategoryCounts(cacheKey, roomSnapshot.movieCategoryCounts)
                    moviesViewModel.setMovieSectionTotal(cacheKey, roomSnapshot.movieTotal)
                    // Pagination is seeded only for ALL. With 200 movies loaded out of 5000,
                    // nextOffset is 200 and fullyLoaded is false, while 5000 of 5000 marks it
                    // fully loaded.
                    if (savedMovieNavigation.activeSection == MovieCategoryType.ALL) {
                        moviesViewModel.initializeAllMoviesPagination(cacheKey, roomSnapshot.movieTotal)
                        moviesViewModel.updateAllMoviesPagination(
                            playlistKey = cacheKey,
                            nextOffset = roomSnapshot.movies.size,
                            fullyLoaded = roomSnapshot.movies.size >= roomSnapshot.movieTotal,
                            totalCount = roomSnapshot.movieTotal
                        )
                    }
                    // The snapshot list fills both currentMovies and allMovies, whichever section
                    // was saved.
                    moviesViewModel.updateMemorySnapshot(
                        playlistKey = cacheKey,
                        categories = roomSnapshot.movieCategories,
                        currentMovies = roomSnapshot.movies,
                        allMovies = roomSnapshot.movies,
                        activeCategoryId = targetCategoryId
                    )
                    // Loading is switched off so the screen shows the injected list instead of a
                    // loading state.
                    moviesViewModel.setLoading(cacheKey, false)
                }
            }
            "radios" -> {
                val radioMemory = radioViewModel.memorySnapshotFor(cacheKey)
                // Radios read no saved navigation and always open on ALL, with index 0 and no
                // active category. They are injected only when the view model has none for this
                // key.
                if (radioMemory.currentRadios.isEmpty() && roomSnapshot.radios.isNotEmpty()) {
                    radioViewModel.applyCatalogSnapshot(
                        playlistKey = cacheKey,
                        categories = roomSnapshot.radioCategories,
                        categoryCounts = roomSnapshot.radioCategoryCounts,
                        totalCount = roomSnapshot.radioTotal,
                        currentRadios = roomSnapshot.radios,
                        allRadios = roomSnapshot.radios,
                        activeSection = RadioCategoryType.ALL,
                        selectedCategoryIndex = 0,
                        activeCategoryId = null,
                        selectedRadioIndex = 0
                    )
                }
            }
            "series" -> {
                // Series follow the same rules as movies: inject only into empty view-model
                // memory, and only for ALL or a resolvable IPTV category.
                val savedSeriesNavigation = SeriesNavigationStorage.load(context, request.playlist)
                val seriesMemory = seriesViewModel.memorySnapshotFor(cacheKey)
                val targetCategoryId = if (savedSeriesNavigation.activeSection == SeriesCategoryType.IPTV_CATEGORY) {
                    roomSnapshot.seriesCategories.getOrNull(savedSeriesNavigation.selectedCategoryIndex)?.category_id
                } else null
                val canInjectSeries = seriesMemory.currentSeries.isEmpty() &&
                    roomSnapshot.series.isNotEmpty() &&
                    (savedSeriesNavigation.activeSection == SeriesCategoryType.ALL ||
                        (savedSeriesNavigation.activeSection == SeriesCategoryType.IPTV_CATEGORY && targetCategoryId != null))
                if (canInjectSeries) {
                    val focusedIndex = roomSnapshot.series.indexOfFirst {
                        it.series_id == savedSeriesNavigation.focusedSeriesId
                    }.let { if (it < 0) 0 else it }
                    seriesViewModel.updateNavigation(
                        playlistKey = cacheKey,
                        activeSection = savedSeriesNavigation.activeSection,
                        selectedCategoryIndex = if (savedSeriesNavigation.activeSection == SeriesCategoryType.ALL) {
                            0
                        } else {
                            savedSeriesNavigation.selectedCategoryIndex
                        },
                        selectedSeriesIndex = focusedIndex
                    )
                    seriesViewModel.setCategoryCounts(cacheKey, roomSnapshot.seriesCategoryCounts)
                    seriesViewModel.setSeriesSectionTotal(cacheKey, roomSnapshot.seriesTotal)
                    if (savedSeriesNavigation.activeSection == SeriesCategoryType.ALL) {
                        seriesViewModel.initializeAllSeriesPagination(cacheKey, roomSnapshot.seriesTotal)
                        seriesViewModel.updateAllSeriesPagination(
                            playlistKey = cacheKey,
                            nextOffset = roomSnapshot.series.size,
                            fullyLoaded = roomSnapshot.series.size >= roomSnapshot.seriesTotal,
                            totalCount = roomSnapshot.seriesTotal
                        )
                    }
                    // Unlike movies, allSeries is filled only for ALL and is an empty list when an
                    // IPTV category is restored.
                    seriesViewModel.updateMemorySnapshot(
                        playlistKey = cacheKey,
                        categories = roomSnapshot.seriesCategories,
                        currentSeries = roomSnapshot.series,
                        allSeries = if (
                            savedSeriesNavigation.activeSection == SeriesCategoryType.ALL
                        ) roomSnapshot.series else emptyList(),
                        activeCategoryId = targetCategoryId
                    )
                    seriesViewModel.setLoading(cacheKey, false)
                }
            }
            "live" -> {
                // Live state is written only when the snapshot has both categories and channels.
                // This path leaves liveOpeningChannelsByCategoryId untouched.
                if (roomSnapshot.liveCategories.isNotEmpty() && roomSnapshot.liveChannels.isNotEmpty()) {
                    liveOpeningPlaylistKey.value = cacheKey
                    liveOpeningCategories.value = roomSnapshot.liveCategories
                    liveOpeningChannels.value = roomSnapshot.liveChannels
                    liveOpeningCategoryCounts.value = roomSnapshot.liveCategoryCounts
                    liveOpeningTotal.value = roomSnapshot.liveTotal
                }
            }
        }
        // Navigation happens at once on this path, with no success screen. UI state and request
        // are cleared before focus and screen change.
        sectionPreparationUiState.value = null
        sectionPreparationRequest.value = null
        homeFocusState.value = request.homeFocus
        currentScreen.value = request.targetScreen
        return
    }

    // The result is a Result whose failure is examined below. Progress from Xtream and M3U
    // preparation goes to different state updaters.
    val result = DomPremiumBackgroundSync.prepareSectionNow(
        context = context,
        playlist = request.playlist,
        section = request.section,
        // Each progress report is handed on to the state update of its syncer, which drops it
        // once a newer request has replaced this one.
        onXtreamProgress = { progress ->
            sectionPreparationDispatch(progress, request, language, sectionPreparationRequest, sectionPreparationUiState)
        },
        onM3uProgress = { progress ->
            preparationResult(progress, request, language, sectionPreparationRequest, sectionPreparationUiState)
        }
    )

    // The background sync is started with the requested section as priority whether or not
    // preparation succeeded, and before the stale-request check.
    if (
        request.playlist.type.equals(
            "xtream",
            ignoreCase = true
        ) || hasEmbeddedXtreamApiAccess(
            request.playlist
        )
    ) {
        DomPremiumBackgroundSync.startXtreamSync(
            context = context,
            playlist = request.playlist,
            forceServer = false,
            prioritySection = request.section
        )
    }

    // The preparation suspended, so a newer request may have replaced this one, and then nothing
    // more is shown.
    if (sectionPreparationRequest.value?.requestId != request.requestId) return

    if (result.isFailure) {
        val error = result.exceptionOrNull()
        // The reason is the trimmed message if it is non-empty, otherwise the exception's simple
        // class name, otherwise the localized unknown-error text when there is no exception. A
        // message of "  " therefore yields the class name.
        val technicalReason = error?.message
            ?.trim()
            ?.takeIf(
                String::isNotEmpty
            )
            ?: error?.javaClass?.simpleName
            ?: domText(language, DomTextKey.UNKNOWN_PREPARATION_ERROR)
        Log.e(
            "DOM_SECTION_PREPARE",
            "Échec préparation ${request.section}: $technicalReason",
            error
        )
        // The error state stays shown and the request is not cleared here.
        sectionPreparationUiState.value =
            DomSectionPreparationUiState(
                title = domSectionPreparationTitle(
                    request.section,
                    language
                ),
                statusLabel = domText(language, DomTextKey.PREPARATION_FAILED_PREFIX) + " : " + technicalReason,
                itemLabel = domSectionItemLabel(
                    request.section,
                    0,
                    language
                ),
                isError = true
            )
        return
    }

    // La disponibilité de l'écran dépend du snapshot réellement terminé.
    val (preparedItemCount, roomSnapshotReady, preparedData) = withContext(Dispatchers.IO) {
        // The triple gives the prepared item count, whether the Room snapshot finished, and
        // optional live data used only when it is non-null.
        preparedSnapshot(catalogRepository, cacheKey, request)
    }

    // La section live exige en plus des chaînes effectivement chargées.
    val liveChannelsReady = if (request.section == "live") {
        preparedData?.allChannels?.isNotEmpty() == true
    } else true

    // A count of 0, an unfinished snapshot, or an empty live channel list leads to the same
    // no-content error, and the request is left set.
    if (preparedItemCount <= 0 || !roomSnapshotReady || !liveChannelsReady) {
        sectionPreparationUiState.value =
            DomSectionPreparationUiState(
                title = domSectionPreparationTitle(request.section, language),
                statusLabel = domText(language, DomTextKey.NO_CONTENT_PREPARED),
                itemLabel = domSectionItemLabel(request.section, 0, language),
                isError = true
            )
        return
    }

    val sectionSnapshot = preparedData
    // Any non-null prepared data is copied into the live opening state, including the per-category
    // channel map that the instant path does not set.
    if (sectionSnapshot != null) {
        liveOpeningPlaylistKey.value = cacheKey
        liveOpeningCategories.value = sectionSnapshot.categories
        liveOpeningChannels.value = sectionSnapshot.allChannels
        liveOpeningChannelsByCategoryId.value = sectionSnapshot.channelsByCategoryId
        liveOpeningCategoryCounts.value = sectionSnapshot.categoryCounts
        liveOpeningTotal.value = sectionSnapshot.total
    }
    // The item count is passed to the label builder so the label can match the prepared number.
    sectionPreparationUiState.value =
        DomSectionPreparationUiState(
            title = domSectionPreparationTitle(request.section, language),
            statusLabel = domText(language, DomTextKey.PREPARATION_COMPLETE),
            itemCount = preparedItemCount,
            itemLabel = domSectionItemLabel(
                request.section,
                preparedItemCount,
                language
            ),
            isSuccess = true
        )

    // The success state stays on screen for 700 ms. Because the delay suspends, the request is
    // checked again before navigating.
    delay(700)
    if (sectionPreparationRequest.value?.requestId != request.requestId) return
    // The final steps use the same order as the instant path: clear the UI state and request, then
    // set home focus and the target screen.
    sectionPreparationUiState.value = null
    sectionPreparationRequest.value = null
    homeFocusState.value = request.homeFocus
    currentScreen.value = request.targetScreen
}
