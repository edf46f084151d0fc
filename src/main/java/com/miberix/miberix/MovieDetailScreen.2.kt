package com.miberix.miberix

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.delay

@Composable
fun MovieDetailScreen(
    movie: XtreamMovie,
    movieInfo: MovieInfo? = null,
    isMovieInfoLoading: Boolean = false,
    actorFocusRestoreName: String = "",
    actorFocusRestoreRequest: Int = 0,
    watchFocusRestoreRequest: Int = 0,
    trailerFocusRestoreRequest: Int = 0,
    onActorClick: (CastMember) -> Unit = {},
    onWatchClick: (XtreamMovie) -> Unit = {},
    onTrailerClick: (String) -> Unit = {},
    isFavorite: Boolean = false,
    onToggleFavorite: () -> Unit = {},
    onBackClick: () -> Unit
) {
    val goldColor = Color(0xFFE6B84F)
    val goldLightColor = Color(0xFFFFD978)
    val greenColor = Color(0xFF42FF8A)
    val glassBorderColor = Color(0x33FFFFFF)
    val mutedTextColor = Color(0xFFCBCBCB)
    val language = LocalDomLanguageController.current.language

    // Keyed on stream_id so that opening another movie gets fresh requesters and does not reuse
    // ones bound to the previous screen's nodes.
    val backFocusRequester = remember(movie.stream_id) { FocusRequester() }
    val watchFocusRequester = remember(movie.stream_id) { FocusRequester() }
    val trailerFocusRequester = remember(movie.stream_id) { FocusRequester() }
    val favoriteFocusRequester = remember(movie.stream_id) { FocusRequester() }
    val actorFocusRequester = remember(movie.stream_id) { FocusRequester() }

    // A new request counter or actor name resets this flag. It starts pending only when a restore
    // was asked for (counter above 0) with a non-blank name.
    var isActorFocusRestorePending by remember(movie.stream_id, actorFocusRestoreRequest, actorFocusRestoreName) { mutableStateOf(actorFocusRestoreRequest > 0 && actorFocusRestoreName.isNotBlank()) }
    var isActorFocusRestoreSucceeded by remember(movie.stream_id, actorFocusRestoreRequest, actorFocusRestoreName) { mutableStateOf(false) }
    var isWatchFocusRestorePending by remember(movie.stream_id, watchFocusRestoreRequest) { mutableStateOf(watchFocusRestoreRequest > 0) }
    var isClosing by remember(movie.stream_id) { mutableStateOf(false) }

    val movieImage = resolveMovieImageUrl(movieInfo?.movieImage) ?: resolveMovieImageUrl(movie.stream_icon)

    val backdropPath = movieInfo?.backdropPath?.firstOrNull { it.isNotBlank() }?.let(::resolveMovieImageUrl)

    val heroImage = backdropPath ?: movieImage

    val rawTitle = firstDisplayText(movieInfo?.name, movie.name).ifBlank { movie.name }

    // If cleaning strips the whole title, the raw title is shown instead.
    val movieTitle = cleanMovieTitleForDisplay(rawTitle).ifBlank { rawTitle }

    val rawReleaseDate = firstDisplayText(movieInfo?.releaseDate)

    // The release date wins; otherwise the year is taken from the raw title, else "—".
    val movieYear = extractMovieYear(rawReleaseDate) ?: extractMovieYear(rawTitle) ?: "—"

    val duration = resolveDurationDisplay(movieInfo?.duration, movieInfo?.runtime, movieInfo?.episodeRunTime, movieInfo?.durationSecs)

    // For example ".mkv " becomes "MKV"; a blank value shows "—".
    val formatLabel = firstDisplayText(movieInfo?.containerExtension, movie.container_extension).trim().trimStart('.').uppercase().ifBlank { "—" }

    val ratingText = formatRatingDisplay(movieInfo?.rating)

    val genreText = formatGenreDisplay(movieInfo?.genre).ifBlank { "—" }

    val overview = firstMeaningfulDisplayText(movieInfo?.plot, movieInfo?.description, movieInfo?.overview).ifBlank { if (isMovieInfoLoading) domText(language, DomTextKey.LOADING_GENERIC) else domText(language, DomTextKey.MOVIE_SYNOPSIS_UNAVAILABLE) }

    val directorText = firstDisplayText(movieInfo?.director).ifBlank { "—" }

    val countryText = formatCountryDisplay(movieInfo?.country)

    val premiereText = rawReleaseDate.ifBlank { "—" }

    val trailer = resolveMovieTrailerUrl(movieInfo?.youtubeTrailer)

    val favoriteText = if (isFavorite) domText(language, DomTextKey.YES_ACTION) else domText(language, DomTextKey.NO_ACTION)

    val realCast = remember(movieInfo) {
        extractRealCast(movieInfo)
    }
    // Keyed on realCast so a new cast list replaces the shown one at once, instead of keeping
    // portraits from the previous list.
    var displayedCast by remember(realCast) { mutableStateOf(realCast) }

    val appContext = LocalContext.current.applicationContext

    LaunchedEffect(movie.stream_id) { WikimediaCastApi.refreshHostedPortraits() }

    // Cached portraits first, then TMDB and Wikimedia only while some portraits are still missing
    LaunchedEffect(realCast, movieTitle, movieYear) {
        // Cached portraits are shown before any network lookup, so known faces appear without
        // waiting.
        var resolvedCast = WikimediaCastApi.hydrateCachedPortraits(appContext, realCast)
        displayedCast = resolvedCast
        // A year of "—" gives null from toIntOrNull, so the lookup runs by title alone.
        if (resolvedCast.any { it.imageUrl.isBlank() }) { resolvedCast = TmdbSeriesApi.enrichMissingMovieCastPortraits(movieTitle, movieYear.toIntOrNull(), resolvedCast); displayedCast = resolvedCast }
        if (resolvedCast.any { it.imageUrl.isBlank() }) { resolvedCast = WikimediaCastApi.enrichMissingPortraits(appContext, resolvedCast); displayedCast = resolvedCast }
    }

    // Priority is actor restore, then trailer restore, then watch restore, then default focus on
    // watch. trailer is a key so this reruns once the trailer URL resolves after info loads.
    LaunchedEffect(movie.stream_id, actorFocusRestoreRequest, watchFocusRestoreRequest, trailerFocusRestoreRequest, trailer) {
        // Actor focus is restored inside MovieDetailContent; this only clears the watch flag.
        if (actorFocusRestoreRequest > 0 && actorFocusRestoreName.isNotBlank()) {
            isWatchFocusRestorePending = false
            return@LaunchedEffect
        }
        // Skipped while no trailer URL exists, since the trailer button has nothing to bind to
        // then.
        if (trailerFocusRestoreRequest > 0 && !trailer.isNullOrBlank()) {
            isWatchFocusRestorePending = false
            delay(160)
            runCatching { trailerFocusRequester.requestFocus() }
            return@LaunchedEffect
        }
        if (watchFocusRestoreRequest > 0) {
            // Retry over a few frames until the watch button can take focus
            repeat(3) {
                val focused = runCatching { watchFocusRequester.requestFocus() }.getOrDefault(false)
                if (focused) {
                    isWatchFocusRestorePending = false
                    return@LaunchedEffect
                }
                delay(16)
            }
            // After about 48 ms of failed tries the flag is cleared anyway, so the screen never
            // stays waiting, and one last request is made.
            isWatchFocusRestorePending = false
            runCatching { watchFocusRequester.requestFocus() }
            return@LaunchedEffect
        }
        // No restore was asked for: give the watch button initial focus once layout settles.
        isWatchFocusRestorePending = false
        delay(160)
        runCatching { watchFocusRequester.requestFocus() }
    }

    // Falls back to the watch button when an actor focus restore was asked for but neither is pending nor succeeded
    LaunchedEffect(isActorFocusRestorePending, isActorFocusRestoreSucceeded, actorFocusRestoreRequest, actorFocusRestoreName) {
        if (actorFocusRestoreRequest <= 0 || actorFocusRestoreName.isBlank() || isActorFocusRestorePending || isActorFocusRestoreSucceeded) {
            return@LaunchedEffect
        }
        // Waits one frame so the actor row's final state is laid out before focus moves.
        delay(16)
        runCatching { watchFocusRequester.requestFocus() }
    }

    BackHandler {
        // Set before onBackClick so the content sees the closing state during the exit.
        isClosing = true
        onBackClick()
    }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {
        // onWatchFocusRestoreSucceededChange inverts its argument: success true clears the pending
        // flag.
        MovieDetailContent(
            backdropImage = heroImage,
            movie = movie,
            movieImage = movieImage,
            movieTitle = movieTitle,
            movieYearText = movieYear,
            durationText = duration,
            formatLabel = formatLabel,
            ratingText = ratingText,
            genreText = genreText,
            overview = overview,
            directorText = directorText,
            premiereText = premiereText,
            countryText = countryText,
            favoriteText = favoriteText,
            isFavorite = isFavorite,
            trailer = trailer,
            isMovieInfoLoading = isMovieInfoLoading,
            goldColor = goldColor,
            goldLightColor = goldLightColor,
            greenColor = greenColor,
            glassBorderColor = glassBorderColor,
            mutedTextColor = mutedTextColor,
            backFocusRequester = backFocusRequester,
            watchFocusRequester = watchFocusRequester,
            trailerFocusRequester = trailerFocusRequester,
            favoriteFocusRequester = favoriteFocusRequester,
            actorFocusRequester = actorFocusRequester,
            actorFocusRestoreName = actorFocusRestoreName,
            actorFocusRestoreRequest = actorFocusRestoreRequest,
            isActorFocusRestoreSucceeded = isActorFocusRestoreSucceeded,
            onActorFocusRestoreSucceededChange = { isActorFocusRestoreSucceeded = it },
            isActorFocusRestorePending = isActorFocusRestorePending,
            onActorFocusRestorePendingChange = { isActorFocusRestorePending = it },
            onActorClick = onActorClick,
            onWatchClick = onWatchClick,
            onTrailerClick = onTrailerClick,
            onToggleFavorite = onToggleFavorite,
            isClosing = isClosing,
            onBackClick = onBackClick,
            isWatchFocusRestorePending = isWatchFocusRestorePending,
            onWatchFocusRestoreSucceededChange = { isWatchFocusRestorePending = !it },
            visibleCast = displayedCast
        )
    }
}
