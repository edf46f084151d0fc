/*
 * Shows the detail page of one series in a focus-navigated layout. It fetches the full series info
 * from the repository and merges each field with the list-level XtreamSeries values through the
 * normalizing helpers at the bottom. It then draws a fixed 1600x900 design stage scaled to the
 * window. SeriesDetailScreen owns all state and passes values, callbacks and FocusRequesters down
 * to the poster, hero panel and cast section, which all read one scale from
 * LocalSeriesDetailUiScale. The Watch button swaps the stage for the seasons page, and playing an
 * episode either launches an external player or sets a queue that puts the built-in player on top.
 * Back closes the player, then the seasons page, then the overlay, then the screen, and retrying
 * effects put focus back on the Watch button or on the actor the user came back from.
 */
package com.miberix.miberix

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathNode
import androidx.compose.ui.unit.dp
import java.nio.charset.Charset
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
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.delay
import elvitor.DomElviTorScreen
import elvitor.SeriesPauseInfo
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import coil.request.ImageRequest
import kotlin.math.min
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.zIndex
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.outlined.CalendarToday
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Favorite
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material.icons.outlined.PlayCircleOutline
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.Text
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.TextUnit
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.text.style.TextAlign
import android.net.Uri
import androidx.compose.ui.focus.FocusState
import coil.compose.AsyncImagePainter
import java.text.Normalizer
import java.util.Locale
import androidx.core.net.toUri
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.rememberCoroutineScope

/**
 * Defaults to 1f, so a composable used outside the provider renders at design size;
 * SeriesDetailScreen provides the fitted scale for the whole stage.
 */
val LocalSeriesDetailUiScale: ProvidableCompositionLocal<Float> = staticCompositionLocalOf { 1f }

/**
 * Design stage width in design units; every layout size in this file is expressed against this
 * 1600x900 stage and multiplied by the scale.
 */
private const val SERIES_DETAIL_DESIGN_WIDTH = 1600f

/**
 * Design stage height; with the width it fixes a 16:9 stage, so windows of another shape get empty
 * bands on two sides.
 */
private const val SERIES_DETAIL_DESIGN_HEIGHT = 900f

/**
 * Charset used to turn mis-decoded text back into its original bytes before reading them again as
 * UTF-8.
 */
private val SERIES_WINDOWS_1252: Charset = Charset.forName("windows-1252")
/**
 * Lower-case language names, several written with Unicode escapes, matched exactly by
 * isKnownSeriesLanguageLabel after lower-casing and trimming so that a country field holding only
 * languages is hidden.
 */
private val SERIES_KNOWN_LANGUAGE_LABELS: Set<String> = setOf(
    "english", "french", "fran\u00e7ais", "francais",
    "spanish", "espa\u00f1ol", "espanol", "portuguese", "portugu\u00eas", "portugues", "german", "deutsch",
    "italian", "italiano", "russian", "\u0440\u0443\u0441\u0441\u043a\u0438\u0439", "ukrainian",
    "\u0443\u043a\u0440\u0430\u0457\u043d\u0441\u044c\u043a\u0430", "bulgarian",
    "\u0431\u044a\u043b\u0433\u0430\u0440\u0441\u043a\u0438",
    "\u0431\u044a\u043b\u0433\u0430\u0440\u0441\u043a\u0438 \u0435\u0437\u0438\u043a", "arabic",
    "\u0627\u0644\u0639\u0631\u0628\u064a\u0629", "turkish", "t\u00fcrk\u00e7e", "turkce", "dutch",
    "nederlands", "polish", "polski", "greek", "\u03b5\u03bb\u03bb\u03b7\u03bd\u03b9\u03ba\u03ac",
    "romanian", "rom\u00e2n\u0103", "romana", "hungarian", "magyar", "czech", "\u010de\u0161tina", "slovak",
    "sloven\u010dina", "serbian", "\u0441\u0440\u043f\u0441\u043a\u0438", "croatian", "hrvatski", "bosnian",
    "bosanski", "albanian", "shqip", "chinese", "\u4e2d\u6587", "mandarin", "japanese",
    "\u65e5\u672c\u8a9e", "korean", "\ud55c\uad6d\uc5b4", "hindi", "\u0939\u093f\u0928\u094d\u0926\u0940",
    "bengali", "\u09ac\u09be\u0982\u09b2\u09be", "thai", "\u0e44\u0e17\u0e22", "vietnamese",
    "ti\u1ebfng vi\u1ec7t", "indonesian", "bahasa indonesia", "malay", "bahasa melayu", "hebrew",
    "\u05e2\u05d1\u05e8\u05d9\u05ea", "persian", "\u0641\u0627\u0631\u0633\u06cc", "swedish", "svenska",
    "norwegian", "norsk", "danish", "dansk", "finnish", "suomi"
)

/**
 * Anchored pattern for exactly 11 letters, digits, underscores or hyphens; it both accepts a bare
 * trailer ID and validates IDs pulled out of links.
 */
private val SERIES_YOUTUBE_TRAILER_ID_PATTERN = Regex("^[A-Za-z0-9_-]{11}$")

/**
 * Cache for the back-arrow vector; null until the getter below first builds it.
 */
private var _seriesDetailTopReturn: ImageVector? = null

// Back-arrow icon, built once and cached.
private val SeriesDetailTopReturn: ImageVector
    get() {
        // After the first build the cached vector is returned without rebuilding.
        if (_seriesDetailTopReturn != null) return _seriesDetailTopReturn!!
        // Stroked white path on a 24x24 viewport: an arrowhead meeting at (4, 9), then a shaft to
        // (14, 9) that curves down and back to (14, 20), drawn with round caps and joins.
        _seriesDetailTopReturn = ImageVector.Builder("SeriesDetailTopReturn", 24.dp, 24.dp, 24f, 24f).addPath(
            pathData = listOf(
                PathNode.MoveTo(9f, 14f), PathNode.LineTo(4f, 9f), PathNode.LineTo(9f, 4f),
                PathNode.MoveTo(4f, 9f), PathNode.LineTo(14f, 9f), PathNode.CurveTo(18f, 9f, 20f, 11f, 20f, 15f),
                PathNode.CurveTo(20f, 19f, 18f, 20f, 14f, 20f)
            ),
            stroke = SolidColor(Color.White), strokeLineWidth = 2.2f, strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round
        ).build()
        return _seriesDetailTopReturn!!
    }

