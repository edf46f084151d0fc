package com.miberix.miberix

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.delay
import elvitor.DomElviTorScreen
import elvitor.SeriesPauseInfo

@Composable
fun SeriesDetailScreen(
    playlist: Playlist,
    series: XtreamSeries,
    repository: SeriesRepository,
    isFavorite: Boolean,
    onFavoriteToggle: () -> Unit,
    onBack: () -> Unit,
    actorFocusRestoreName: String = "",
    actorFocusRestoreRequest: Int = 0,
    onActorClick: (CastMember) -> Unit = {}
) {
    val context = LocalContext.current
    val uiController = LocalDomLanguageController.current
    val language = uiController.language

    val Gold = Color(0xFFE6B84F)
    val GoldLight = Color(0xFFFFD978)
    val Green = Color(0xFF42FF8A)
    val GlassWhite = Color(0x33FFFFFF)
    val SoftGray = Color(0xFFCBCBCB)

    // Every state here is keyed on series_id, so opening another series starts from a clean state.
    var info by remember(series.series_id) { mutableStateOf<SeriesInfoResponse?>(null) }
    var isLoading by remember(series.series_id) { mutableStateOf(true) }
    var error by remember(series.series_id) { mutableStateOf<String?>(null) }
    var showSeasonEpisodesPage by remember(series.series_id) { mutableStateOf(false) }
    var playbackQueue by remember(series.series_id) { mutableStateOf<SeriesEpisodePlaybackQueue?>(null) }
    var resumeRefreshTick by remember(series.series_id) { mutableIntStateOf(0) }
    var isWatchFocusRestorePending by remember(series.series_id) { mutableStateOf(false) }
    var showOverlay by remember(series.series_id) { mutableStateOf(false) }

    val playButtonFocusRequester = remember(series.series_id) { FocusRequester() }
    val watchFocusRequester = remember(series.series_id) { FocusRequester() }
    val backButtonFocusRequester = remember(series.series_id) { FocusRequester() }
    val trailerFocusRequester = remember(series.series_id) { FocusRequester() }
    val castFocusRequester = remember(series.series_id) { FocusRequester() }

    val trailerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { resumeRefreshTick++ }

    // True only when a restore request above zero arrives with a non-blank name. Changing the
    // request counter or the name recreates both flags.
    var restoreCastFocusOnShow by remember(series.series_id, actorFocusRestoreRequest, actorFocusRestoreName) {
        mutableStateOf(actorFocusRestoreRequest > 0 && actorFocusRestoreName.isNotBlank())
    }
    var castFocusRestoredOnShow by remember(series.series_id, actorFocusRestoreRequest, actorFocusRestoreName) {
        mutableStateOf(false)
    }

    // Reloads when the credentials or the series change. On failure info becomes null and error
    // holds the exception message.
    LaunchedEffect(playlist.server, playlist.username, playlist.password, series.series_id) {
        isLoading = true
        error = null
        val result = runCatching { repository.getSeriesInfo(playlist, series.series_id) }
        // If the exception has no message, error stays null, and the plot falls back to the
        // "synopsis unavailable" text.
        result.exceptionOrNull()?.let { error = it.message }
        info = result.getOrNull()
        isLoading = false
    }

    // Retour : ferme d'abord le lecteur, puis la page des saisons, puis le panneau ouvert.
    BackHandler {
        // Back closes the innermost layer first: the player, then the season page, then the
        // overlay, and only then leaves the screen.
        when {
            playbackQueue != null -> {
                playbackQueue = null
                // Bumping the tick lets resume positions be re-read after playback ends. The
                // trailer launcher and the player's close callback do the same.
                resumeRefreshTick++
            }
            showSeasonEpisodesPage -> {
                showSeasonEpisodesPage = false
                // This makes the focus effect move focus back to the watch button.
                isWatchFocusRestorePending = true
            }
            showOverlay -> showOverlay = false
            else -> onBack()
        }
    }

    val infoBlock = info?.info
    // Falls back to series.name when the first display text is blank. The display title falls back
    // to the raw title if cleaning empties it.
    val title = seriesFirstDisplayText(infoBlock?.name, series.name).ifBlank { series.name }
    val displayTitle = cleanSeriesTitleForDisplay(title).ifBlank { title }
    val cover = seriesResolveImageUrl(infoBlock?.cover, series.cover)
    // Backdrop séparé du cover pour l'image de fond.
    // Fallback sur cover si aucun backdrop n'est disponible.
    val backdrop = seriesResolveImageUrl(
        infoBlock?.backdropPath?.firstOrNull { !it.isNullOrBlank() },
        series.backdropPath?.firstOrNull { !it.isNullOrBlank() }
    ) ?: cover
    val releaseDate = seriesFirstDisplayText(infoBlock?.releaseDate, series.releaseDate)
    // Year comes from the release date, then the title, then "—".
    val year = seriesExtractYear(releaseDate)
        ?: seriesExtractYear(title)
        ?: "—"
    val rating = seriesFormatRating(seriesFirstDisplayText(infoBlock?.rating, series.rating))
    val genre = seriesFormatGenre(seriesFirstDisplayText(infoBlock?.genre, series.genre)).ifBlank { "—" }
    val plot = seriesFirstMeaningfulText(infoBlock?.plot, series.plot).ifBlank {
        when {
            isLoading -> domUiLabel(
                language,
                DomTextKey.LOADING_GENERIC,
                "Chargement des informations de la série…"
            )
            error.isNullOrBlank() -> domUiLabel(
                language,
                DomTextKey.NOT_AVAILABLE,
                "Synopsis indisponible pour cette série."
            )
            else -> domUiLabel(
                language,
                DomTextKey.NOT_AVAILABLE,
                "Informations détaillées indisponibles pour cette série."
            )
        }
    }
    val director = seriesFirstDisplayText(infoBlock?.director, series.director).ifBlank { "—" }
    // La dernière sortie affichée reprend la date de sortie de la série.
    val latestRelease = releaseDate.ifBlank { "—" }
    val country = seriesFormatCountry(seriesFirstDisplayText(infoBlock?.country, series.country))
    val trailerKey = resolveSeriesTrailerUrl(seriesFirstDisplayText(infoBlock?.youtubeTrailer, series.youtubeTrailer))
    // Counts are recomputed only when info changes.
    val seasonCount = remember(info) { resolveSeriesSeasonCount(info) }
    val episodeCount = remember(info) { resolveSeriesEpisodeCount(info) }
    val cast = remember(info, series.series_id) {
        buildSeriesCast(infoBlock?.cast, series.cast)
    }
    // Keyed on cast, so a new cast list discards portraits patched into the previous one.
    var castState by remember(cast) { mutableStateOf(cast) }
    val portraitCacheContext = context.applicationContext

    LaunchedEffect(series.series_id) {
        WikimediaCastApi.refreshHostedPortraits()
    }
    // Portraits des acteurs : cache local, puis TMDB, puis Wikimedia pour ceux qui manquent encore.
    LaunchedEffect(cast, displayTitle, year) {
        // Each stage publishes its result to castState, so portraits appear as they resolve. Later
        // sources run only while some portrait URL is still blank.
        var patched = WikimediaCastApi.hydrateCachedPortraits(portraitCacheContext, cast)
        castState = patched
        if (patched.any { it.imageUrl.isBlank() }) {
            // When no year was found, year is "—", so toIntOrNull passes null.
            patched = TmdbSeriesApi.enrichMissingCastPortraits(displayTitle, year.toIntOrNull(), patched)
            castState = patched
        }
        if (patched.any { it.imageUrl.isBlank() }) {
            patched = WikimediaCastApi.enrichMissingPortraits(portraitCacheContext, patched)
            castState = patched
        }
    }

    LaunchedEffect(
        series.series_id,
        showSeasonEpisodesPage,
        actorFocusRestoreRequest,
        actorFocusRestoreName,
        isWatchFocusRestorePending
    ) {
        if (showSeasonEpisodesPage) return@LaunchedEffect
        // Without a pending restore, focus goes to the watch button after 160 ms, unless an actor
        // focus restore was requested with a non-blank name.
        if (!isWatchFocusRestorePending) {
            if (actorFocusRestoreRequest > 0 && actorFocusRestoreName.isNotBlank()) {
                isWatchFocusRestorePending = false
                return@LaunchedEffect
            }
            delay(160)
            runCatching { watchFocusRequester.requestFocus() }
            return@LaunchedEffect
        }
        // Réessaie sur plusieurs frames tant que le bouton n'accepte pas le focus.
        repeat(30) {
            withFrameNanos { }
            val focused = runCatching { watchFocusRequester.requestFocus() }.getOrDefault(false)
            if (focused) {
                isWatchFocusRestorePending = false
                return@LaunchedEffect
            }
        }
        // After 30 failed frames the pending flag is cleared anyway, so this effect cannot loop
        // forever, and one last request is made on the next frame.
        isWatchFocusRestorePending = false
        withFrameNanos { }
        runCatching { watchFocusRequester.requestFocus() }
    }

    LaunchedEffect(
        restoreCastFocusOnShow,
        castFocusRestoredOnShow,
        actorFocusRestoreRequest,
        actorFocusRestoreName,
        showSeasonEpisodesPage
    ) {
        // Runs only when an actor focus restore is requested with a name and the season page is
        // hidden.
        if (showSeasonEpisodesPage || actorFocusRestoreRequest <= 0 || actorFocusRestoreName.isBlank()) return@LaunchedEffect
        // The watch button is focused only when neither cast flag is set.
        if (restoreCastFocusOnShow || castFocusRestoredOnShow) return@LaunchedEffect
        delay(16)
        runCatching { watchFocusRequester.requestFocus() }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
        ) {
            DetailHeroBackground(
                backdropUrl = backdrop,
                context = context,
                posterUrl = cover,
                fallbackBackdropUrl = cover,
                contentDescription = displayTitle,
                modifier = Modifier.fillMaxSize()
            )
        }

        val queue = playbackQueue
        if (queue != null) {
            val currentEpisode = queue.currentEpisode
            if (currentEpisode != null) {
                val previousEpisode = queue.previousEpisode
                val nextEpisode = queue.nextEpisode
                // Keyed on the episode's playbackKey, so moving to another episode recreates the
                // player instead of reusing its state.
                key(currentEpisode.playbackKey) {
                    DomElviTorScreen(
                        currentEpisode.videoUrl,
                        currentEpisode.playerTitle,
                        currentEpisode.playbackKey,
                        {
                            playbackQueue = null
                            resumeRefreshTick++
                        },
                        SeriesPauseInfo(
                            cover ?: "",
                            currentEpisode.plot,
                            seriesFirstDisplayText(infoBlock?.cast, series.cast),
                            director,
                            genre,
                            latestRelease,
                            currentEpisode.duration,
                            rating
                        ),
                        nextEpisode?.displayTitle,
                        nextEpisode?.imageUrl ?: "",
                        if (previousEpisode != null) {
                            { playbackQueue = queue.moveToPrevious() }
                        } else {
                            // A null callback means there is no previous episode in the queue.
                            null
                        },
                        if (nextEpisode != null) {
                            { playbackQueue = queue.moveToNext() }
                        } else {
                            // A null callback means there is no next episode in the queue.
                            null
                        },
                        isFavorite = isFavorite,
                        onFavoriteToggle = onFavoriteToggle
                    )
                }
            }
        }
    }
}