/**
 * Builds the whole detail page for one series and owns its state: loaded info, loading and error
 * flags, seasons-page and player visibility, and the focus-restore flags. Most state is remembered
 * with series.series_id as key, so opening another series starts clean. A positive
 * actorFocusRestoreRequest with a non-blank actorFocusRestoreName asks for focus to return to that
 * actor's card; because both are keys of the restore flags, a new request value rebuilds them.
 */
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
    // The language is read on each composition, so the label lookups below follow a language
    // change.
    val language = uiController.language

    // Palette handed down as parameters; most children use these colours rather than their own, so
    // changing one here restyles much of the page.
    val Gold = Color(0xFFE6B84F)
    val GoldLight = Color(0xFFFFD978)
    val Green = Color(0xFF42FF8A)
    val GlassWhite = Color(0x33FFFFFF)
    val SoftGray = Color(0xFFCBCBCB)

    // Keyed on the series id: a different series drops the old info and shows the loading state
    // until the fetch effect below finishes.
    var info by remember(series.series_id) { mutableStateOf<SeriesInfoResponse?>(null) }
    var isLoading by remember(series.series_id) { mutableStateOf(true) }
    var error by remember(series.series_id) { mutableStateOf<String?>(null) }
    var showSeasonEpisodesPage by remember(series.series_id) { mutableStateOf(false) }
    // Held as a MutableState object, not only delegated, so openSeriesEpisode can write it from
    // outside composition; a non-null queue with a current episode shows the built-in player.
    val playbackQueueState = remember(series.series_id) { mutableStateOf<SeriesEpisodePlaybackQueue?>(null) }
    var playbackQueue by playbackQueueState
    // Counter bumped whenever playback ends, by back, by the player's close callback or by a
    // launcher returning; it is handed to the seasons page as episodeIndex, so each bump gives
    // that page a new value.
    val resumeRefreshTickState = remember(series.series_id) { mutableIntStateOf(0) }
    var resumeRefreshTick by resumeRefreshTickState
    // True while focus should return to the Watch button after leaving the seasons page or after a
    // failed actor restore; while set, the back, trailer and favorite buttons refuse focus, so the
    // retry effect below cannot lose focus to them.
    var isWatchFocusRestorePending by remember(series.series_id) { mutableStateOf(false) }
    var showOverlay by remember(series.series_id) { mutableStateOf(false) }

    // Requesters live as long as the series id, so focus links built from them stay valid across
    // recompositions.
    val playButtonFocusRequester = remember(series.series_id) { FocusRequester() }
    val watchFocusRequester = remember(series.series_id) { FocusRequester() }
    val backButtonFocusRequester = remember(series.series_id) { FocusRequester() }
    val trailerFocusRequester = remember(series.series_id) { FocusRequester() }
    val castFocusRequester = remember(series.series_id) { FocusRequester() }
    val favoriteFocusRequester = remember(series.series_id) { FocusRequester() }

    // The result content is ignored; any return from this launcher only bumps the refresh counter.
    val trailerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { resumeRefreshTick++ }
    // An external player's return re-reads the resume positions, like the built-in player's close.
    val episodePlayerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result -> onEpisodeLauncherResult(resumeRefreshTickState, result) }

    // Starts true only when an actor restore was asked for, for example request 2 with a non-blank
    // name; since request and name are keys, each new request rebuilds this flag and the next one.
    var restoreCastFocusOnShow by remember(series.series_id, actorFocusRestoreRequest, actorFocusRestoreName) {
        mutableStateOf(actorFocusRestoreRequest > 0 && actorFocusRestoreName.isNotBlank())
    }
    // Turns true once the cast section reports the restore as finished, whether it worked or not,
    // which together with the flag above ends the pending state passed to the layout.
    var castFocusRestoredOnShow by remember(series.series_id, actorFocusRestoreRequest, actorFocusRestoreName) {
        mutableStateOf(false)
    }

    // Refetches whenever the playlist credentials or the series id change; a key change cancels
    // the running fetch and starts again with loading on and the old error cleared.
    LaunchedEffect(playlist.server, playlist.username, playlist.password, series.series_id) {
        isLoading = true
        error = null
        // Any exception from the repository is caught here, so a failed fetch leaves info null and
        // isLoading false instead of crashing the screen.
        val result = runCatching { repository.getSeriesInfo(playlist, series.series_id) }
        // The error holds the exception message, which can itself be null; then the plot fallback
        // below shows the plain synopsis-unavailable text rather than the details-unavailable one.
        result.exceptionOrNull()?.let { error = it.message }
        info = result.getOrNull()
        isLoading = false
    }

    // Retour : ferme d'abord le lecteur, puis la page des saisons, puis le panneau ouvert.
    BackHandler {
        // Each press undoes only the topmost layer. Closing the player bumps the refresh counter,
        // and closing the seasons page arms the Watch-button focus restore because the detail
        // layout was not composed while that page showed.
        when {
            playbackQueue != null -> {
                playbackQueue = null
                resumeRefreshTick++
            }
            showSeasonEpisodesPage -> {
                showSeasonEpisodesPage = false
                isWatchFocusRestorePending = true
            }
            showOverlay -> showOverlay = false
            else -> onBack()
        }
    }

    // Null until the fetch succeeds; every field below reads this first and falls back to the
    // list-level series value, so the page shows list data while loading.
    val infoBlock = info?.info
    // seriesFirstDisplayText drops blank, "null" and "0" values; if both names are dropped the raw
    // series.name is used as is.
    val title = seriesFirstDisplayText(infoBlock?.name, series.name).ifBlank { series.name }
    // cleanSeriesTitleForDisplay returns empty only when normalizing empties the title, for
    // example a raw series.name of "null"; then the uncleaned title is shown.
    val displayTitle = cleanSeriesTitleForDisplay(title).ifBlank { title }
    // Detail cover first, list cover second; null when neither holds a usable value.
    val cover = seriesResolveImageUrl(infoBlock?.cover, series.cover)
    // Backdrop séparé du cover pour l'image de fond.
    // Fallback sur cover si aucun backdrop n'est disponible.
    val backdrop = seriesResolveImageUrl(
        infoBlock?.backdropPath?.firstOrNull { !it.isNullOrBlank() },
        series.backdropPath?.firstOrNull { !it.isNullOrBlank() }
    ) ?: cover
    // Release date after the same blank, "null" and "0" filtering; empty when neither source has
    // one.
    val releaseDate = seriesFirstDisplayText(infoBlock?.releaseDate, series.releaseDate)
    // Year comes from the release date, then from the title text, and becomes an em dash when
    // neither yields one; the TMDB portrait lookup later turns that dash into a null year through
    // toIntOrNull.
    val year = seriesExtractYear(releaseDate)
        ?: seriesExtractYear(title)
        ?: "—"
    // Empty when the rating is missing, not numeric or not above zero.
    val rating = seriesFormatRating(seriesFirstDisplayText(infoBlock?.rating, series.rating))
    // Genre tokens are deduplicated and upper-cased; an em dash is shown when nothing remains.
    val genre = seriesFormatGenre(seriesFirstDisplayText(infoBlock?.genre, series.genre)).ifBlank { "—" }
    // The synopsis needs at least three characters; shorter or missing text is replaced by a
    // loading, not-available or failed-details message chosen from the fetch state at this moment.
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
    // Country is emptied when it is a placeholder or looks like a list of language names.
    val country = seriesFormatCountry(seriesFirstDisplayText(infoBlock?.country, series.country))
    // Null when no usable trailer link can be built; the layout then gets an empty string and
    // leaves the trailer button out.
    val trailerKey = resolveSeriesTrailerUrl(seriesFirstDisplayText(infoBlock?.youtubeTrailer, series.youtubeTrailer))
    // Counts are recomputed only when the info object changes, not on every recomposition.
    val seasonCount = remember(info) { resolveSeriesSeasonCount(info) }
    val episodeCount = remember(info) { resolveSeriesEpisodeCount(info) }
    // Detail cast text wins over the list one; every parsed member starts with an empty image URL.
    val cast = remember(info, series.series_id) {
        buildSeriesCast(infoBlock?.cast, series.cast)
    }
    // Reset to the freshly parsed cast whenever it changes; the portrait effect below then
    // replaces it stage by stage with patched copies.
    var castState by remember(cast) { mutableStateOf(cast) }
    val portraitCacheContext = context.applicationContext

    // Runs the Wikimedia helper's hosted-portrait refresh once per series id, apart from the
    // per-cast lookups below.
    LaunchedEffect(series.series_id) {
        WikimediaCastApi.refreshHostedPortraits()
    }
    // Portraits des acteurs : cache local, puis TMDB, puis Wikimedia pour ceux qui manquent encore.
    LaunchedEffect(cast, displayTitle, year) {
        // Each stage writes castState at once, so portraits found in the local cache show before
        // the network lookups finish; a later stage runs only while some member still has a blank
        // image URL.
        var patched = WikimediaCastApi.hydrateCachedPortraits(portraitCacheContext, cast)
        castState = patched
        if (patched.any { it.imageUrl.isBlank() }) {
            patched = TmdbSeriesApi.enrichMissingCastPortraits(displayTitle, year.toIntOrNull(), patched)
            castState = patched
        }
        if (patched.any { it.imageUrl.isBlank() }) {
            patched = WikimediaCastApi.enrichMissingPortraits(portraitCacheContext, patched)
            castState = patched
        }
    }

    // Puts focus on the Watch button. With no restore pending it waits 160 ms and focuses once,
    // unless an actor restore was asked for, which the cast section handles. With a restore
    // pending it retries each frame, up to 30 frames, and clears the flag on the first success;
    // clearing it is a key change, so the effect restarts in the no-restore branch and focuses the
    // button again after 160 ms.
    LaunchedEffect(
        series.series_id,
        showSeasonEpisodesPage,
        actorFocusRestoreRequest,
        actorFocusRestoreName,
        isWatchFocusRestorePending
    ) {
        // The detail layout is not composed while the seasons page shows, so the Watch requester
        // has nothing to focus.
        if (showSeasonEpisodesPage) return@LaunchedEffect
        if (!isWatchFocusRestorePending) {
            if (actorFocusRestoreRequest > 0 && actorFocusRestoreName.isNotBlank()) {
                isWatchFocusRestorePending = false
                return@LaunchedEffect
            }
            // A failed initial request is swallowed by runCatching and not retried in this branch.
            delay(160)
            runCatching { watchFocusRequester.requestFocus() }
            return@LaunchedEffect
        }
        // Réessaie sur plusieurs frames tant que le bouton n'accepte pas le focus.
        repeat(30) {
            // Each try waits for the next frame so the button can become focusable between tries;
            // a false result or an exception counts as a miss.
            withFrameNanos { }
            val focused = runCatching { watchFocusRequester.requestFocus() }.getOrDefault(false)
            if (focused) {
                isWatchFocusRestorePending = false
                return@LaunchedEffect
            }
        }
        // After 30 missed frames the flag is cleared first, which makes back, trailer and favorite
        // focusable again, and one last request is made a frame later.
        isWatchFocusRestorePending = false
        withFrameNanos { }
        runCatching { watchFocusRequester.requestFocus() }
    }

    // Fallback for an actor restore: it acts only when a restore was asked for, the seasons page
    // is hidden and neither restore flag is set, and then requests Watch-button focus after 16 ms.
    LaunchedEffect(
        restoreCastFocusOnShow,
        castFocusRestoredOnShow,
        actorFocusRestoreRequest,
        actorFocusRestoreName,
        showSeasonEpisodesPage
    ) {
        if (showSeasonEpisodesPage || actorFocusRestoreRequest <= 0 || actorFocusRestoreName.isBlank()) return@LaunchedEffect
        if (restoreCastFocusOnShow || castFocusRestoredOnShow) return@LaunchedEffect
        delay(16)
        runCatching { watchFocusRequester.requestFocus() }
    }

    // The outer Box stacks the scaled stage and, drawn after it, the built-in player, so the
    // player covers the page while a queue is set.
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
            // The hero background fills the whole window, outside the scaled stage, with the cover
            // used as poster and as fallback backdrop.
            DetailHeroBackground(
                backdropUrl = backdrop,
                context = context,
                posterUrl = cover,
                fallbackBackdropUrl = cover,
                contentDescription = displayTitle,
                modifier = Modifier.fillMaxSize()
            )
            // The 1600x900 design stage, scaled to fit and centred; its children read the scale.
            val uiScale = min(maxWidth.value / SERIES_DETAIL_DESIGN_WIDTH, maxHeight.value / SERIES_DETAIL_DESIGN_HEIGHT)
                .coerceAtLeast(0.01f)
            // Worked example: a 1280x800 dp window gives min(0.8, 0.889) = 0.8, so the stage is
            // 1280x720 dp and centred with bands above and below; coerceAtLeast keeps the scale
            // above zero when the constraints are zero.
            CompositionLocalProvider(LocalSeriesDetailUiScale provides uiScale) {
                Box(
                    modifier = Modifier
                        .width((SERIES_DETAIL_DESIGN_WIDTH * uiScale).dp)
                        .height((SERIES_DETAIL_DESIGN_HEIGHT * uiScale).dp)
                        .align(Alignment.Center)
                ) {
                    // The seasons page replaces the detail layout inside the same stage; its
                    // onBack matches the back-press branch, closing the page and arming the
                    // Watch-button focus restore.
                    if (showSeasonEpisodesPage) {
                        // The cover falls back to the backdrop here, and onPlay hands the chosen
                        // queue to openSeriesEpisode, which starts an external player or sets the
                        // queue read below.
                        SeriesSeasonsEpisodesScreen(
                            seriesName = displayTitle,
                            playlist = playlist,
                            seriesInfo = info,
                            coverUrl = cover ?: backdrop,
                            isLoading = isLoading,
                            primaryColor = Gold,
                            secondaryColor = GoldLight,
                            tertiaryColor = Green,
                            surfaceColor = GlassWhite,
                            episodeIndex = resumeRefreshTick,
                            onPlay = { queue ->
                                openSeriesEpisode(context, playbackQueueState, episodePlayerLauncher, language, queue)
                            },
                            onBack = {
                                showSeasonEpisodesPage = false
                                isWatchFocusRestorePending = true
                            }
                        )
                    } else {
                        // The layout gets the cast with the portraits found so far, and its actor
                        // restore counts as pending until the cast section reports back through
                        // onActorFocusRestoreFinished.
                        SeriesDetailFixedLayout(
                            country = country,
                            series = series,
                            posterImage = cover.orEmpty(),
                            title = displayTitle,
                            year = year,
                            seasonCount = seasonCount,
                            episodeCount = episodeCount,
                            rating = rating,
                            genre = genre,
                            plot = plot,
                            creator = director,
                            firstAirDate = latestRelease,
                            isFavorite = isFavorite,
                            trailerUrl = trailerKey.orEmpty(),
                            cast = castState,
                            isLoading = isLoading,
                            goldAccent = Gold,
                            goldBright = GoldLight,
                            focusGreen = Green,
                            glassBorder = GlassWhite,
                            textGray = SoftGray,
                            backFocusRequester = backButtonFocusRequester,
                            watchFocusRequester = watchFocusRequester,
                            trailerFocusRequester = trailerFocusRequester,
                            favoriteFocusRequester = favoriteFocusRequester,
                            firstActorFocusRequester = castFocusRequester,
                            actorFocusRestoreName = actorFocusRestoreName,
                            actorFocusRestoreRequest = actorFocusRestoreRequest,
                            isActorFocusRestorePending = restoreCastFocusOnShow && !castFocusRestoredOnShow,
                            isWatchFocusRestorePending = isWatchFocusRestorePending,
                            onActorFocusRestoreFinished = { restored ->
                                // A failed restore falls back to the watch button.
                                castFocusRestoredOnShow = true
                                restoreCastFocusOnShow = false
                                if (!restored) isWatchFocusRestorePending = true
                            },
                            onActorClick = onActorClick,
                            onWatchClick = { showSeasonEpisodesPage = true },
                            onTrailerClick = { trailerKey?.let { trailerUrl -> openSeriesTrailer(context, trailerUrl) } },
                            onToggleFavorite = onFavoriteToggle,
                            onBackClick = onBack
                        )
                    }
                }
            }
        }

        // Read once into a local so the same queue serves the null check and the previous and next
        // callbacks.
        val queue = playbackQueue
        if (queue != null) {
            // A queue without a current episode shows nothing, although the queue stays set until
            // back clears it.
            val currentEpisode = queue.currentEpisode
            if (currentEpisode != null) {
                val previousEpisode = queue.previousEpisode
                val nextEpisode = queue.nextEpisode
                // Keyed by the episode's playback key, so moving to a neighbour disposes the old
                // player and composes a fresh one instead of reusing its state.
                key(currentEpisode.playbackKey) {
                    // The close callback matches the back press: it clears the queue and bumps the
                    // refresh counter. The pause info uses the raw cast text, not the parsed
                    // members. Previous and next are passed as null when the queue has no such
                    // neighbour, and each otherwise replaces the queue with the moved copy.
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
                            null
                        },
                        if (nextEpisode != null) {
                            { playbackQueue = queue.moveToNext() }
                        } else {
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

/**
 * Thin accessors over MutableState and MutableIntState holders, letting the plain helper functions
 * in this file read and write screen state outside a composable.
 */
private fun seriesInfoOf(state: MutableState<SeriesInfoResponse?>): SeriesInfoResponse? = state.value

private fun isInfoLoading(state: MutableState<Boolean>): Boolean = state.value

private fun setInfoLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun selectedTitle(state: MutableState<String?>): String? = state.value

private fun isSeasonsPageOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setSeasonsPageOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun playbackQueueOf(state: MutableState<SeriesEpisodePlaybackQueue?>): SeriesEpisodePlaybackQueue? =
    state.value

private fun episodeRefreshCount(state: MutableIntState): Int = state.intValue

private fun isSeasonsVisible(state: MutableState<Boolean>): Boolean = state.value

private fun setSeasonsVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isCloseRequested(state: MutableState<Boolean>): Boolean = state.value

private fun setCloseRequested(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Accepts a cast member and does nothing.
 */
internal fun ignoreCastMember(member: CastMember) = Unit

/**
 * Ignores the activity result entirely: any return, cancelled or not, raises the counter by one,
 * for example 4 to 5.
 */
private fun onEpisodeLauncherResult(
    refreshCounter: MutableIntState,
    result: ActivityResult,
) {
    setRefreshCounter(refreshCounter, episodeRefreshCount(refreshCounter) + 1)
}

// Tries the external player first and falls back to the built-in player with a toast.
private fun openSeriesEpisode(
    context: Context,
    playbackQueue: MutableState<SeriesEpisodePlaybackQueue?>,
    episodePlayerLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    language: DomAppLanguage,
    queue: SeriesEpisodePlaybackQueue,
) {
    // Showing the built-in player only means setting the queue state; the screen composes the
    // player once it sees a non-null queue.
    fun openBuiltInPlayer() {
        setPlaybackQueueState(playbackQueue, queue)
    }

    // Long toast in the current language telling why playback fell back to the built-in player.
    fun showFallbackMessage(key: DomTextKey) {
        Toast.makeText(context, domText(language, key), Toast.LENGTH_LONG).show()
    }

    // A queue without a current episode opens nothing and shows no message.
    val currentEpisode = queue.currentEpisode ?: return
    // The factory decides from the stream URL: use the built-in player, launch a ready intent, or
    // report an invalid stream or a missing player, the last two with a toast followed by the
    // built-in player.
    when (val plan = DomExternalPlayerIntentFactory.prepare(context, DomPlaybackKind.SERIES, currentEpisode.videoUrl)) {
        DomExternalPlaybackPlan.UseInternal -> openBuiltInPlayer()
        is DomExternalPlaybackPlan.Ready -> {
            // A launch that throws falls back to the built-in player with a toast; after a
            // successful launch the queue stays null, and the launcher's result callback bumps the
            // refresh counter when the player returns.
            val launchResult = runCatching { episodePlayerLauncher.launch(plan.intent) }
            if (!launchResult.isSuccess) {
                showFallbackMessage(DomTextKey.EXTERNAL_PLAYER_LAUNCH_FAILED_FALLBACK)
                openBuiltInPlayer()
            }
        }
        is DomExternalPlaybackPlan.InvalidStream -> {
            showFallbackMessage(DomTextKey.EXTERNAL_PLAYER_INVALID_STREAM_FALLBACK)
            openBuiltInPlayer()
        }
        is DomExternalPlaybackPlan.PlayerUnavailable -> {
            showFallbackMessage(DomTextKey.EXTERNAL_PLAYER_UNAVAILABLE_FALLBACK)
            openBuiltInPlayer()
        }
    }
}

private fun setRefreshCounter(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setPlaybackQueueState(
    state: MutableState<SeriesEpisodePlaybackQueue?>,
    value: SeriesEpisodePlaybackQueue?,
) {
    state.value = value
}

private fun isOverlayDismissed(state: MutableState<Boolean>): Boolean = state.value

private fun setOverlayDismissed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isTrailerPlaying(state: MutableState<Boolean>): Boolean = state.value

private fun setTrailerPlaying(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Calls onClose at most once per flag: the first call sets the flag and closes, and later calls
 * while it stays true do nothing. Nothing here resets it.
 */
internal fun closeSeriesDetailOnce(
    onClose: () -> Unit,
    closeRequested: MutableState<Boolean>,
) {
    if (!isCloseRequested(closeRequested)) {
        setCloseRequested(closeRequested, true)
        onClose()
    }
}

/**
 * Marks the seasons content visible, then the seasons page closed.
 */
internal fun returnFromSeasonsPage(
    seasonsVisible: MutableState<Boolean>,
    seasonsPageOpen: MutableState<Boolean>,
) {
    setSeasonsVisible(seasonsVisible, true)
    setSeasonsPageOpen(seasonsPageOpen, false)
}

/**
 * Plain-state form of the back press in the same order as the screen's handler but without the
 * overlay step: close the player and bump the counter, else leave the seasons page, else close
 * once through closeSeriesDetailOnce.
 */
internal fun handleBackPress(
    playbackQueue: MutableState<SeriesEpisodePlaybackQueue?>,
    refreshCounter: MutableIntState,
    seasonsPageOpen: MutableState<Boolean>,
    seasonsVisible: MutableState<Boolean>,
    closeRequested: MutableState<Boolean>,
    onClose: () -> Unit,
) {
    when {
        playbackQueueOf(playbackQueue) != null -> {
            setPlaybackQueueState(playbackQueue, null)
            setRefreshCounter(refreshCounter, episodeRefreshCount(refreshCounter) + 1)
        }
        isSeasonsPageOpen(seasonsPageOpen) ->
            returnFromSeasonsPage(
                seasonsVisible = seasonsVisible,
                seasonsPageOpen = seasonsPageOpen,
            )
        else -> closeSeriesDetailOnce(onClose, closeRequested)
    }
}

private fun castMembersOf(state: MutableState<List<CastMember>>): List<CastMember> = state.value

/**
 * Clears the queue and bumps the counter, for example 2 to 3, the same pair of writes the player
 * close performs.
 */
private fun clearQueueAndNextEpisode(
    playbackQueueState: androidx.compose.runtime.MutableState<SeriesEpisodePlaybackQueue?>,
    episodeIndexState: androidx.compose.runtime.MutableIntState
) {
    playbackQueueState.value = null
    episodeIndexState.intValue += 1
}

/**
 * Replaces the queue with a copy one episode back; the index is not clamped, so this must only run
 * when a previous episode exists.
 */
private fun previousEpisodeInQueue(
    queue: SeriesEpisodePlaybackQueue,
    playbackQueueState: androidx.compose.runtime.MutableState<SeriesEpisodePlaybackQueue?>
) {
    playbackQueueState.value = queue.copy(currentIndex = queue.currentIndex - 1)
}

/**
 * Replaces the queue with a copy one episode ahead; the index is not clamped, so this must only
 * run when a next episode exists.
 */
private fun nextEpisodeInQueue(
    queue: SeriesEpisodePlaybackQueue,
    playbackQueueState: androidx.compose.runtime.MutableState<SeriesEpisodePlaybackQueue?>
) {
    playbackQueueState.value = queue.copy(currentIndex = queue.currentIndex + 1)
}

/**
 * Lays the page out at fixed design coordinates, every size going through the scale: back button
 * at (40, 36), the poster and hero row at (100, 90) sized 1420x585, and the cast section at (100,
 * 680) sized 1420x190, ending at 870 inside the 900-unit height. The row adds up exactly: poster
 * 360, gap 36 and panel 1024 give 1420. Focus flags and requesters pass through unchanged so the
 * back button, hero buttons and cast row can link to each other.
 */
@Composable
private fun SeriesDetailFixedLayout(
    country: String,
    series: XtreamSeries,
    posterImage: String,
    title: String,
    year: String,
    seasonCount: Int,
    episodeCount: Int,
    rating: String,
    genre: String,
    plot: String,
    creator: String,
    firstAirDate: String,
    isFavorite: Boolean,
    trailerUrl: String,
    cast: List<CastMember>,
    isLoading: Boolean,
    goldAccent: Color,
    goldBright: Color,
    focusGreen: Color,
    glassBorder: Color,
    textGray: Color,
    backFocusRequester: FocusRequester,
    watchFocusRequester: FocusRequester,
    trailerFocusRequester: FocusRequester,
    favoriteFocusRequester: FocusRequester,
    firstActorFocusRequester: FocusRequester,
    actorFocusRestoreName: String,
    actorFocusRestoreRequest: Int,
    isActorFocusRestorePending: Boolean,
    isWatchFocusRestorePending: Boolean,
    onActorFocusRestoreFinished: (Boolean) -> Unit,
    onActorClick: (CastMember) -> Unit,
    onWatchClick: () -> Unit,
    onTrailerClick: () -> Unit,
    onToggleFavorite: () -> Unit,
    onBackClick: () -> Unit
) {
    val uiScale = LocalSeriesDetailUiScale.current
    // Converts a design size into a Dp scaled by the current UI scale.
    val scaledDp = remember(uiScale) { { value: Float -> (value * uiScale).dp } }

    Box(modifier = Modifier.fillMaxSize()) {
        // zIndex 10 draws the back button above the row and cast section that share this Box.
        SeriesDetailBackButton(
            modifier = Modifier
                .focusRequester(backFocusRequester)
                .focusProperties {
                    // The back button refuses focus during either restore, so no retry lands on
                    // it; pressing down from it goes to the Watch button.
                    canFocus = !isActorFocusRestorePending && !isWatchFocusRestorePending
                    down = watchFocusRequester
                }
                .padding(start = scaledDp(40f), top = scaledDp(36f))
                .zIndex(10f),
            goldAccent = goldAccent,
            goldBright = goldBright,
            focusGreen = focusGreen,
            glassBorder = glassBorder,
            buttonSize = scaledDp(56f),
            onClick = onBackClick
        )

        Row(
            modifier = Modifier
                .padding(start = scaledDp(100f), top = scaledDp(90f))
                .width(scaledDp(1420f))
                .height(scaledDp(585f)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            SeriesPoster(
                series = series,
                imageUrl = posterImage,
                width = scaledDp(360f),
                height = scaledDp(540f),
                gold = goldAccent,
                goldLight = goldBright
            )

            Spacer(Modifier.width(scaledDp(36f)))

            SeriesHeroContentPanel(
                country = country,
                seriesId = series.series_id,
                title = title,
                year = year,
                seasonCount = seasonCount,
                episodeCount = episodeCount,
                rating = rating,
                genre = genre,
                plot = plot,
                creator = creator,
                firstAirDate = firstAirDate,
                isFavorite = isFavorite,
                trailerUrl = trailerUrl,
                modifier = Modifier
                    .width(scaledDp(1024f))
                    .height(scaledDp(575f)),
                goldAccent = goldAccent,
                goldBright = goldBright,
                focusGreen = focusGreen,
                textGray = textGray,
                glassBorder = glassBorder,
                hasCast = cast.isNotEmpty(),
                backFocusRequester = backFocusRequester,
                watchFocusRequester = watchFocusRequester,
                trailerFocusRequester = trailerFocusRequester,
                favoriteFocusRequester = favoriteFocusRequester,
                firstActorFocusRequester = firstActorFocusRequester,
                isActorFocusRestorePending = isActorFocusRestorePending,
                isWatchFocusRestorePending = isWatchFocusRestorePending,
                onWatchClick = onWatchClick,
                onTrailerClick = onTrailerClick,
                onToggleFavorite = onToggleFavorite
            )
        }

        SeriesDistributionSection(
            cast = cast,
            goldAccentColor = goldAccent,
            focusGreenColor = focusGreen,
            isLoading = isLoading,
            firstActorFocusRequester = firstActorFocusRequester,
            watchFocusRequester = watchFocusRequester,
            backFocusRequester = backFocusRequester,
            actorFocusRestoreName = actorFocusRestoreName,
            actorFocusRestoreRequest = actorFocusRestoreRequest,
            isActorFocusRestorePending = isActorFocusRestorePending,
            isWatchFocusRestorePending = isWatchFocusRestorePending,
            onActorFocusRestoreFinished = onActorFocusRestoreFinished,
            onActorClick = onActorClick,
            modifier = Modifier
                .padding(start = scaledDp(100f), top = scaledDp(680f))
                .width(scaledDp(1420f))
                .height(scaledDp(190f))
        )
    }
}

/**
 * Scale matching the composition local's default of 1f.
 */
private fun defaultSeriesDetailUiScale(): Float = 1f

/**
 * Multiplies a design value by the scale into dp, for example scale 1.2 and value 20 give 24 dp.
 */
internal fun scaleDp(scale: Float, value: Float) = (value * scale).dp

// Focusable only while neither flag is set; focus may only leave downwards.
private fun seriesDetailFocusProperties(
    disabled: Boolean,
    covered: Boolean,
    contentFocusRequester: FocusRequester,
): FocusProperties.() -> Unit = {
    this.canFocus = !disabled && !covered
    left = FocusRequester.Cancel
    right = FocusRequester.Cancel
    up = FocusRequester.Cancel
    down = contentFocusRequester
}

/**
 * Draws the poster card: a fixed-size box with a gold-tinted shadow, a gradient border, a dark
 * fill and a rounded clip for its children, then the image and a light-to-dark overlay on top. The
 * shadow sets clip to false and comes before clip in the chain, so the glow is drawn outside the
 * rounded shape.
 */
@Composable
private fun SeriesPoster(
    series: XtreamSeries,
    imageUrl: String,
    width: Dp,
    height: Dp,
    gold: Color,
    goldLight: Color,
) {
    val uiScale = LocalSeriesDetailUiScale.current
    val s = remember(uiScale) { { value: Float -> scaleDp(uiScale, value) } }
    val cornerRadius = s(20f)
    val borderShape = RoundedCornerShape(cornerRadius)

    Box(
        modifier = Modifier
            .width(width)
            .height(height)
            .shadow(
                elevation = s(24f),
                shape = borderShape,
                clip = false,
                spotColor = gold.copy(alpha = 0.25f),
            )
            .border(
                width = s(1.5f),
                brush = Brush.verticalGradient(
                    listOf(goldLight.copy(alpha = 0.85f), Color.White.copy(alpha = 0.1f)),
                ),
                shape = borderShape,
            )
            .background(Color(0xFF08080A), borderShape)
            .clip(borderShape),
        contentAlignment = Alignment.TopStart,
    ) {
        val context = LocalContext.current
        // ContentScale.Fit keeps the whole poster visible, so an image whose ratio differs from
        // 360x540 leaves bands of the dark fill; crossfade is off.
        AsyncImage(
            model = ImageRequest.Builder(context)
                .data(imageUrl)
                .crossfade(false)
                .build(),
            contentDescription = series.name,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit,
        )
        // Overlay over the image: a slight white at the top, clear in the middle and 40 percent
        // black at the bottom.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Color.White.copy(alpha = 0.05f),
                            Color.Transparent,
                            Color.Black.copy(alpha = 0.4f),
                        ),
                    ),
                ),
        )
    }
}

/**
 * Builds the glass hero panel: a title with a gold underline as wide as the laid-out title, a row
 * of fixed-width badges, the genre, a three-line plot, a creator, first-air-date and country
 * strip, and the action buttons pinned to the bottom by a weighted spacer. The buttons form a
 * focus graph: up from each goes to the back button, down goes to the first actor only when
 * hasCast, and left and right skip the trailer button when there is no trailer.
 */
@Composable
private fun SeriesHeroContentPanel(
    country: String,
    seriesId: Int,
    title: String,
    year: String,
    seasonCount: Int,
    episodeCount: Int,
    rating: String,
    genre: String,
    plot: String,
    creator: String,
    firstAirDate: String,
    isFavorite: Boolean,
    trailerUrl: String?,
    modifier: Modifier = Modifier,
    goldAccent: Color,
    goldBright: Color,
    focusGreen: Color,
    textGray: Color,
    glassBorder: Color,
    hasCast: Boolean,
    backFocusRequester: FocusRequester,
    watchFocusRequester: FocusRequester,
    trailerFocusRequester: FocusRequester,
    favoriteFocusRequester: FocusRequester,
    firstActorFocusRequester: FocusRequester,
    isActorFocusRestorePending: Boolean,
    isWatchFocusRestorePending: Boolean,
    onWatchClick: () -> Unit,
    onTrailerClick: () -> Unit,
    onToggleFavorite: () -> Unit
) {
    val uiScale = LocalSeriesDetailUiScale.current
    val scaledDp = remember(uiScale) { { value: Float -> (value * uiScale).dp } }
    val scaledSp = remember(uiScale) { { value: Float -> (value * uiScale).sp } }
    val heroShape = RoundedCornerShape(scaledDp(24f))
    val language = LocalDomLanguageController.current.language
    // The title loses a trailing copy of the year before cleaning; the year is shown on its own in
    // the first badge.
    val heroDisplayTitle = cleanSeriesTitleForDisplay(seriesRemoveDuplicatedTrailingYear(title, year))
    // Size follows the cleaned title's length, for example 25 characters give 46 and 70 characters
    // give 30, before scaling.
    val heroTitleFontSizeSp = resolveSeriesHeroTitleFontSize(heroDisplayTitle)
    val density = LocalDensity.current
    // Width starts at 0, so the underline has no width until the first text layout, and it resets
    // when the title or font size changes.
    var heroTitleWidthPx by remember(heroDisplayTitle, heroTitleFontSizeSp) { mutableStateOf(0f) }
    val heroTitleWidth = with(density) { heroTitleWidthPx.toDp() }

    Column(
        modifier = modifier
            .shadow(
                elevation = scaledDp(18f),
                shape = heroShape,
                clip = false,
                spotColor = Color.Black
            )
            .border(
                width = scaledDp(1f),
                brush = Brush.verticalGradient(
                    listOf(
                        Color.White.copy(alpha = 0.25f),
                        Color.White.copy(alpha = 0.05f)
                    )
                ),
                shape = heroShape
            )
            .background(
                Brush.horizontalGradient(
                    listOf(
                        Color(0xC0121218),
                        Color(0xA60C0C10)
                    )
                ),
                heroShape
            )
            .padding(
                start = scaledDp(44f),
                top = scaledDp(32f),
                end = scaledDp(44f),
                bottom = scaledDp(28f)
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(scaledDp(100f)),
            contentAlignment = Alignment.CenterStart
        ) {
            // onTextLayout stores the layout width in pixels; the underline converts it back to dp
            // with the current density.
            Text(
                text = heroDisplayTitle.uppercase(),
                color = Color.White,
                fontSize = scaledSp(heroTitleFontSizeSp),
                fontWeight = FontWeight.Black,
                lineHeight = scaledSp(heroTitleFontSizeSp + 4f),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                onTextLayout = { result -> heroTitleWidthPx = result.size.width.toFloat() }
            )
        }

        // Underline sized to the measured title width.
        Box(
            modifier = Modifier
                .width(heroTitleWidth)
                .height(scaledDp(2.5f))
                .shadow(
                    scaledDp(6f),
                    RoundedCornerShape(scaledDp(50f)),
                    clip = false,
                    spotColor = goldBright.copy(alpha = 0.55f)
                )
                .background(
                    Brush.horizontalGradient(
                        colors = listOf(
                            goldAccent.copy(alpha = 0.55f),
                            goldBright.copy(alpha = 0.95f),
                            goldAccent.copy(alpha = 0.55f)
                        )
                    ),
                    RoundedCornerShape(scaledDp(50f))
                )
        )

        Spacer(Modifier.height(scaledDp(18f)))

        // Badge widths 105+125+145+100+120+245 = 840, plus five 14-unit gaps = 910 design units,
        // which fits the panel's 936-unit inner width (1024 minus 44 padding on each side).
        Row(
            modifier = Modifier.height(scaledDp(44f)),
            horizontalArrangement = Arrangement.spacedBy(scaledDp(14f)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            SeriesPremiumBadge(Icons.Outlined.CalendarToday, year, fixedWidth = scaledDp(105f))
            // A count of zero or less gives an empty label, so that badge shows only its icon.
            SeriesPremiumBadge(Icons.Outlined.Movie, seriesSeasonCountLabel(seasonCount), fixedWidth = scaledDp(125f))
            SeriesPremiumBadge(Icons.Outlined.Description, seriesEpisodeCountLabel(episodeCount), fixedWidth = scaledDp(145f))
            SeriesPremiumBadge(Icons.Outlined.Star, rating, goldBright, scaledDp(100f))
            // The favorite badge shows the label and then yes or no, both in the current language.
            SeriesPremiumBadge(
                Icons.Outlined.Favorite,
                "${domUiLabel(language, DomTextKey.FAVORITE_LABEL, "FAV")}: ${domText(language, if (isFavorite) DomTextKey.YES_ACTION else DomTextKey.NO_ACTION)}",
                Color(0xFFFF4B4B),
                scaledDp(120f)
            )
            // Shows the series id after the list-info label.
            SeriesPremiumBadge(
                Icons.Outlined.Movie,
                "${domText(language, DomTextKey.LIST_INFO)} : $seriesId",
                goldBright,
                scaledDp(245f)
            )
        }

        Spacer(Modifier.height(scaledDp(16f)))

        Text(
            text = normalizeSeriesDisplayText(genre),
            color = goldBright,
            fontSize = scaledSp(18f),
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            letterSpacing = scaledSp(1f)
        )

        Spacer(Modifier.height(scaledDp(14f)))

        // Three lines of 32-unit line height take 96 units, inside the fixed 104-unit box, so the
        // rows below keep their place whatever the plot length.
        Text(
            text = normalizeSeriesDisplayText(plot),
            modifier = Modifier
                .fillMaxWidth()
                .height(scaledDp(104f)),
            color = textGray,
            fontSize = scaledSp(22f),
            lineHeight = scaledSp(32f),
            overflow = TextOverflow.Ellipsis,
            maxLines = 3
        )

        Spacer(Modifier.height(scaledDp(24f)))

        // Three equal-width metadata cells split by thin dividers; each cell shows an em dash for
        // an empty value.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(scaledDp(68f))
                .border(
                    width = scaledDp(1.2f),
                    color = Color(0xFF526176).copy(alpha = 0.72f),
                    shape = RoundedCornerShape(scaledDp(12f))
                )
                .background(
                    Brush.horizontalGradient(
                        listOf(
                            Color(0xE6121927),
                            Color(0xE20C1320)
                        )
                    ),
                    RoundedCornerShape(scaledDp(12f))
                )
                .padding(horizontal = scaledDp(14f)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            SeriesPremiumMetadataMenuItem(Modifier.weight(1f), domCatalogueLabel(DomCatalogueTextKey.CREATOR, "CRÉATEUR"), creator, Icons.Outlined.Videocam, goldAccent)
            SeriesMetadataVerticalDivider()
            SeriesPremiumMetadataMenuItem(Modifier.weight(1f), domCatalogueLabel(DomCatalogueTextKey.FIRST_AIR_DATE, "PREMIÈRE DIFFUSION"), firstAirDate, Icons.Outlined.CalendarToday, goldAccent)
            SeriesMetadataVerticalDivider()
            SeriesPremiumMetadataMenuItem(Modifier.weight(1f), domText(language, DomTextKey.COUNTRY_LABEL), country, Icons.Outlined.Flag, goldAccent)
        }

        Spacer(Modifier.height(scaledDp(18f)))

        // The weighted spacer takes all remaining height, pinning the action row to the bottom of
        // the 575-unit panel.
        Spacer(Modifier.weight(1f))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(scaledDp(20f)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            val hasTrailer = !trailerUrl.isNullOrBlank()
            // Moving down reaches the cast row only when there is one.
            val downFocusRequester = if (hasCast) firstActorFocusRequester else FocusRequester.Cancel

            // Unlike trailer, favorite and back, the Watch button stays focusable during a Watch
            // restore, so the retry loop can give it focus; it refuses focus only while an actor
            // restore is pending. Right goes to the trailer button, or to favorite when there is
            // no trailer.
            SeriesPremiumActionButton(
                Modifier
                    .focusRequester(watchFocusRequester)
                    .focusProperties {
                        canFocus = !isActorFocusRestorePending
                        up = backFocusRequester
                        right = if (hasTrailer) trailerFocusRequester else favoriteFocusRequester
                        down = downFocusRequester
                    },
                Icons.Filled.PlayArrow,
                text = domText(language, DomTextKey.WATCH_NOW),
                primary = true,
                goldAccent = goldAccent,
                goldBright = goldBright,
                focusGreen = focusGreen,
                glassBorder = glassBorder,
                onClick = onWatchClick
            )

            if (hasTrailer) {
                SeriesPremiumActionButton(
                    Modifier
                        .focusRequester(trailerFocusRequester)
                        .focusProperties {
                            canFocus = !isActorFocusRestorePending && !isWatchFocusRestorePending
                            left = watchFocusRequester
                            right = favoriteFocusRequester
                            up = backFocusRequester
                            down = downFocusRequester
                        },
                    Icons.Outlined.PlayCircleOutline,
                    text = domCatalogueLabel(DomCatalogueTextKey.TRAILER, "BANDE-ANNONCE"),
                    primary = false,
                    goldAccent = goldAccent,
                    goldBright = goldBright,
                    focusGreen = focusGreen,
                    glassBorder = glassBorder,
                    onClick = onTrailerClick
                )
            }

            // Arguments here are positional: icon, tint (red when already a favorite, else black),
            // label, not primary, then the colours and the toggle callback.
            SeriesPremiumActionButton(
                Modifier
                    .focusRequester(favoriteFocusRequester)
                    .focusProperties {
                        canFocus = !isActorFocusRestorePending && !isWatchFocusRestorePending
                        left = if (hasTrailer) trailerFocusRequester else watchFocusRequester
                        up = backFocusRequester
                        down = downFocusRequester
                    },
                if (isFavorite) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
                if (isFavorite) Color(0xFFFF334D) else Color.Black,
                if (isFavorite) domUiLabel(DomTextKey.REMOVE_FROM_FAVORITES, "RETIRER FAVORI") else domText(language, DomTextKey.FAVORITE_LABEL),
                false,
                goldAccent,
                goldBright,
                focusGreen,
                glassBorder,
                onToggleFavorite
            )
        }
    }
}

/**
 * Scales a design font size into sp, for example 22 at scale 0.5 gives 11 sp.
 */
private fun heroContentTextSize(rawSp: Float, uiScale: Float): TextUnit {
    return (rawSp * uiScale).sp
}

private fun heroMeasuredWidth(state: MutableState<Float>): Float {
    return state.value
}

private fun setHeroMeasuredWidth(state: MutableState<Float>, value: Float) {
    state.value = value
}

// Stores the width of the widest laid-out line, or 0 when there are no lines.
private fun onHeroTextLayout(
    state: MutableState<Float>,
    result: TextLayoutResult
) {
    // Worked example: lines measuring 300 and 420 px store 420; a layout with no lines stores 0.
    val newWidth = (0 until result.lineCount).maxOfOrNull { line ->
        result.getLineRight(line) - result.getLineLeft(line)
    } ?: 0f
    // Writing only on a change avoids a state write, and so a recomposition, when the same width
    // comes back.
    if (heroMeasuredWidth(state) != newWidth) {
        setHeroMeasuredWidth(state, newWidth)
    }
}

/**
 * Fills focus properties for a control whose left and up both lead to mainControlsRequester, whose
 * right goes to the trailer requester when rightToTrailer is true and to secondAction otherwise,
 * and whose down goes to fourthAction; focusBlocked makes it unfocusable.
 */
private fun heroFocusPropertiesFirst(
    focusBlocked: Boolean,
    mainControlsRequester: FocusRequester,
    focusProperties: FocusProperties,
    rightToTrailer: Boolean,
    playTrailerRequester: FocusRequester,
    secondAction: FocusRequester,
    fourthAction: FocusRequester
) {
    focusProperties.canFocus = !focusBlocked
    focusProperties.left = mainControlsRequester
    focusProperties.right = if (!rightToTrailer) secondAction else playTrailerRequester
    focusProperties.up = mainControlsRequester
    focusProperties.down = fourthAction
}

/**
 * Same pattern for a control that is unfocusable when either flag is set, with fixed links on all
 * four sides.
 */
private fun heroFocusPropertiesSecond(
    focusBlocked: Boolean,
    hidden: Boolean,
    playTrailerRequester: FocusRequester,
    activeTabRequester: FocusRequester,
    episodesTabRequester: FocusRequester,
    headerActionsRequester: FocusRequester,
    focusProperties: FocusProperties
) {
    focusProperties.canFocus = !focusBlocked && !hidden
    focusProperties.left = playTrailerRequester
    focusProperties.right = activeTabRequester
    focusProperties.up = episodesTabRequester
    focusProperties.down = headerActionsRequester
}

/**
 * Right is always cancelled; left goes to the active tab when leftToActiveTab is true, otherwise
 * to the header actions.
 */
private fun heroFocusPropertiesThird(
    focusBlocked: Boolean,
    leftToActiveTab: Boolean,
    hidden: Boolean,
    activeTabRequester: FocusRequester,
    focusProperties: FocusProperties,
    headerActionsRequester: FocusRequester,
    episodesTabRequester: FocusRequester,
    downRequester: FocusRequester
) {
    focusProperties.canFocus = !focusBlocked && !hidden
    focusProperties.left = if (!leftToActiveTab) headerActionsRequester else activeTabRequester
    focusProperties.right = FocusRequester.Cancel
    focusProperties.up = episodesTabRequester
    focusProperties.down = downRequester
}

/**
 * One cell of the metadata strip: icon, then upper-cased label and dimmed value stacked in a
 * weighted column, each on a single unwrapped line so long values end in an ellipsis instead of
 * growing the strip.
 */
@Composable
private fun SeriesPremiumMetadataMenuItem(
    modifier: Modifier = Modifier,
    label: String,
    value: String,
    icon: ImageVector,
    accentColor: Color
) {
    val uiScale = LocalSeriesDetailUiScale.current
    val scaledDp = remember(uiScale) { { rawDp: Float -> (rawDp * uiScale).dp } }
    val scaledSp = remember(uiScale) { { rawSp: Float -> scaleTextUnit(uiScale, rawSp) } }

    Row(
        modifier = modifier.padding(horizontal = scaledDp(12f)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(scaledDp(24f)),
            tint = accentColor
        )
        Spacer(Modifier.width(scaledDp(12f)))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = normalizeSeriesDisplayText(label).uppercase(),
                color = Color.White,
                fontSize = scaledSp(14f),
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = scaledSp(0.45f),
                lineHeight = scaledSp(14f),
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1
            )
            Spacer(Modifier.height(scaledDp(4f)))
            Text(
                text = normalizeSeriesDisplayText(value).ifBlank { "\u2014" },
                color = Color.White.copy(alpha = 0.58f),
                fontSize = scaledSp(14f),
                fontWeight = FontWeight.Medium,
                lineHeight = scaledSp(14f),
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1
            )
        }
    }
}

/**
 * Scales a design text size into sp, for example 14 at scale 0.75 gives 10.5 sp.
 */
internal fun scaleTextUnit(uiScale: Float, rawSp: Float): TextUnit {
    return (rawSp * uiScale).sp
}

/**
 * Thin 1x42-unit divider in faint white between metadata cells.
 */
@Composable
private fun SeriesMetadataVerticalDivider() {
    val uiScale = LocalSeriesDetailUiScale.current
    val scaledDp = remember(uiScale) { { rawDp: Float -> (rawDp * uiScale).dp } }
    Box(
        modifier = Modifier
            .width(scaledDp(1f))
            .height(scaledDp(42f))
            .background(Color.White.copy(alpha = 0.16f))
    )
}

/**
 * Gold action button whose look follows focus: a thicker green border and a green-tinted shadow
 * when focused, otherwise a thin border in the gradient's start colour. Width is held between 150
 * and 300 design units, and the label is upper-cased on one line. Clicks come from clickable with
 * no indication, and onFocusChanged sits before the focus targets in the chain so it tracks their
 * focus.
 */
@Composable
private fun SeriesPremiumActionButton(
    modifier: Modifier = Modifier,
    icon: ImageVector,
    iconTint: Color = Color.Black,
    text: String,
    primary: Boolean,
    goldAccent: Color,
    goldBright: Color,
    focusGreen: Color,
    glassBorder: Color,
    onClick: () -> Unit
) {
    val scale = LocalSeriesDetailUiScale.current

    // Sizes and font sizes follow the local UI scale.
    val dp = remember(scale) {
        { value: Float -> (value * scale).dp }
    }

    val sp = remember(scale) {
        { value: Float -> (value * scale).sp }
    }

    // Focus state is local to the button and drives only its look.
    var focused by remember { mutableStateOf(false) }
    val interactionSource = remember { MutableInteractionSource() }

    val shape = RoundedCornerShape(dp(14f))

    val primaryStart = Color(0xFFC08F2F)
    val primaryEnd = Color(0xFF96681D)

    val secondaryStart = Color(0xFFB88429)
    val secondaryEnd = Color(0xFF855A18)

    // The shadow sets clip to false and precedes clip, so the glow draws outside the rounded shape
    // while the content is clipped.
    Box(
        modifier = modifier
            .widthIn(min = dp(150f), max = dp(300f))
            .height(dp(62f))
            .onFocusChanged { focused = it.isFocused }
            .shadow(
                elevation = dp(if (focused) 6f else 4f),
                shape = shape,
                clip = false,
                spotColor = if (focused) {
                    focusGreen.copy(alpha = 0.28f)
                } else {
                    Color.Black
                }
            )
            .border(
                width = dp(if (focused) 3.5f else 1.2f),
                color = if (focused) {
                    focusGreen
                } else {
                    if (primary) primaryStart else secondaryStart
                },
                shape = shape
            )
            .background(
                brush = Brush.horizontalGradient(
                    colors = if (primary) {
                        listOf(primaryStart, primaryEnd)
                    } else {
                        listOf(secondaryStart, secondaryEnd)
                    }
                ),
                shape = shape
            )
            .clip(shape)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
            .focusable(),
        contentAlignment = Alignment.Center
    ) {
        Row(
            modifier = Modifier.padding(horizontal = dp(22f)),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = icon,
                contentDescription = text,
                modifier = Modifier.size(dp(26f)),
                tint = iconTint
            )

            Spacer(modifier = Modifier.width(dp(12f)))

            Text(
                text = text.uppercase(),
                color = Color.Black,
                fontSize = sp(17f),
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = sp(0.6f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

// Callbacks and helpers used by the series distribution section.

// Default callback that ignores cast view toggles.
private val ignoreCastViewToggle: (Boolean) -> Unit = { }

// Default callback that ignores cast selection.
private val ignoreCastSelection: (CastMember) -> Unit = { }

// Scales a font size by the given factor.
private fun scaledFontSize(scale: Float): (Float) -> TextUnit = { size -> (size * scale).sp }

private fun selectedCastValue(selectedCastState: MutableState<CastMember?>): CastMember? =
    selectedCastState.value

// Identity of a cast member as "realName::characterName".
private val castSignature: (CastMember) -> CharSequence = { actor ->
    "${actor.realName}::${actor.characterName}"
}

/**
 * One cast card, 140 units wide: a round portrait inside a 94-unit halo, a one-line name and a
 * fixed-height role line, so every card in the row has one height. Focus changes are reported
 * upward through onFocusChangedActor, which the cast section uses to check that a restore reached
 * the right actor. A blank image URL or a failed load shows upper-case initials instead.
 */
@Composable
internal fun SeriesActorItem(
    actor: CastMember,
    goldAccentColor: Color,
    focusGreenColor: Color,
    modifier: Modifier = Modifier,
    onClick: (CastMember) -> Unit = {},
    onFocusChangedActor: (CastMember, Boolean) -> Unit = { _, _ -> }
) {
    val uiScale = LocalSeriesDetailUiScale.current
    val m: (Float) -> Dp = remember(uiScale) { { v -> (v * uiScale).dp } }
    val sp: (Float) -> TextUnit = remember(uiScale) { { v -> (v * uiScale).sp } }
    // Each new epoch from the Wikimedia helper rebuilds the display URL, which resets the error
    // flag below and retries the load.
    val hostedPortraitEpoch by WikimediaCastApi.hostedPortraitRefreshEpoch.collectAsState()
    val imageUrl = remember(actor.imageUrl, hostedPortraitEpoch) {
        WikimediaCastApi.hostedPortraitDisplayUrl(actor.imageUrl, hostedPortraitEpoch)
    }

    var isFocused by remember { mutableStateOf(false) }
    val interactionSource = remember { MutableInteractionSource() }

    // Taille UNIFORME pour toute la rangée — chaque card a la même largeur
    val cardWidth = m(140f)
    val portraitSize = m(86f)

    Column(
        modifier = modifier
            .width(cardWidth)
            .onFocusChanged {
                isFocused = it.isFocused
                onFocusChangedActor(actor, it.isFocused)
            }
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = { onClick(actor) }
            )
            .focusable(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {

        // Portrait
        Box(
            modifier = Modifier
                .size(portraitSize + m(8f))
                .shadow(
                    elevation = m(if (isFocused) 4f else 2f),
                    shape = CircleShape,
                    spotColor = if (isFocused) focusGreenColor.copy(alpha = 0.22f) else Color.Black,
                    clip = false
                )
                .background(
                    if (isFocused) focusGreenColor.copy(alpha = 0.06f) else Color.Transparent,
                    CircleShape
                ),
            contentAlignment = Alignment.Center
        ) {
            // Keyed on the URL, so a new URL clears an earlier failure and tries again.
            var imgError by remember(imageUrl) { mutableStateOf(false) }
            if (imageUrl.isNotBlank() && !imgError) {
                val context = LocalContext.current
                val imgRequest = ImageRequest.Builder(context)
                    .data(imageUrl)
                    .crossfade(false)
                    .apply {
                        // Images from Wikimedia or Wikipedia hosts get a custom User-Agent header;
                        // other hosts use the default one.
                        if (isSeriesWikimediaImageUrl(imageUrl)) {
                            setHeader(
                                "User-Agent",
                                "DFPlayerPro/1.0.0 (contact: support@app.example) Android"
                            )
                        }
                    }
                    .build()
                AsyncImage(
                    model = imgRequest,
                    contentDescription = buildSeriesActorPortraitContentDescription(actor),
                    contentScale = ContentScale.Crop,
                    onError = { imgError = true },
                    modifier = Modifier
                        .size(portraitSize)
                        .clip(CircleShape)
                        .border(
                            width = m(if (isFocused) 3f else 1.5f),
                            color = if (isFocused) focusGreenColor else goldAccentColor.copy(alpha = 0.8f),
                            shape = CircleShape
                        )
                        .background(Color(0xFF1A1A1A))
                )
            } else {
                // FALLBACK : initiales (pas d'image générique, jamais un bonhomme gris!)
                Box(
                    modifier = Modifier
                        .size(portraitSize)
                        .clip(CircleShape)
                        .border(
                            width = m(if (isFocused) 3f else 1.5f),
                            color = if (isFocused) focusGreenColor else goldAccentColor.copy(alpha = 0.8f),
                            shape = CircleShape
                        )
                        .background(
                            Brush.verticalGradient(
                                listOf(Color(0xFF2A2620), Color(0xFF141414))
                            )
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // Up to two initials from the actor's name, or "?" when none can be taken.
                    Text(
                        text = buildSeriesActorInitials(actor.realName),
                        fontSize = sp(20f),
                        fontWeight = FontWeight.Black,
                        color = if (isFocused) focusGreenColor else Color.White
                    )
                }
            }
        }

        Spacer(modifier = Modifier.height(m(8f)))

        // Nom — 1 ligne max
        Text(
            text = normalizeSeriesDisplayText(actor.realName),
            fontSize = sp(14f),
            fontWeight = FontWeight.Bold,
            color = if (isFocused) focusGreenColor else Color.White,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            lineHeight = sp(17f)
        )

        // Rôle — 1 ligne FIXE toujours
        Text(
            text = normalizeSeriesDisplayText(actor.characterName),
            fontSize = sp(12f),
            fontWeight = FontWeight.Normal,
            color = goldAccentColor.copy(alpha = 0.85f),
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            lineHeight = sp(15f),
            modifier = Modifier.height(m(18f))
        )
    }
}

private fun readSeriesActorFlag(state: MutableState<Boolean>) = state.value

private fun writeSeriesActorFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Scales a design text size by the factor, for example 14 at 1.5 gives 21 sp.
 */
private fun Float.scaleSeriesActorText(scale: Float): TextUnit = (this * scale).sp
private fun seriesActorNoopClick(actor: CastMember): Unit = Unit
private fun seriesActorNoopToggle(actor: CastMember, focused: Boolean): Unit = Unit
private fun onSeriesActorSelected(callback: (CastMember) -> Unit, actor: CastMember): Unit = callback(actor)
/**
 * Stores the new focus flag before notifying the callback, so the callback sees the card already
 * marked.
 */
private fun onSeriesActorFocusChanged(
    callback: (CastMember, Boolean) -> Unit,
    actor: CastMember,
    flag: MutableState<Boolean>,
    state: FocusState
) {
    writeSeriesActorFlag(flag, state.isFocused)
    callback(actor, state.isFocused)
}

private fun readSeriesPortraitErrorFlag(state: MutableState<Boolean>) = state.value

private fun writeSeriesPortraitErrorFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Any load error only sets the flag; the error state itself is not read.
 */
private fun onSeriesPortraitError(
    state: MutableState<Boolean>,
    callback: AsyncImagePainter.State.Error
): Unit {
    writeSeriesPortraitErrorFlag(state, true)
}

// Uses the first non-blank source, split into entries that may carry a character name.
private fun buildSeriesCast(vararg sources: String?): List<CastMember> {
    // Sources are normalized in order and the first non-blank one wins entirely; entries from
    // later sources are never merged in.
    val normalizedSource = sources
        .asSequence()
        .map { value -> normalizeSeriesCastValue(value) }
        .firstOrNull { value -> value.isNotBlank() }
        .orEmpty()
    if (normalizedSource.isBlank()) {
        return emptyList()
    }
    // Entries are trimmed, blanks dropped and duplicates removed ignoring case, keeping the first
    // spelling, so "John Doe" and "john doe" become one card.
    return normalizedSource
        .split(ACTOR_SERIES_CAST_SEPARATOR_REGEX)
        .map { part -> part.trim().trim(*charArrayOf()) }
        .filter(String::isNotBlank)
        .distinctBy { candidate -> candidate.lowercase() }
        .map { rawCastName ->
            val parenRegex = Regex("")
            val dashRegex = Regex("")
            // A match reads the name and the role from its two groups; a pattern without them
            // matches nothing here.
            val parenMatch = parenRegex.find(rawCastName)?.takeIf { it.groupValues.size > 2 }
            // The dash pattern is tried only when the parenthesis pattern gives no usable match,
            // so parentheses take priority.
            val dashMatch = if (parenMatch == null) dashRegex.find(rawCastName)?.takeIf { it.groupValues.size > 2 } else null
            // Without a match the whole entry is the name and the role is empty; a match whose
            // name group is blank also falls back to the whole entry.
            val realName = when {
                parenMatch != null -> parenMatch.groupValues[1].trim()
                dashMatch != null -> dashMatch.groupValues[1].trim()
                else -> rawCastName
            }
            val characterName = when {
                parenMatch != null -> parenMatch.groupValues[2].trim()
                dashMatch != null -> dashMatch.groupValues[2].trim()
                else -> ""
            }
            // The image URL starts empty; the screen's portrait stages fill it later.
            CastMember(realName.ifBlank { rawCastName }, characterName, "")
        }
}

private fun normalizeSeriesCastValue(value: String?): String {
    return normalizeSeriesDisplayText(value.orEmpty())
}

/**
 * Host test by suffix on wikimedia.org or wikipedia.org, ignoring case; a URL that fails to parse
 * or has no host matches neither.
 */
private fun isSeriesWikimediaImageUrl(imageUrl: String): Boolean {
    val host = runCatching { Uri.parse(imageUrl).host.orEmpty() }.getOrDefault("")
    return host.endsWith("wikimedia.org", ignoreCase = true) ||
        host.endsWith("wikipedia.org", ignoreCase = true)
}

/**
 * Takes the first character of the first two non-blank pieces of the normalized name and
 * upper-cases them; a name with no pieces gives "?".
 */
private fun buildSeriesActorInitials(actorName: String): String {
    return normalizeSeriesDisplayText(actorName)
        .split(Regex(""))
        .filter(String::isNotBlank)
        .take(2)
        .mapNotNull { word -> word.firstOrNull()?.toString() }
        .joinToString("")
        .uppercase()
        .ifBlank { "?" }
}

/**
 * Uses a generic actor label for a blank name and appends the character name only when there is
 * one.
 */
private fun buildSeriesActorPortraitContentDescription(actor: CastMember): String {
    val actorName = normalizeSeriesDisplayText(actor.realName).ifBlank { "Acteur" }
    val characterName = normalizeSeriesDisplayText(actor.characterName)
    return if (characterName.isBlank()) {
        actorName
    } else {
        actorName + "" + characterName
    }
}

/**
 * The requested actor name and every cast name go through this same key, with NFD decomposition
 * and lower-casing, so the cast section compares like with like.
 */
private fun normalizeSeriesActorFocusKey(rawValue: String): String {
    return Normalizer.normalize(normalizeSeriesDisplayText(rawValue), Normalizer.Form.NFD)
        .replace(Regex(""), "")
        .lowercase()
        .replace(Regex(""), " ")
        .trim()
}

/**
 * Returns the first usable image value; blank or "null" text is skipped. Absolute http(s) links
 * pass unchanged, "//host/x" gains an https scheme, and a value starting with "/" is taken as a
 * TMDB image path at original size, for example "/poster.jpg". Anything else is returned as
 * written, and null comes back when no value is usable.
 */
fun seriesResolveImageUrl(vararg values: String?): String? {
    for (value in values) {
        val raw = value?.trim()
            ?.takeIf { it.isNotBlank() && !it.equals("null", true) && !it.equals("", true) }
            ?: continue
        return when {
            raw.startsWith("http://", true) || raw.startsWith("https://", true) -> raw
            raw.startsWith("//") -> "https:$raw"
            raw.startsWith("/") -> "https://image.tmdb.org/t/p/original$raw"
            else -> raw
        }
    }
    return null
}

/**
 * First normalized value that is not blank, not "null" in any case and not exactly "0"; for
 * example a detail rating of "0" is skipped for the list value. Empty when none qualifies.
 */
private fun seriesFirstDisplayText(vararg values: String?): String {
    for (value in values) {
        val text = normalizeSeriesDisplayText(value.orEmpty())
        if (text.isNotBlank() && !text.equals("null", true) && !text.equals("", true) && text != "0") {
            return text
        }
    }
    return ""
}

/**
 * Stricter variant for synopses: the normalized text needs at least three characters, so a value
 * such as "ok" counts as missing.
 */
private fun seriesFirstMeaningfulText(vararg values: String?): String {
    for (value in values) {
        val text = normalizeSeriesDisplayText(value.orEmpty())
        if (
            text.length >= 3 &&
            !text.equals("null", true) &&
            !text.equals("", true) &&
            text != ""
        ) {
            return text
        }
    }
    return ""
}

/**
 * Trims, maps blank and "null" to empty, then repairs text decoded with the wrong charset: when
 * the mojibake check fires, the string goes back to Windows-1252 bytes and is read as UTF-8. The
 * decoded text is kept only if it is non-blank, differs and holds no U+FFFD replacement character;
 * otherwise the current text stays. Two rounds cover text that was mis-decoded twice, and a few
 * replacements and a final trim follow.
 */
fun normalizeSeriesDisplayText(value: String): String {
    val trimmed = value.trim()
    if (trimmed.isBlank() || trimmed.equals("null", ignoreCase = true)) return ""
    var current = trimmed
    // Re-decode text that was read as Windows-1252 instead of UTF-8, at most twice.
    repeat(2) {
        if (seriesLooksLikeMojibake(current)) {
            val decoded = runCatching {
                String(current.toByteArray(SERIES_WINDOWS_1252), Charsets.UTF_8)
            }.getOrNull().orEmpty()
            if (decoded.isNotBlank() && decoded != current && !decoded.contains('\uFFFD')) {
                current = decoded
            }
        }
    }
    return current
        .replace("", " ")
        .replace("", " ")
        .replace(Regex(""), " ")
        .trim()
}

/**
 * True when the text contains any of the marker sequences checked here; this alone decides whether
 * a re-decode is tried.
 */
private fun seriesLooksLikeMojibake(value: String): Boolean {
    return value.contains("") ||
        value.contains("") ||
        value.contains("") ||
        value.contains("") ||
        value.contains("")
}

/**
 * First match of the year pattern, or null when nothing matches.
 */
private fun seriesExtractYear(value: String): String? {
    return Regex("").find(value)?.value
}

/**
 * Accepts a comma as decimal mark, so "7,0" is read as 7.0. Missing, non-numeric, zero or negative
 * values give an empty string; whole numbers print without decimals, so 7.0 becomes "7"; other
 * values go through String.format with Locale.US.
 */
private fun seriesFormatRating(value: String): String {
    val numeric = value.replace(',', '.').toDoubleOrNull() ?: return ""
    if (numeric <= 0.0) return ""
    return if (numeric % 1.0 == 0.0) {
        numeric.toInt().toString()
    } else {
        String.format(Locale.US, "", numeric)
    }
}

/**
 * Empties placeholder values such as "none", "unknown", "undefined" or "-", and values that look
 * like language names rather than countries; anything else is returned normalized.
 */
private fun seriesFormatCountry(value: String): String {
    val normalized = normalizeSeriesDisplayText(value).trim()
    val lowered = normalized.lowercase()
    if (
        lowered.isBlank() ||
        lowered == "null" ||
        lowered == "" ||
        lowered == "" ||
        lowered == "none" ||
        lowered == "unknown" ||
        lowered == "undefined" ||
        lowered == "-" ||
        lowered == "" ||
        seriesLooksLikeLanguageCountryValue(normalized)
    ) {
        return ""
    }
    return normalized
}

/**
 * A single part counts only if it is a known language. With several parts at least two must be
 * languages and they must make up at least half: 3 parts with 2 languages pass (4 >= 3), 5 parts
 * with 2 fail (4 < 5).
 */
private fun seriesLooksLikeLanguageCountryValue(value: String): Boolean {
    val parts = value
        .split(Regex(""))
        .map(String::trim)
        .filter(String::isNotBlank)
    if (parts.isEmpty()) return false
    val languageMatches = parts.count(::isKnownSeriesLanguageLabel)
    return if (parts.size == 1)
        languageMatches == 1
    else languageMatches >= 2 && languageMatches * 2 >= parts.size
}

/**
 * Matches labels containing " language" or " langue", plus exact entries of the known-labels set
 * after lower-casing and trimming, for example "english" or "english language".
 */
private fun isKnownSeriesLanguageLabel(rawValue: String): Boolean {
    val value = normalizeSeriesDisplayText(rawValue).lowercase().trim().trim(*charArrayOf())
    return value.contains(" language") ||
        value.contains(" langue") ||
        value.contains("") ||
        value.contains("") ||
        value in SERIES_KNOWN_LANGUAGE_LABELS
}

/**
 * Splits into tokens, trims them, drops blanks and repeats, then joins and upper-cases; repeats
 * are compared before upper-casing, so only tokens of the same case are merged.
 */
private fun seriesFormatGenre(value: String): String {
    val normalized = normalizeSeriesDisplayText(value)
    val tokens = normalized
        .split(Regex(""))
        .map(String::trim)
        .filter(String::isNotBlank)
        .distinct()
    return tokens.joinToString("").uppercase()
}

/**
 * Zero or less gives an empty label, 1 gives the singular and anything else the plural, for
 * example 3 gives "3 SAISONS".
 */
private fun seriesSeasonCountLabel(seasonCount: Int): String {
    return when {
        seasonCount <= 0 -> ""
        seasonCount == 1 -> "1 SAISON"
        else -> "$seasonCount SAISONS"
    }
}

/**
 * Same rule for episodes: zero or less gives an empty label, 1 the singular, for example 12 gives
 * "12 ÉPISODES".
 */
private fun seriesEpisodeCountLabel(episodeCount: Int): String {
    return when {
        episodeCount <= 0 -> ""
        episodeCount == 1 -> "1 ÉPISODE"
        else -> "$episodeCount ÉPISODES"
    }
}

/**
 * Length bands: up to 20 characters give 52, 21 to 32 give 46, 33 to 46 give 40, 47 to 64 give 34
 * and longer titles 30; these are design sizes, scaled later.
 */
private fun resolveSeriesHeroTitleFontSize(title: String): Float {
    val length = title.length

    return when {
        // Titres très courts : rendu principal.
        length <= 20 -> 52f
        // Titres français normaux : légère réduction contrôlée.
        length <= 32 -> 46f
        // Titres longs : le texte reste large sans casser la fiche.
        length <= 46 -> 40f
        // Titres très longs : on ne bascule jamais en mode micro-texte.
        length <= 64 -> 34f
        // Sécurité maximale : une limite sensible vaut mieux qu'une typo illisible.
        else -> 30f
    }
}

/**
 * Removes the year from the title only when the normalized year is exactly four characters; the
 * placeholder "—" returns the title untouched. The year is escaped before going into the pattern,
 * and a title that would become empty is kept whole.
 */
private fun seriesRemoveDuplicatedTrailingYear(title: String, year: String): String {
    val cleanTitle = normalizeSeriesDisplayText(title)
    val cleanYear = normalizeSeriesDisplayText(year)

    if (cleanTitle.isBlank() || cleanYear == "" || cleanYear.length != 4) {
        return cleanTitle
    }

    val escapedYear = Regex.escape(cleanYear)
    val withoutYear = cleanTitle.replace(
        regex = Regex(
            pattern = "" + escapedYear + "",
            option = RegexOption.IGNORE_CASE
        ),
        replacement = ""
    ).trim()

    return withoutYear.ifBlank { cleanTitle }
}

/**
 * Normalizes, strips leading language tags, runs up to eight passes of trailing cleanup and falls
 * back to the normalized title if everything is removed. The leading pattern removes one or more
 * tags in brackets, pipes or bare form, each with an optional separator, ignoring case: "[FR] -
 * Dark" becomes "Dark" and "VOSTFR | MULTI: X" becomes "X".
 */
private fun cleanSeriesTitleForDisplay(rawTitle: String): String {
    val normalizedTitle = normalizeSeriesDisplayText(rawTitle)
    var title = normalizedTitle

    if (title.isBlank()) {
        return ""
    }

    // Retire les préfixes de langue en tête du titre ([FR], |VOSTFR|, MULTI -, ...).
    title = title.replace(
        regex = Regex(
            pattern = "^\\s*(?:(?:\\[(?:FR|EN|VF|VO|VOSTFR|MULTI|TRUEFRENCH|FRENCH|ENGLISH)\\]|\\|(?:FR|EN|VF|VO|VOSTFR|MULTI|TRUEFRENCH|FRENCH|ENGLISH)\\||(?:FR|EN|VF|VO|VOSTFR|MULTI|TRUEFRENCH|FRENCH|ENGLISH)\\b)\\s*(?:[-\u2013\u2014:|]\\s*)?)+",
            option = RegexOption.IGNORE_CASE
        ),
        replacement = ""
    ).trim()

    // Plusieurs passes pour retirer les métadonnées empilées en fin de titre.
    repeat(8) {
        val previousTitle = title

        title = title.replace(
            regex = Regex(
                pattern = "",
                option = RegexOption.IGNORE_CASE
            ),
            replacement = ""
        )

        title = title.replace(
            regex = Regex(pattern = ""),
            replacement = ""
        ).trim()

        title = title.trimEnd(*charArrayOf()).trim()

        // return@repeat only ends the current pass, so all eight passes run; once the title stops
        // changing, later passes leave it as it is.
        if (title == previousTitle) {
            return@repeat
        }
    }

    title = title.replace(
        regex = Regex(pattern = ""),
        replacement = " "
    ).trim()

    return title.ifBlank { normalizedTitle }
}

/**
 * Turns a raw trailer value into a playable link or null. Absolute http(s) values pass, "//"
 * values get https, some bare host prefixes get an https scheme, and a bare 11-character ID
 * becomes a YouTube watch link; anything else is rejected. The link must then parse with an http
 * or https scheme and a host, and YouTube-family links are rebuilt as a watch link from their
 * extracted ID, or rejected when no valid ID is found.
 */
private fun resolveSeriesTrailerUrl(rawValue: String): String? {
    val cleanValue = normalizeSeriesDisplayText(rawValue)
        .trim()
        .trim(*charArrayOf())

    if (cleanValue.isBlank()) {
        return null
    }

    val normalizedUrl = when {
        cleanValue.startsWith("http://", ignoreCase = true) ||
            cleanValue.startsWith("https://", ignoreCase = true) -> cleanValue

        cleanValue.startsWith("//") -> "https:$cleanValue"

        cleanValue.startsWith("", ignoreCase = true) ||
            cleanValue.startsWith("youtube.com/", ignoreCase = true) ||
            cleanValue.startsWith("", ignoreCase = true) -> {
            "https://$cleanValue"
        }

        // Un identifiant YouTube nu est converti en lien de lecture.
        SERIES_YOUTUBE_TRAILER_ID_PATTERN.matches(cleanValue) -> {
            "https://www.youtube.com/watch?v=$cleanValue"
        }

        else -> null
    } ?: return null

    // An exception while parsing counts as invalid, as does a missing or blank host.
    val validScheme = runCatching {
        val uri = normalizedUrl.toUri()
        val scheme = uri.scheme
        val host = uri.host

        (
            scheme.equals("http", ignoreCase = true) ||
                scheme.equals("https", ignoreCase = true)
            ) && !host.isNullOrBlank()
    }.getOrNull() == true

    if (!validScheme) {
        return null
    }

    val trailerUri = runCatching { normalizedUrl.toUri() }.getOrNull() ?: return null
    val host = trailerUri.host.orEmpty().lowercase(Locale.ROOT)

    // For the YouTube host family checked here the link is rebuilt from its video ID; other links
    // are returned as normalized.
    if (
        host == "" ||
        host.endsWith("") ||
        host == "youtube.com" ||
        host.endsWith(".youtube.com") ||
        host == "youtube-nocookie.com" ||
        host.endsWith(".youtube-nocookie.com")
    ) {
        val videoId = extractSeriesYoutubeVideoId(normalizedUrl) ?: return null
        return "https://www.youtube.com/watch?v=$videoId"
    }

    return normalizedUrl
}

/**
 * Opens the trailer with the first intent that starts without throwing. When a valid ID can be
 * read, the YouTube TV app and then the YouTube phone app are tried, each targeted by package; a
 * plain VIEW intent for any handler, such as a browser, always comes last. An app that is not
 * installed makes startActivity throw ActivityNotFoundException inside runCatching, which moves on
 * to the next intent.
 */
private fun openSeriesTrailer(
    context: Context,
    trailerUrl: String
) {
    val videoId = extractSeriesYoutubeVideoId(trailerUrl)
    val resolvedTrailerUrl = videoId?.let { id ->
        "https://www.youtube.com/watch?v=$id"
    } ?: trailerUrl

    // Les applications YouTube sont essayées d'abord, puis le navigateur par défaut.
    val intents = buildList {
        if (!videoId.isNullOrBlank()) {
            add(
                Intent(
                    Intent.ACTION_VIEW,
                    resolvedTrailerUrl.toUri()
                ).apply {
                    `package` = "com.google.android.youtube.tv"
                }
            )

            add(
                Intent(
                    Intent.ACTION_VIEW,
                    resolvedTrailerUrl.toUri()
                ).apply {
                    `package` = "com.google.android.youtube"
                }
            )
        }

        add(
            Intent(
                Intent.ACTION_VIEW,
                resolvedTrailerUrl.toUri()
            )
        )
    }

    // firstOrNull stops at the first intent whose start returns normally; if every start throws,
    // nothing opens and no message is shown.
    intents.firstOrNull { intent ->
        runCatching {
            context.startActivity(
                intent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                )
            )
            true
        }.getOrDefault(false)
    }
}

/**
 * Reads an 11-character video ID from a link. For the first host group the ID is the last path
 * segment; for youtube.com, youtube-nocookie.com and their subdomains it is a query parameter, or
 * else the second path segment after "shorts", "embed" or "live", as in "/embed/abcDEF12345". The
 * candidate is trimmed, cut at the first "&" or "?", and returned only if it matches the ID
 * pattern; other hosts give null.
 */
private fun extractSeriesYoutubeVideoId(trailerUrl: String): String? {
    val uri = runCatching { trailerUrl.toUri() }.getOrNull() ?: return null
    val host = uri.host.orEmpty().lowercase(Locale.ROOT)

    val rawId = when {
        host == "" ||
            host.endsWith("") -> uri.lastPathSegment

        host == "youtube.com" ||
            host.endsWith(".youtube.com") ||
            host == "youtube-nocookie.com" ||
            host.endsWith(".youtube-nocookie.com") -> {
            uri.getQueryParameter("")
                ?: uri.pathSegments
                    .takeIf { pathSegments ->
                        val firstSegment = pathSegments.firstOrNull()

                        pathSegments.size >= 2 &&
                            (
                                firstSegment.equals("shorts", ignoreCase = true) ||
                                    firstSegment.equals("embed", ignoreCase = true) ||
                                    firstSegment.equals("live", ignoreCase = true)
                                )
                    }
                    ?.getOrNull(1)
        }

        else -> null
    }?.trim()
        ?.substringBefore('&')
        ?.substringBefore('?')

    return rawId?.takeIf { value ->
        SERIES_YOUTUBE_TRAILER_ID_PATTERN.matches(value)
    }
}

/**
 * Round back button with the cached return icon. Its size is used as given, so callers pass an
 * already scaled value, and the 42.dp default is not scaled; the border widths of 1.5, or 3 when
 * focused, do go through the scale, and focus turns the border from dim gold to green.
 */
@Composable
fun SeriesDetailBackButton(
    modifier: Modifier = Modifier,
    goldAccent: Color,
    goldBright: Color,
    focusGreen: Color,
    glassBorder: Color,
    buttonSize: Dp = 42.dp,
    onClick: () -> Unit
) {
    val scale = LocalSeriesDetailUiScale.current
    val dp = remember(scale) { { value: Float -> (value * scale).dp } }
    var focused by remember { mutableStateOf(false) }
    val interactionSource = remember { MutableInteractionSource() }
    val displayButtonSize = buttonSize
    val refactoredBorder = 1.5f
    val focusedBorder = 3.0f
    val button =
            modifier
                    .size(displayButtonSize)
                    .onFocusChanged { focused = it.isFocused }
                    .background(Color(0xD9121216), CircleShape)
                    .border(
                            dp(if (focused) focusedBorder else refactoredBorder),
                            if (focused) focusGreen else goldBright.copy(alpha = 0.70f),
                            CircleShape
                    )
                    .clip(CircleShape)
                    .clickable(
                            interactionSource = interactionSource,
                            indication = null,
                            onClick = onClick
                    )
                    .focusable()

    Box(
            modifier = button,
            contentAlignment = Alignment.Center
    ) {
        Icon(
                imageVector = SeriesDetailTopReturn,
                contentDescription = domUiLabel(DomTextKey.BACK, "Retour"),
                modifier = Modifier.size(dp(28f)),
                tint = Color.White
        )
    }
}

/**
 * Fixed-width pill with an icon and one line of normalized text; the caller passes the width
 * already scaled, and text that does not fit ends in an ellipsis.
 */
@Composable
private fun SeriesPremiumBadge(
    icon: ImageVector,
    text: String,
    iconTint: Color = Color.White,
    fixedWidth: Dp
) {
    val scale = LocalSeriesDetailUiScale.current
    val dp = remember(scale) { { value: Float -> (value * scale).dp } }
    val textSize = remember(scale) { { value: Float -> (value * scale).sp } }
    Row(
            modifier =
                    Modifier.width(fixedWidth)
                            .height(dp(44f))
                            .border(
                                    width = dp(1f),
                                    color = Color.White.copy(alpha = 0.20f),
                                    shape = RoundedCornerShape(dp(8f))
                            )
                            .background(Color.Black.copy(alpha = 0.45f), RoundedCornerShape(dp(8f)))
                            .padding(horizontal = dp(10f), vertical = 0.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(dp(18f)),
                tint = iconTint
        )
        Spacer(modifier = Modifier.width(dp(6f)))
        Text(
                text = normalizeSeriesDisplayText(text),
                color = Color.White,
                fontSize = textSize(14f),
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Cast header plus either a horizontal row of actor cards or a loading or unavailable message. It
 * keeps one FocusRequester per card, the first being the shared first-actor requester that the
 * hero buttons point down to, and tracks which actor has focus so the restore effect can check its
 * result. Requesters the caller leaves null are replaced by local ones.
 */
@Composable
private fun SeriesDistributionSection(cast:List<CastMember>,goldAccentColor:Color,focusGreenColor:Color,isLoading:Boolean=false,firstActorFocusRequester: FocusRequester? = null,watchFocusRequester:FocusRequester?=null,backFocusRequester:FocusRequester?=null,actorFocusRestoreName:String="",actorFocusRestoreRequest:Int=0,isActorFocusRestorePending:Boolean=false,isWatchFocusRestorePending:Boolean=false,onActorFocusRestoreFinished:(Boolean)->Unit={},onActorClick:(CastMember)->Unit={},modifier: Modifier = Modifier) {
    val scale=LocalSeriesDetailUiScale.current
    val dp={value:Float->scaleDp(scale,value)}
    val sp={value:Float->scaleTextUnit(scale,value)}
    val actorRequester=firstActorFocusRequester ?: remember{FocusRequester()}
    val watchRequester=watchFocusRequester ?: remember{FocusRequester()}
    val backRequester=backFocusRequester ?: remember{FocusRequester()}
    val focusedActor=remember{mutableStateOf<CastMember?>(null)}
    val castListState=rememberLazyListState()
    val scope=rememberCoroutineScope()
    // Cast identity as the real names joined with "|"; requesters and the target index are rebuilt
    // only when it changes.
    val castKey=remember(cast){cast.joinToString("|"){it.realName}}
    // One requester per card, index 0 reusing actorRequester so pressing down from the hero
    // buttons lands on the first card.
    val actorFocusRequesters=remember(castKey,actorRequester){List(cast.size){index->if(index==0) actorRequester else FocusRequester()}}
    val expectedActorFocusKey=remember(actorFocusRestoreName){normalizeSeriesActorFocusKey(actorFocusRestoreName)}
    // -1 when no name was asked for or no card matches; in a cast of three where the second name
    // matches, the index is 1.
    val targetActorIndex=remember(castKey,expectedActorFocusKey){if(expectedActorFocusKey.isBlank()) -1 else cast.indexOfFirst{normalizeSeriesActorFocusKey(it.realName)==expectedActorFocusKey}}
    // Brings focus back to the requested actor card, retrying a few times until it is the focused one.
    LaunchedEffect(actorFocusRestoreRequest,actorFocusRestoreName,castKey,isLoading,isActorFocusRestorePending,targetActorIndex){
        // With no restore pending nothing happens; a missing request or name is reported as failed
        // at once.
        if(!isActorFocusRestorePending) return@LaunchedEffect
        if(actorFocusRestoreRequest<=0||actorFocusRestoreName.isBlank()){onActorFocusRestoreFinished(false);return@LaunchedEffect}
        // An empty cast or a missing target fails only after loading ends; while loading the
        // effect just returns, and because isLoading is a key it runs again when the fetch
        // completes.
        if(cast.isEmpty()){if(!isLoading) onActorFocusRestoreFinished(false);return@LaunchedEffect}
        if(targetActorIndex<0){if(!isLoading) onActorFocusRestoreFinished(false);return@LaunchedEffect}
        // The target card may not be composed yet in the lazy row, so it is scrolled into view
        // first.
        if(castListState.layoutInfo.visibleItemsInfo.none{it.index==targetActorIndex}){runCatching{castListState.scrollToItem(targetActorIndex)}}
        // Three tries 16 ms apart; a try succeeds when the card reported as focused has the same
        // normalized name as the request.
        repeat(3){
            runCatching{actorFocusRequesters[targetActorIndex].requestFocus()}
            delay(16L)
            if((focusedActor.value?.realName?.let{normalizeSeriesActorFocusKey(it)} ?: "")==expectedActorFocusKey) return@LaunchedEffect
        }
        // After three misses the restore is reported as failed, and the screen then arms the
        // Watch-button focus restore.
        onActorFocusRestoreFinished(false)
    }
    Column(modifier=modifier,verticalArrangement=Arrangement.Top,horizontalAlignment=Alignment.Start){
    // Header: a small gold gradient bar and the upper-case cast label.
    Row(modifier=Modifier.fillMaxWidth().height(dp(30f)),horizontalArrangement=Arrangement.Start,verticalAlignment=Alignment.CenterVertically){Box(modifier=Modifier.width(dp(5f)).height(dp(24f)).background(brush=Brush.verticalGradient(listOf(Color(0xFFFFD978),goldAccentColor)),shape=RoundedCornerShape(dp(50f))));Spacer(modifier=Modifier.width(dp(12f)));Text(text=domUiLabel(DomTextKey.CAST_LABEL,"CASTING"),color=Color.White,fontSize=sp(19f),fontWeight=FontWeight.Black,letterSpacing=sp(1.2f),maxLines=1)}
    Spacer(modifier=Modifier.height(dp(14f)))
    // With members, a row 145 units high filled by lazyRowContent with the requesters, restore
    // flags and focus tracker; otherwise a 120-unit box with a loading text while fetching or an
    // unavailable text after.
    if(cast.isNotEmpty()){LazyRow(modifier=Modifier.fillMaxWidth().height(dp(145f)),state=castListState,horizontalArrangement=Arrangement.spacedBy(dp(24f))){lazyRowContent(cast,actorFocusRequesters,isWatchFocusRestorePending,isActorFocusRestorePending,targetActorIndex,watchRequester,backRequester,goldAccentColor,focusGreenColor,onActorClick,onActorFocusRestoreFinished,castListState,scope,focusedActor,this)}} else{Box(modifier=Modifier.fillMaxWidth().height(dp(120f)),contentAlignment=Alignment.CenterStart){Text(text= if(isLoading) domUiLabel(DomTextKey.LOADING_GENERIC,"Chargement…") else domCatalogueLabel(DomCatalogueTextKey.CAST_UNAVAILABLE,"Casting indisponible"),color=Color.White.copy(alpha=0.50f),fontSize=sp(16f),fontWeight=FontWeight.Medium)}}

    }
}
