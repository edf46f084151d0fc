/*
 * Builds a TV movie detail page in Jetpack Compose, and first turns raw catalogue metadata into
 * display strings: title, year, duration, rating, country, genre, plot, trailer URL and cast.
 * MovieDetailScreen computes those strings, owns the focus requesters and restore flags, and
 * enriches cast portraits in a coroutine. Everything then flows through MovieDetailContent into
 * MovieDetailFixedLayout, which draws a fixed 1600 x 900 design scaled to the screen through
 * LocalMovieDetailUiScale. Returning from an actor, the player or the trailer restores focus
 * through pending flags: while a restore is pending, the other buttons refuse focus so the restore
 * reaches its target. Back navigation sets a shared flag, so closing happens once however many
 * back paths fire.
 */
package com.miberix.miberix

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
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.delay
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Alignment
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.zIndex
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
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
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.Text
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import java.util.Locale
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import coil.compose.AsyncImage
import coil.request.ImageRequest
import android.net.Uri
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.text.Normalizer
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope

/**
 * Height of the design canvas. Every size in MovieDetailFixedLayout and its children is written in
 * these units and multiplied by the UI scale, so the 680 + 190 cast section ends at 870, inside
 * this height.
 */
private const val MOVIE_DETAIL_DESIGN_HEIGHT = 900f
/**
 * Width of the design canvas. MovieDetailContent divides the available width by it, so a 1280-wide
 * screen with enough height gets a scale of 0.8.
 */
private const val MOVIE_DETAIL_DESIGN_WIDTH = 1600f

/**
 * Backing field for the MovieDetailTopReturn getter. It holds null until the first read builds the
 * vector and stores it here.
 */
private var _movieDetailTopReturn: ImageVector? = null

/**
 * Scale factor read by every scaled-size helper in this file. MovieDetailContent provides it, and
 * it defaults to 1 when nothing is provided. Because it is a static local, providing a new value
 * recomposes the whole provided subtree rather than tracking individual reads.
 */
private val LocalMovieDetailUiScale = staticCompositionLocalOf { 1f }

/**
 * Removes one or more leading language tags, bracketed, piped or bare, each optionally followed by
 * a dash, colon or bar. For example, "[FR] - VF: Title" loses "[FR] - " and then "VF: ", leaving
 * "Title". Bare tags need a word boundary, so "Frank" is not touched.
 */
private val LEADING_TECHNICAL_PREFIX_REGEX = Regex(
    pattern = """^\s*(?:(?:\[(?:FR|EN|VF|VO|VOSTFR|MULTI|TRUEFRENCH|FRENCH|ENGLISH)\]|\|(?:FR|EN|VF|VO|VOSTFR|MULTI|TRUEFRENCH|FRENCH|ENGLISH)\||(?:FR|EN|VF|VO|VOSTFR|MULTI|TRUEFRENCH|FRENCH|ENGLISH)\b)\s*(?:[-–—:|]\s*)?)+""",
    option = RegexOption.IGNORE_CASE
)
/**
 * Matches a single quality or source tag anchored at the end of the text, optionally bracketed and
 * preceded by a separator. cleanMovieTitleForDisplay applies it repeatedly, so stacked tags come
 * off one per pass.
 */
private val TRAILING_QUALITY_TAG_REGEX = Regex(
    pattern = """\s*(?:[-–—|:/]\s*)?(?:\(|\[)?\b(?:CAM|HDCAM|HDTS|TS|TELESYNC|WEB[\s._-]?DL|WEBRIP|BLU[\s._-]?RAY|BRRIP|BDRIP|DVDRIP|HDRIP|REMUX|UHD|FHD|FULL[\s._-]?HD|HD|4K|2160P|1080P|720P|MULTI|VOSTFR|TRUEFRENCH|VF|VO)(?:\)|\])?\s*$""",
    option = RegexOption.IGNORE_CASE
)
/**
 * Matches a trailing four-digit number starting with 19 or 20, optionally in brackets or
 * parentheses and after a separator. For example, "Title (2019)" loses " (2019)".
 */
private val TRAILING_YEAR_REGEX = Regex(
    pattern = """\s*(?:[-–—|:/]\s*)?(?:\(|\[)?(?:19|20)\d{2}(?:\)|\])?\s*$"""
)
/**
 * Used to fold any run of two or more whitespace characters into one space after tags are removed.
 */
private val MULTIPLE_SPACES_REGEX = Regex("""\s{2,}""")
/**
 * Accepts exactly 11 characters from letters, digits, underscore and hyphen, the form of a bare
 * video id.
 */
private val YOUTUBE_TRAILER_ID_PATTERN = Regex("^[A-Za-z0-9_-]{11}$")
/**
 * Charset used by normalizeDisplayText: the text is re-encoded with it and then decoded as UTF-8.
 */
private val WINDOWS_1252: Charset = Charset.forName("windows-1252")

/**
 * isKnownLanguageLabel checks a label against this set exactly, after normalizing, lowercasing
 * with the root locale and trimming. Each entry must therefore be stored in that final form to
 * match. A country value made mostly of these names is hidden.
 */
private val KNOWN_LANGUAGE_LABELS = setOf(
    "english",
    "french", "fran\u00c3\u00a7ais", "francais",
    "spanish", "espa\u00c3\u00b1ol", "espanol",
    "portuguese", "portugu\u00c3\u00aas", "portugues",
    "german", "deutsch",
    "italian", "italiano",
    "russian", "\u00d1\u20ac\u00d1\u0192\u00d1 \u00d1 \u00d0\u00ba\u00d0\u00b8\u00d0\u00b9",
    "ukrainian", "\u00d1\u0192\u00d0\u00ba\u00d1\u20ac\u00d0\u00b0\u00d1\u2014\u00d0\u00bd\u00d1 \u00d1\u0152\u00d0\u00ba\u00d0\u00b0",
    "bulgarian", "\u00d0\u00b1\u00d1\u0160\u00d0\u00bb\u00d0\u00b3\u00d0\u00b0\u00d1\u20ac\u00d1 \u00d0\u00ba\u00d0\u00b8", "\u00d0\u00b1\u00d1\u0160\u00d0\u00bb\u00d0\u00b3\u00d0\u00b0\u00d1\u20ac\u00d1 \u00d0\u00ba\u00d0\u00b8 \u00d0\u00b5\u00d0\u00b7\u00d0\u00b8\u00d0\u00ba",
    "arabic", "\u00d8\u00a7\u00d9\u201e\u00d8\u00b9\u00d8\u00b1\u00d8\u00a8\u00d9\u0160\u00d8\u00a9",
    "turkish", "t\u00c3\u00bcrk\u00c3\u00a7e", "turkce",
    "dutch", "nederlands",
    "polish", "polski",
    "greek", "\u00ce\u00b5\u00ce\u00bb\u00ce\u00bb\u00ce\u00b7\u00ce\u00bd\u00ce\u00b9\u00ce\u00ba\u00ce\u00ac",
    "romanian", "rom\u00c3\u00a2n\u00c4\u0192", "romana",
    "hungarian", "magyar",
    "czech", "\u00c4 e\u00c5\u00a1tina",
    "slovak", "sloven\u00c4 ina",
    "serbian", "\u00d1 \u00d1\u20ac\u00d0\u00bf\u00d1 \u00d0\u00ba\u00d0\u00b8",
    "croatian", "hrvatski",
    "bosnian", "bosanski",
    "albanian", "shqip",
    "chinese", "\u00e4\u00b8\u00ad\u00e6\u2013\u2021", "mandarin",
    "japanese", "\u00e6\u2014\u00a5\u00e6\u0153\u00ac\u00e8\u00aa\u017e",
    "korean", "\u00ed\u2022\u0153\u00ea\u00b5\u00ad\u00ec\u2013\u00b4",
    "hindi", "\u00e0\u00a4\u00b9\u00e0\u00a4\u00bf\u00e0\u00a4\u00a8\u00e0\u00a5 \u00e0\u00a4\u00a6\u00e0\u00a5\u20ac",
    "bengali", "\u00e0\u00a6\u00ac\u00e0\u00a6\u00be\u00e0\u00a6\u201a\u00e0\u00a6\u00b2\u00e0\u00a6\u00be",
    "thai", "\u00e0\u00b9\u201e\u00e0\u00b8\u2014\u00e0\u00b8\u00a2",
    "vietnamese", "ti\u00e1\u00ba\u00bfng vi\u00e1\u00bb\u2021t",
    "indonesian", "bahasa indonesia",
    "malay", "bahasa melayu",
    "hebrew", "\u00d7\u00a2\u00d7\u2018\u00d7\u00a8\u00d7\u2122\u00d7\u00aa",
    "persian", "\u00d9 \u00d8\u00a7\u00d8\u00b1\u00d8\u00b3\u00db\u0152",
    "swedish", "svenska",
    "norwegian", "norsk",
    "danish", "dansk",
    "finnish", "suomi"
)

// Built on first access and cached afterwards.
private val MovieDetailTopReturn: ImageVector
    get() {
        // Returns the stored instance, so the path is not rebuilt each time MovieDetailBackButton
        // recomposes.
        _movieDetailTopReturn?.let { return it }
        val alpha = SolidColor(Color.White)
        // A 24 x 24 viewport with a stroked path and no fill. A chevron runs from (9,14) to (4,9)
        // to (9,4), then a bar from (4,9) to (14,9) curves down to end at (14,20), giving a return
        // arrow. The white stroke is what Icon's tint then recolours.
        return ImageVector.Builder(
            name = "MovieDetailTopReturn",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        ).addPath(
            pathData = listOf(
                PathNode.MoveTo(9f, 14f),
                PathNode.LineTo(4f, 9f),
                PathNode.LineTo(9f, 4f),
                PathNode.MoveTo(4f, 9f),
                PathNode.LineTo(14f, 9f),
                PathNode.CurveTo(18f, 9f, 20f, 11f, 20f, 15f),
                PathNode.CurveTo(20f, 19f, 18f, 20f, 14f, 20f)
            ),
            stroke = alpha,
            strokeLineWidth = 2.2f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round
        ).build().also { _movieDetailTopReturn = it }
    }

/**
 * Entry composable for the page. The three restore counters mean "restore requested" when above
 * zero, and changing a counter's value re-keys the remembered flags. That starts a new restore
 * even when focus returns to the same movie. onBackClick is the only callback without a default,
 * and this screen can invoke it from the system back or the on-screen button.
 */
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
    // The palette is passed down as parameters rather than read from a theme. The border colour
    // 0x33FFFFFF is white at 51/255, about 20% alpha.
    val goldColor = Color(0xFFE6B84F)
    val goldLightColor = Color(0xFFFFD978)
    val greenColor = Color(0xFF42FF8A)
    val glassBorderColor = Color(0x33FFFFFF)
    val mutedTextColor = Color(0xFFCBCBCB)
    // Language for every domText lookup in this composable, so switching it recomposes the labels.
    val language = LocalDomLanguageController.current.language

    // All requesters and flags below are keyed on stream_id. Showing another movie in the same
    // slot therefore gets fresh requesters instead of ones still attached to the previous movie's
    // nodes.
    val backFocusRequester = remember(movie.stream_id) { FocusRequester() }
    val watchFocusRequester = remember(movie.stream_id) { FocusRequester() }
    val trailerFocusRequester = remember(movie.stream_id) { FocusRequester() }
    val favoriteFocusRequester = remember(movie.stream_id) { FocusRequester() }
    val actorFocusRequester = remember(movie.stream_id) { FocusRequester() }

    // Starts true only when a positive counter comes with a non-blank name. The cast row clears it
    // through onActorFocusRestoreFinished, and while it is true the back, watch, trailer and
    // favorite buttons cannot take focus.
    var isActorFocusRestorePending by remember(movie.stream_id, actorFocusRestoreRequest, actorFocusRestoreName) { mutableStateOf(actorFocusRestoreRequest > 0 && actorFocusRestoreName.isNotBlank()) }
    // Set through onActorFocusRestoreSucceededChange. When the restore ends with this still false,
    // the fallback effect below moves focus to the watch button.
    var isActorFocusRestoreSucceeded by remember(movie.stream_id, actorFocusRestoreRequest, actorFocusRestoreName) { mutableStateOf(false) }
    // While true, back, trailer and favorite refuse focus, so the watch button is the only target.
    // It is cleared by the focus effect below, or when focus enters the page through
    // onWatchFocusRestoreSucceededChange(true).
    var isWatchFocusRestorePending by remember(movie.stream_id, watchFocusRestoreRequest) { mutableStateOf(watchFocusRestoreRequest > 0) }
    // Set by the first back from either path. MovieDetailContent also copies it into its own guard
    // flag.
    var isClosing by remember(movie.stream_id) { mutableStateOf(false) }

    // Prefers the metadata image and falls back to stream_icon. resolveMovieImageUrl turns blank
    // or "null" values into null, so the fallback also covers those.
    val movieImage = resolveMovieImageUrl(movieInfo?.movieImage) ?: resolveMovieImageUrl(movie.stream_icon)

    // Takes the first non-blank backdrop entry. The result is null when the list is missing or
    // every entry is blank.
    val backdropPath = movieInfo?.backdropPath?.firstOrNull { it.isNotBlank() }?.let(::resolveMovieImageUrl)

    // The hero background uses the backdrop when there is one and otherwise reuses the poster URL.
    val heroImage = backdropPath ?: movieImage

    // The first non-blank normalized name wins, metadata before stream. If both normalize to
    // blank, the untouched movie.name is used as it is.
    val rawTitle = firstDisplayText(movieInfo?.name, movie.name).ifBlank { movie.name }

    // Example: "[FR] Title (2019)" loses the prefix and then the year and becomes "Title". If
    // cleaning removes everything, the raw title is kept so the header is never blank.
    val movieTitle = cleanMovieTitleForDisplay(rawTitle).ifBlank { rawTitle }

    val rawReleaseDate = firstDisplayText(movieInfo?.releaseDate)

    // The release date is tried first, then the raw title, because cleaning has already stripped
    // the year from movieTitle. "—" later turns into a null year through toIntOrNull.
    val movieYear = extractMovieYear(rawReleaseDate) ?: extractMovieYear(rawTitle) ?: "—"

    // Tries the explicit duration text first, then runtime and episodeRunTime read as minutes,
    // then durationSecs read as seconds. See resolveDurationDisplay for the order.
    val duration = resolveDurationDisplay(movieInfo?.duration, movieInfo?.runtime, movieInfo?.episodeRunTime, movieInfo?.durationSecs)

    // Example: ".mkv" is trimmed, loses the leading dot and becomes "MKV". When both sources are
    // blank the badge shows "—".
    val formatLabel = firstDisplayText(movieInfo?.containerExtension, movie.container_extension).trim().trimStart('.').uppercase().ifBlank { "—" }

    // Keeps the raw rating text only when it parses as a number above 0 and at most 10.
    val ratingText = formatRatingDisplay(movieInfo?.rating)

    val genreText = formatGenreDisplay(movieInfo?.genre).ifBlank { "—" }

    // Plot, description and overview are tried in order, and values that isMissingMetadataValue
    // rejects, such as "none", are skipped. The fallback shows a loading message while metadata is
    // loading and the unavailable message after that.
    val overview = firstMeaningfulDisplayText(movieInfo?.plot, movieInfo?.description, movieInfo?.overview).ifBlank { if (isMovieInfoLoading) domText(language, DomTextKey.LOADING_GENERIC) else domText(language, DomTextKey.MOVIE_SYNOPSIS_UNAVAILABLE) }

    val directorText = firstDisplayText(movieInfo?.director).ifBlank { "—" }

    // The country is hidden when the value looks like a list of languages; see
    // looksLikeLanguageCountryValue.
    val countryText = formatCountryDisplay(movieInfo?.country)

    // The premiere badge shows the normalized release date text exactly, without extracting a
    // year.
    val premiereText = rawReleaseDate.ifBlank { "—" }

    // Null unless the metadata value becomes an http or https URL with a host, and the trailer
    // button depends on that.
    val trailer = resolveMovieTrailerUrl(movieInfo?.youtubeTrailer)

    val favoriteText = if (isFavorite) domText(language, DomTextKey.YES_ACTION) else domText(language, DomTextKey.NO_ACTION)

    // Rebuilt only when movieInfo changes under equals, so recomposition alone does not re-parse
    // the cast JSON.
    val realCast = remember(movieInfo) {
        extractRealCast(movieInfo)
    }
    // Reset to the parsed cast whenever realCast changes. The enrichment effect then replaces it
    // stage by stage.
    var displayedCast by remember(realCast) { mutableStateOf(realCast) }

    // The application context, not the activity, is what the portrait cache and Wikimedia calls
    // receive.
    val appContext = LocalContext.current.applicationContext

    // Runs once per stream_id, before and independently of the enrichment effect below.
    LaunchedEffect(movie.stream_id) { WikimediaCastApi.refreshHostedPortraits() }

    // Cached portraits first, then TMDB and Wikimedia only while some portraits are still missing
    LaunchedEffect(realCast, movieTitle, movieYear) {
        // Each stage publishes its result to displayedCast immediately, so portraits appear as
        // they resolve. A change of realCast, title or year cancels this coroutine, and the later
        // stages then do not run.
        var resolvedCast = WikimediaCastApi.hydrateCachedPortraits(appContext, realCast)
        displayedCast = resolvedCast
        // A year of "—" becomes null through toIntOrNull, so the TMDB lookup then runs without a
        // year.
        if (resolvedCast.any { it.imageUrl.isBlank() }) { resolvedCast = TmdbSeriesApi.enrichMissingMovieCastPortraits(movieTitle, movieYear.toIntOrNull(), resolvedCast); displayedCast = resolvedCast }
        if (resolvedCast.any { it.imageUrl.isBlank() }) { resolvedCast = WikimediaCastApi.enrichMissingPortraits(appContext, resolvedCast); displayedCast = resolvedCast }
    }

    // Keyed on trailer as well, so when the trailer URL only resolves after metadata arrives, the
    // effect reruns and can then move focus to the trailer button.
    LaunchedEffect(movie.stream_id, actorFocusRestoreRequest, watchFocusRestoreRequest, trailerFocusRestoreRequest, trailer) {
        // An actor restore takes priority and is handled by DistributionSection. This step only
        // clears the watch flag, so the watch button's siblings do not stay unfocusable.
        if (actorFocusRestoreRequest > 0 && actorFocusRestoreName.isNotBlank()) {
            isWatchFocusRestorePending = false
            return@LaunchedEffect
        }
        // Example: with a trailer restore requested but trailer still null, this step is skipped
        // and the watch button gets focus. Once trailer resolves, the rerun moves focus to the
        // trailer button.
        if (trailerFocusRestoreRequest > 0 && !trailer.isNullOrBlank()) {
            isWatchFocusRestorePending = false
            // The delay gives the trailer button time to attach its requester. runCatching absorbs
            // the exception requestFocus throws when the requester is not attached yet.
            delay(160)
            runCatching { trailerFocusRequester.requestFocus() }
            return@LaunchedEffect
        }
        if (watchFocusRestoreRequest > 0) {
            // Retry over a few frames until the watch button can take focus
            repeat(3) {
                // requestFocus reports whether focus moved. A thrown exception, from a requester
                // not attached yet, counts as a failed attempt.
                val focused = runCatching { watchFocusRequester.requestFocus() }.getOrDefault(false)
                if (focused) {
                    isWatchFocusRestorePending = false
                    return@LaunchedEffect
                }
                // Wait about one frame at 60 Hz before retrying, so all three tries span roughly
                // 48 ms.
                delay(16)
            }
            // The flag is cleared before the last unchecked try, so back, trailer and favorite
            // become focusable again even if this attempt fails.
            isWatchFocusRestorePending = false
            runCatching { watchFocusRequester.requestFocus() }
            return@LaunchedEffect
        }
        // Default path when no restore was requested: after a short delay the watch button gets
        // initial focus.
        isWatchFocusRestorePending = false
        delay(160)
        runCatching { watchFocusRequester.requestFocus() }
    }

    // Falls back to the watch button when an actor focus restore was asked for but neither is pending nor succeeded
    LaunchedEffect(isActorFocusRestorePending, isActorFocusRestoreSucceeded, actorFocusRestoreRequest, actorFocusRestoreName) {
        // Exits unless an actor restore was requested and has already ended without success.
        // Example: a restore for a name missing from the cast reports failure, pending and
        // succeeded are both false, and focus goes to the watch button 16 ms later.
        if (actorFocusRestoreRequest <= 0 || actorFocusRestoreName.isBlank() || isActorFocusRestorePending || isActorFocusRestoreSucceeded) {
            return@LaunchedEffect
        }
        delay(16)
        runCatching { watchFocusRequester.requestFocus() }
    }

    // The system back and the on-screen back both set isClosing, so a second press from either
    // source does not call onBackClick again.
    BackHandler {
        if (isClosing) return@BackHandler
        isClosing = true
        onBackClick()
    }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {
        // The watch restore callback is inverted here, so reporting success clears the pending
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
            onBackClick = { isClosing = true; onBackClick() },
            isWatchFocusRestorePending = isWatchFocusRestorePending,
            onWatchFocusRestoreSucceededChange = { isWatchFocusRestorePending = !it },
            visibleCast = displayedCast
        )
    }
}

/**
 * The detail page over its hero background. The fixed layout is drawn at the design size
 * (MOVIE_DETAIL_DESIGN_WIDTH x MOVIE_DETAIL_DESIGN_HEIGHT) times the UI scale, the largest scale
 * at which that design fits the available space, so 1920 x 1080 gives 1.2.
 */
@Composable
private fun MovieDetailContent(
    backdropImage: String?,
    movie: XtreamMovie,
    movieImage: String?,
    movieTitle: String,
    movieYearText: String,
    durationText: String,
    formatLabel: String,
    ratingText: String,
    genreText: String,
    overview: String,
    directorText: String,
    premiereText: String,
    countryText: String,
    favoriteText: String,
    isFavorite: Boolean,
    trailer: String?,
    isMovieInfoLoading: Boolean,
    goldColor: Color,
    goldLightColor: Color,
    greenColor: Color,
    glassBorderColor: Color,
    mutedTextColor: Color,
    backFocusRequester: FocusRequester,
    watchFocusRequester: FocusRequester,
    trailerFocusRequester: FocusRequester,
    favoriteFocusRequester: FocusRequester,
    actorFocusRequester: FocusRequester,
    actorFocusRestoreName: String,
    actorFocusRestoreRequest: Int,
    isActorFocusRestoreSucceeded: Boolean,
    onActorFocusRestoreSucceededChange: (Boolean) -> Unit,
    isActorFocusRestorePending: Boolean,
    onActorFocusRestorePendingChange: (Boolean) -> Unit,
    onActorClick: (CastMember) -> Unit,
    onWatchClick: (XtreamMovie) -> Unit,
    onTrailerClick: (String) -> Unit,
    onToggleFavorite: () -> Unit,
    isClosing: Boolean,
    onBackClick: () -> Unit,
    isWatchFocusRestorePending: Boolean,
    onWatchFocusRestoreSucceededChange: (Boolean) -> Unit,
    visibleCast: List<CastMember>
) {
    // This context is given to DetailHeroBackground for its image loading.
    val context = LocalContext.current
    // Shared by the back button and the system back: once either has closed the page, the other
    // does nothing.
    val backAlreadyHandled = remember(movie.stream_id) { mutableStateOf(false) }
    // Runs after each successful composition. A system back sets isClosing, and this copies it
    // into the shared flag so the on-screen button then does nothing.
    SideEffect { if (isClosing) backAlreadyHandled.value = true }
    // Remembered so the same click handler object is passed down until onBackClick or the flag's
    // state object changes.
    val onBack = remember(onBackClick, backAlreadyHandled) { MovieDetailBackClick(onBackClick, backAlreadyHandled) }

    // The listener sits on the outer box, so it sees focus arriving in any child, including the
    // watch button it is waiting for.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            // While a watch restore is pending only the watch button can take focus, so focus
            // arriving anywhere in the page means the restore landed.
            .onFocusChanged { state ->
                if (state.hasFocus && isWatchFocusRestorePending) onWatchFocusRestoreSucceededChange(true)
            }
    ) {
        // Example: 1280 x 720 gives min(0.8, 0.8) = 0.8, and 1920 x 800 gives min(1.2, 0.889) =
        // 0.889, so the design always fits. Zero-size constraints give 0, and that, or any
        // non-finite result, falls back to 1.
        val uiScale = minOf(maxWidth.value / MOVIE_DETAIL_DESIGN_WIDTH, maxHeight.value / MOVIE_DETAIL_DESIGN_HEIGHT)
            .takeIf { it.isFinite() && it > 0f } ?: localMovieDetailUiScaleDefault()

        // Drawn first, unscaled and full-size, so the scaled layout composed after it sits on top.
        // The poster URL serves both as the poster image and as the backdrop fallback.
        DetailHeroBackground(
            backdropUrl = backdropImage,
            context = context,
            posterUrl = movieImage,
            fallbackBackdropUrl = movieImage,
            contentDescription = movieTitle,
            modifier = Modifier.fillMaxSize()
        )

        // Every scaled helper under this provider reads uiScale instead of the default 1.
        CompositionLocalProvider(LocalMovieDetailUiScale provides uiScale) {
            // Only the combination "pending and not yet succeeded" is passed down, so the buttons
            // stop refusing focus as soon as the actor restore succeeds.
            MovieDetailFixedLayout(
                movie = movie,
                posterImage = movieImage.orEmpty(),
                title = movieTitle,
                year = movieYearText,
                duration = durationText,
                format = formatLabel,
                rating = ratingText,
                genre = genreText,
                plot = overview,
                director = directorText,
                releaseDate = premiereText,
                country = countryText,
                favoriteValue = favoriteText,
                isFavorite = isFavorite,
                trailerUrl = trailer,
                cast = visibleCast,
                isMovieInfoLoading = isMovieInfoLoading,
                goldAccent = goldColor,
                goldBright = goldLightColor,
                focusGreen = greenColor,
                glassBorder = glassBorderColor,
                textGray = mutedTextColor,
                backFocusRequester = backFocusRequester,
                watchFocusRequester = watchFocusRequester,
                trailerFocusRequester = trailerFocusRequester,
                favoriteFocusRequester = favoriteFocusRequester,
                firstActorFocusRequester = actorFocusRequester,
                actorFocusRestoreName = actorFocusRestoreName,
                actorFocusRestoreRequest = actorFocusRestoreRequest,
                isActorFocusRestorePending = isActorFocusRestorePending && !isActorFocusRestoreSucceeded,
                isWatchFocusRestorePending = isWatchFocusRestorePending,
                onActorFocusRestoreFinished = { succeeded ->
                    onActorFocusRestoreSucceededChange(succeeded)
                    onActorFocusRestorePendingChange(false)
                },
                onActorClick = onActorClick,
                onWatchClick = onWatchClick,
                onTrailerClick = { url -> invokeIfNotNull(url, onTrailerClick) },
                onToggleFavorite = onToggleFavorite,
                onBackClick = onBack
            )
        }
    }
}

/**
 * Works only when every close path shares the same MutableState instance. A separate flag per
 * caller would let each one close the page once.
 */
internal fun closeMovieDetailOnce(
    onBackClick: () -> Unit,
    backAlreadyHandled: MutableState<Boolean>
) {
    // The flag is set before onBackClick runs and never cleared here, so repeated presses close
    // the page once.
    if (!backAlreadyHandled.value) {
        backAlreadyHandled.value = true
        onBackClick()
    }
}

/**
 * The cast row: one ActorItemContent item a cast member, keyed on the actor's name.
 */
private fun distributionRowContent(
    cast: List<CastMember>,
    focusRequesters: List<FocusRequester>,
    isWatchFocusRestorePending: Boolean,
    isActorFocusRestorePending: Boolean,
    focusedActorIndex: Int,
    watchFocus: FocusRequester,
    goldAccentColor: Color,
    focusGreenColor: Color,
    compact: Boolean,
    onActorClick: (CastMember) -> Unit,
    onActorFocusRestoreFinished: (Boolean) -> Unit,
    listState: LazyListState,
    scope: CoroutineScope,
    focusedActor: MutableState<CastMember?>,
    lazyListScope: LazyListScope
) {
    // The same list is passed both as items and as cast. The per-index lambda built here reads
    // both.
    val itemContent = ActorItemContent(
        items = cast,
        actorFocusRequesters = focusRequesters,
        isWatchFocusRestorePending = isWatchFocusRestorePending,
        isActorFocusRestorePending = isActorFocusRestorePending,
        actorFocusRestoreTargetIndex = focusedActorIndex,
        resolvedWatchFocusRequester = watchFocus,
        cast = cast,
        goldAccentColor = goldAccentColor,
        focusGreenColor = focusGreenColor,
        compact = compact,
        onActorClick = onActorClick,
        onActorFocusRestoreFinished = onActorFocusRestoreFinished,
        castListState = listState,
        castFocusScope = scope,
        focusedActor = focusedActor
    )
    // LazyRow keys must be unique. extractRealCast removes duplicates by normalized, lowercased
    // name, which also keeps the raw names distinct. Keying by name keeps an item's state attached
    // to its actor when portrait enrichment reorders the list.
    lazyListScope.items(
        count = cast.size,
        key = ActorItemKey({ _, actor -> actor.realName }, cast),
        contentType = ActorItemContentType(cast)
    ) { index -> itemContent(this, index) }
}

/**
 * Matches LocalMovieDetailUiScale's default, so an unusable computed scale renders the design at
 * its native size.
 */
private fun localMovieDetailUiScaleDefault(): Float {
    return 1f
}

// Fixed-size detail layout: back button, poster with hero panel, and the distribution section.
@Composable
private fun MovieDetailFixedLayout(
    movie: XtreamMovie,
    posterImage: String,
    title: String,
    year: String,
    duration: String,
    format: String,
    rating: String,
    genre: String,
    plot: String,
    director: String,
    releaseDate: String,
    country: String,
    favoriteValue: String,
    isFavorite: Boolean,
    trailerUrl: String?,
    cast: List<CastMember>,
    isMovieInfoLoading: Boolean,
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
    actorFocusRestoreName: String?,
    actorFocusRestoreRequest: Int,
    isActorFocusRestorePending: Boolean,
    isWatchFocusRestorePending: Boolean,
    onActorFocusRestoreFinished: (Boolean) -> Unit,
    onActorClick: (CastMember) -> Unit,
    onWatchClick: (XtreamMovie) -> Unit,
    onTrailerClick: (String?) -> Unit,
    onToggleFavorite: () -> Unit,
    onBackClick: () -> Unit
) {
    val uiScale = LocalMovieDetailUiScale.current

    // Scales a design-size value by the current UI scale.
    val scaleDp: (Float) -> Dp = remember(uiScale) { { value: Float -> (value * uiScale).dp } }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // While either restore is pending, back cannot take focus, so a stray focus move cannot
        // land on it during the restore. Pressing down always goes to the watch button.
        val backFocusProperties: FocusProperties.() -> Unit =
            remember(isActorFocusRestorePending, isWatchFocusRestorePending, watchFocusRequester) {
                {
                    canFocus = !isActorFocusRestorePending && !isWatchFocusRestorePending
                    down = watchFocusRequester
                }
            }

        // Placed at (40, 36) design units and 56 units square. zIndex 10 draws it above the hero
        // row that overlaps the same corner.
        MovieDetailBackButton(
            modifier = Modifier
                .focusRequester(backFocusRequester)
                .focusProperties(backFocusProperties)
                .padding(start = scaleDp(40f), top = scaleDp(36f))
                .zIndex(10f),
            goldAccent = goldAccent,
            goldBright = goldBright,
            focusGreen = focusGreen,
            glassBorder = glassBorder,
            buttonSize = scaleDp(56f),
            onClick = onBackClick
        )

        // Horizontal budget: poster 360 + gap 36 + panel 1024 = 1420, exactly the row width. The
        // row starts at y = 90 and is 585 tall, so it ends at 675.
        Row(
            modifier = Modifier
                .padding(start = scaleDp(100f), top = scaleDp(90f))
                .width(scaleDp(1420f))
                .height(scaleDp(585f)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            MoviePoster(
                movie = movie,
                imageUrl = posterImage,
                width = scaleDp(360f),
                height = scaleDp(540f),
                goldAccent = goldAccent,
                goldBright = goldBright
            )

            Spacer(modifier = Modifier.width(scaleDp(36f)))

            // Both click lambdas are remembered so the panel gets stable instances across
            // recompositions.
            MovieHeroContentPanel(
                title = title,
                year = year,
                duration = duration,
                format = format,
                rating = rating,
                genre = genre,
                plot = plot,
                director = director,
                releaseDate = releaseDate,
                country = country,
                favoriteValue = favoriteValue,
                playlistId = movie.stream_id.toString(),
                isFavorite = isFavorite,
                trailerUrl = trailerUrl,
                modifier = Modifier
                    .width(scaleDp(1024f))
                    .height(scaleDp(575f)),
                goldAccent = goldAccent,
                goldBright = goldBright,
                focusGreen = focusGreen,
                textGray = textGray,
                glassBorder = glassBorder,
                compact = false,
                hasCast = cast.isNotEmpty(),
                backFocusRequester = backFocusRequester,
                watchFocusRequester = watchFocusRequester,
                trailerFocusRequester = trailerFocusRequester,
                favoriteFocusRequester = favoriteFocusRequester,
                firstActorFocusRequester = firstActorFocusRequester,
                isActorFocusRestorePending = isActorFocusRestorePending,
                isWatchFocusRestorePending = isWatchFocusRestorePending,
                onWatchClick = remember(onWatchClick, movie) { { onWatchClick(movie) } },
                onTrailerClick = remember(trailerUrl, onTrailerClick) { { onTrailerClick(trailerUrl) } },
                onToggleFavorite = onToggleFavorite
            )
        }

        // Starts at y = 680, just under the hero row's 675 bottom edge, and its 190 height ends at
        // 870 on the 900-unit canvas.
        DistributionSection(
            cast = cast,
            goldAccentColor = goldAccent,
            focusGreenColor = focusGreen,
            isLoading = isMovieInfoLoading,
            firstActorFocusRequester = firstActorFocusRequester,
            watchFocusRequester = watchFocusRequester,
            actorFocusRestoreName = actorFocusRestoreName.orEmpty(),
            actorFocusRestoreRequest = actorFocusRestoreRequest,
            isActorFocusRestorePending = isActorFocusRestorePending,
            isWatchFocusRestorePending = isWatchFocusRestorePending,
            onActorFocusRestoreFinished = onActorFocusRestoreFinished,
            onActorClick = onActorClick,
            modifier = Modifier
                .padding(start = scaleDp(100f), top = scaleDp(680f))
                .width(scaleDp(1420f))
                .height(scaleDp(190f))
        )
    }
}

/**
 * Blocks left, right and up moves outright and sends down to scrollFocusRequester. The node is
 * focusable only while neither cover nor loadingMore is true.
 */
internal fun applyFocusProperties(
    cover: Boolean,
    loadingMore: Boolean,
    scrollFocusRequester: FocusRequester,
    focusProperties: FocusProperties
) {
    focusProperties.canFocus = !cover && !loadingMore
    focusProperties.left = FocusRequester.Cancel
    focusProperties.right = FocusRequester.Cancel
    focusProperties.up = FocusRequester.Cancel
    focusProperties.down = scrollFocusRequester
}

internal fun invokeOnMovie(onMovie: (XtreamMovie) -> Unit, movie: XtreamMovie) {
    onMovie(movie)
}

/**
 * Adapts a nullable URL to a callback that takes a non-null one. A null URL drops the click
 * without calling forward.
 */
internal fun invokeIfNotNull(url: String?, forward: (String) -> Unit) {
    if (url != null) forward(url)
}

@Composable
private fun MoviePoster(
    movie: XtreamMovie,
    imageUrl: String,
    width: Dp,
    height: Dp,
    goldAccent: Color,
    goldBright: Color
) {
    val scale = LocalMovieDetailUiScale.current
    // Scales a base size by the detail screen's UI scale
    val s: (Float) -> Dp = remember(scale) { { (scale * it).dp } }

    val shape = RoundedCornerShape(s(20f))

    // The shadow is drawn unclipped outside the shape. Border and background come next, and the
    // final clip keeps the image inside the rounded corners. ContentScale.Fit can leave bands that
    // show the dark background.
    Box(
        modifier = Modifier
            .width(width)
            .height(height)
            .shadow(
                elevation = s(24f),
                shape = shape,
                clip = false,
                spotColor = goldAccent.copy(alpha = 0.25f)
            )
            .border(
                width = s(1.5f),
                brush = Brush.verticalGradient(
                    listOf(
                        goldBright.copy(alpha = 0.85f),
                        Color.White.copy(alpha = 0.10f)
                    )
                ),
                shape = shape
            )
            .background(Color(0xFF08080A), shape)
            .clip(shape)
    ) {
        val context = androidx.compose.ui.platform.LocalContext.current
        // No crossfade: cover swaps are instant.
        val req = coil.request.ImageRequest.Builder(context)
            .data(imageUrl)
            .crossfade(false)
            .build()

        // Fit keeps the whole cover visible at its own aspect ratio inside the 360 x 540 frame.
        coil.compose.AsyncImage(
            model = req,
            contentDescription = movie.name,
            modifier = Modifier.fillMaxSize(),
            contentScale = androidx.compose.ui.layout.ContentScale.Fit
        )

        // Inner glass sheen
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Color.White.copy(alpha = 0.05f),
                            Color.Transparent,
                            Color.Black.copy(alpha = 0.4f)
                        )
                    )
                )
        )
    }
}

/**
 * Hero panel with title, underline, badges, genre, plot, metadata strip and action buttons.
 * Arrow-key focus among the three buttons is wired explicitly: up goes to back, and left and right
 * depend on whether a trailer button exists. Down goes to the first actor only when hasCast is
 * true. The compact flag is only forwarded to the badges and buttons.
 */
@Composable
private fun MovieHeroContentPanel(
    title: String,
    year: String,
    duration: String,
    format: String,
    rating: String,
    genre: String,
    plot: String,
    director: String,
    releaseDate: String,
    country: String,
    favoriteValue: String,
    playlistId: String,
    isFavorite: Boolean,
    trailerUrl: String?,
    modifier: Modifier = Modifier,
    goldAccent: Color,
    goldBright: Color,
    focusGreen: Color,
    textGray: Color,
    glassBorder: Color,
    compact: Boolean,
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
    val language = LocalDomLanguageController.current.language
    val uiScale = LocalMovieDetailUiScale.current
    // Only calls with parentheses use these scaled helpers. Inside the body, this.dp and .sp
    // without parentheses still resolve to Compose's unscaled extension properties, so 24f.dp() is
    // scaled and 24f.dp is not.
    fun Float.dp(): Dp = (this * uiScale).dp
    fun Float.sp(): TextUnit = (this * uiScale).sp
    val panelShape = RoundedCornerShape(24f.dp())
    // The year is removed before cleaning, so a title carrying the same year as the badge does not
    // show it twice.
    val safeTitle = cleanMovieTitleForDisplay(removeDuplicatedTrailingYear(title, year))
    // Example: a 25-character title is over 20 but within 32, so it gets 46 units.
    val titleTextSize = resolveHeroTitleFontSize(safeTitle)
    // Measured title width in pixels; the underline below the title follows it.
    val heroTitleWidth = remember(safeTitle, titleTextSize) { mutableStateOf(0f) }
    // Pixels are converted to dp with the current density. The width starts at 0, so the underline
    // is invisible until the first text layout, and it resets when the title or font size changes.
    val heroTitleUnderlineWidth = with(LocalDensity.current) {
        heroTitleWidth.value.toDp()
    }

    // The padding comes after the shadow, border and background, so it insets the content inside
    // the drawn panel instead of shrinking the panel.
    Column(
        modifier = modifier
            .shadow(18f.dp(), panelShape, clip = false, spotColor = Color.Black)
            .border(
                1f.dp(),
                Brush.verticalGradient(listOf(Color.White.copy(alpha = 0.25f), Color.White.copy(alpha = 0.05f))),
                panelShape
            )
            .background(
                Brush.horizontalGradient(listOf(Color(0xC0121218), Color(0xA60C0C10))),
                panelShape
            )
            .padding(
                start = 44f.dp(),
                top = 32f.dp(),
                end = 44f.dp(),
                bottom = 28f.dp()
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The fixed 100-unit box keeps the rows below in place whatever the title's height.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(100f.dp()),
            contentAlignment = Alignment.CenterStart
        ) {
            // With softWrap false, a second line starts only at an explicit line break. Long
            // titles are cut with an ellipsis rather than wrapped.
            Text(
                text = safeTitle.uppercase(Locale.ROOT),
                color = Color.White,
                fontSize = titleTextSize.sp(),
                fontWeight = FontWeight.Black,
                lineHeight = (titleTextSize + 4f).sp(),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                onTextLayout = { result -> heroTitleWidth.value = result.size.width.toFloat() }
            )
        }

        Box(
            modifier = Modifier
                .width(heroTitleUnderlineWidth)
                .height(2.5f.dp())
                .shadow(6f.dp(), RoundedCornerShape(50f.dp()), clip = false, spotColor = goldBright.copy(alpha = 0.55f))
                .background(
                    Brush.horizontalGradient(
                        listOf(
                            goldAccent.copy(alpha = 0.55f),
                            goldBright.copy(alpha = 0.95f),
                            goldAccent.copy(alpha = 0.55f)
                        )
                    ),
                    RoundedCornerShape(50f.dp())
                )
        )

        Spacer(modifier = Modifier.height(18f.dp()))

        // Widths: 105 + 125 + 95 + 100 + 245 = 670 plus four 14-unit gaps is 726. With the
        // favorite badge it is 790 plus five gaps, 860, which fits the panel's 936-unit inner
        // width (1024 minus 88 of padding).
        Row(
            modifier = Modifier.height(44f.dp()),
            horizontalArrangement = Arrangement.spacedBy(14f.dp()),
            verticalAlignment = Alignment.CenterVertically
        ) {
            PremiumBadge(Icons.Outlined.CalendarToday, year, width = 105f.dp(), compact = compact)
            PremiumBadge(Icons.Outlined.Schedule, duration, width = 125f.dp(), compact = compact)
            PremiumBadge(Icons.Outlined.Description, format, width = 95f.dp(), compact = compact)
            PremiumBadge(Icons.Outlined.Star, rating, goldBright, width = 100f.dp(), compact = compact)
            // The favorite badge is skipped only when the value is exactly "—". Any other text,
            // including the yes or no labels, shows it.
            if (favoriteValue != "—") {
                val favoriteBadgeText = "${domUiLabel(language, DomTextKey.FAVORITE_LABEL, "FAV")}: $favoriteValue"
                PremiumBadge(Icons.Outlined.Favorite, favoriteBadgeText, Color(0xFFFF4B4B), width = 120f.dp(), compact = compact)
            }
            PremiumBadge(Icons.Outlined.Movie, "${domText(language, DomTextKey.LIST_INFO)} : $playlistId", goldBright, width = 245f.dp(), compact = compact)
        }

        Spacer(modifier = Modifier.height(16f.dp()))

        Text(
            text = normalizeDisplayText(genre),
            color = goldBright,
            fontSize = 18f.sp(),
            fontWeight = FontWeight.Bold,
            letterSpacing = 1f.sp(),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false
        )

        Spacer(modifier = Modifier.height(14f.dp()))

        // Three 32-unit lines need 96 units, so the 104-unit box holds them with a little margin.
        // With softWrap false, only explicit line breaks create the extra lines.
        Text(
            text = normalizeDisplayText(plot),
            color = textGray,
            fontSize = 22f.sp(),
            lineHeight = 32f.sp(),
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            modifier = Modifier
                .fillMaxWidth()
                .height(104f.dp())
        )

        Spacer(modifier = Modifier.height(24f.dp()))

        // The strip is 68 units tall. The three items share the width equally through weight, and
        // the 42-unit dividers sit between them.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(68f.dp())
                .border(
                    1.2f.dp(),
                    Color(0xFF526176).copy(alpha = 0.72f),
                    RoundedCornerShape(12f.dp())
                )
                .background(
                    Brush.horizontalGradient(listOf(Color(0xE6121927), Color(0xE20C1320))),
                    RoundedCornerShape(12f.dp())
                )
                .padding(horizontal = 14f.dp(), vertical = 0.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            PremiumMetadataMenuItem(Modifier.weight(1f), domText(language, DomTextKey.DIRECTOR_LABEL), director, Icons.Outlined.Videocam, goldAccent)
            MetadataVerticalDivider()
            PremiumMetadataMenuItem(Modifier.weight(1f), domText(language, DomTextKey.RELEASE_DATE_LABEL), releaseDate, Icons.Outlined.CalendarToday, goldAccent)
            MetadataVerticalDivider()
            PremiumMetadataMenuItem(Modifier.weight(1f), domText(language, DomTextKey.COUNTRY_LABEL), country, Icons.Outlined.Flag, goldAccent)
        }

        // The weighted spacer takes whatever height the fixed 575-unit panel has left, pinning the
        // button row to the bottom.
        Spacer(modifier = Modifier.height(18f.dp()))
        Spacer(modifier = Modifier.weight(1f))

        // Decides both whether the trailer button exists and how the neighbouring buttons link
        // their focus, so the links never point at a detached requester.
        val hasTrailer = !trailerUrl.isNullOrBlank()
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(20f.dp()),
            verticalAlignment = Alignment.CenterVertically
        ) {
            PremiumActionButton(
                modifier = Modifier
                    .focusRequester(watchFocusRequester)
                    .focusProperties {
                        // Only an actor restore blocks the watch button. During a watch restore it
                        // is the target, so it must stay focusable.
                        if (isActorFocusRestorePending) canFocus = false
                        up = backFocusRequester
                        if (hasTrailer) {
                            right = trailerFocusRequester
                        } else {
                            right = favoriteFocusRequester
                        }
                        // Without a cast there is no down link, and the default focus search
                        // decides instead.
                        if (hasCast) down = firstActorFocusRequester
                    },
                icon = Icons.Filled.PlayArrow,
                text = domText(language, DomTextKey.WATCH_NOW),
                primary = true,
                goldAccent = goldAccent,
                goldBright = goldBright,
                focusGreen = focusGreen,
                glassBorder = glassBorder,
                compact = compact,
                onClick = onWatchClick
            )

            // When absent, trailerFocusRequester stays unattached, which is why the other buttons
            // route around it using hasTrailer.
            if (hasTrailer) {
                PremiumActionButton(
                    modifier = Modifier
                        .focusRequester(trailerFocusRequester)
                        .focusProperties {
                            // Not focusable during either restore, so a restore cannot be
                            // intercepted by this button.
                            if (isActorFocusRestorePending || isWatchFocusRestorePending) canFocus = false
                            up = backFocusRequester
                            left = watchFocusRequester
                            right = favoriteFocusRequester
                            if (hasCast) down = firstActorFocusRequester
                        },
                    icon = Icons.Outlined.PlayCircleOutline,
                    text = domCatalogueLabel(DomCatalogueTextKey.TRAILER, "BANDE-ANNONCE"),
                    primary = false,
                    goldAccent = goldAccent,
                    goldBright = goldBright,
                    focusGreen = focusGreen,
                    glassBorder = glassBorder,
                    compact = compact,
                    onClick = onTrailerClick
                )
            }

            PremiumActionButton(
                modifier = Modifier
                    .focusRequester(favoriteFocusRequester)
                    .focusProperties {
                        // Same rule as the trailer button: refuses focus while any restore is
                        // pending.
                        if (isActorFocusRestorePending || isWatchFocusRestorePending) canFocus = false
                        up = backFocusRequester
                        if (hasTrailer) {
                            left = trailerFocusRequester
                        } else {
                            left = watchFocusRequester
                        }
                        if (hasCast) down = firstActorFocusRequester
                    },
                icon = if (isFavorite) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
                iconTint = if (isFavorite) Color(0xFFFF334D) else Color.Black,
                text = if (isFavorite) domUiLabel(DomTextKey.REMOVE_FROM_FAVORITES, "RETIRER FAVORI") else domText(language, DomTextKey.FAVORITE_LABEL),
                primary = false,
                goldAccent = goldAccent,
                goldBright = goldBright,
                focusGreen = focusGreen,
                glassBorder = glassBorder,
                compact = compact,
                onClick = onToggleFavorite
            )
        }
    }
}

private var MutableState<Float>.widthValue: Float
    get() = value
    set(newValue) { value = newValue }

// Stores the width of the widest laid-out line, updating only when it changes.
private fun MutableState<Float>.measureLongestLine(layoutResult: TextLayoutResult) {
    val measuredWidth = (0 until layoutResult.lineCount).maxOfOrNull { line ->
        layoutResult.getLineRight(line) - layoutResult.getLineLeft(line)
    } ?: 0f
    if (widthValue != measuredWidth) widthValue = measuredWidth
}

private fun FocusProperties.focusFirstLayout(
    showTrailer: Boolean,
    hasPrimary: Boolean,
    heroButtonRequester: FocusRequester,
    saveButtonRequester: FocusRequester,
    genreFirstRequester: FocusRequester,
    canMoveFromSecondRow: Boolean,
    secondRowPrimaryRequester: FocusRequester
) {
    canFocus = !showTrailer
    left = FocusRequester.Cancel
    right = if (hasPrimary) heroButtonRequester else saveButtonRequester
    up = genreFirstRequester
    down = if (canMoveFromSecondRow) secondRowPrimaryRequester else FocusRequester.Cancel
}

private fun FocusProperties.focusSecondLayout(
    showTrailer: Boolean,
    hasPrimary: Boolean,
    heroButtonRequester: FocusRequester,
    saveButtonRequester: FocusRequester,
    genreFirstRequester: FocusRequester,
    canMoveFromSecondRow: Boolean,
    secondRowPrimaryRequester: FocusRequester
) {
    canFocus = !showTrailer && !hasPrimary
    left = heroButtonRequester
    right = saveButtonRequester
    up = genreFirstRequester
    down = if (canMoveFromSecondRow) secondRowPrimaryRequester else FocusRequester.Cancel
}

private fun FocusProperties.focusThirdLayout(
    showTrailer: Boolean,
    trailerButtonHidden: Boolean,
    showInSecondRowTail: Boolean,
    heroButtonRequester: FocusRequester,
    saveButtonRequester: FocusRequester,
    genreFirstRequester: FocusRequester,
    canMoveFromSecondRow: Boolean,
    secondRowPrimaryRequester: FocusRequester
) {
    canFocus = !showTrailer && !trailerButtonHidden
    left = if (showInSecondRowTail) heroButtonRequester else saveButtonRequester
    right = FocusRequester.Cancel
    up = genreFirstRequester
    down = if (canMoveFromSecondRow) secondRowPrimaryRequester else FocusRequester.Cancel
}

/**
 * Icon followed by a label over a value. Both lines are a single line, so long values end in an
 * ellipsis rather than growing the strip.
 */
@Composable
private fun PremiumMetadataMenuItem(
    modifier: Modifier = Modifier,
    label: String,
    value: String,
    icon: ImageVector,
    accentColor: Color
) {
    val scale = LocalMovieDetailUiScale.current
    // Sizes scaled by the current detail-screen UI scale.
    val scaledDp = remember(scale) { { size: Float -> (size * scale).dp } }
    val scaledSp = remember(scale) { { size: Float -> (size * scale).sp } }
    Row(
        modifier = modifier
            .padding(horizontal = scaledDp(12f)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(scaledDp(24f)),
            tint = accentColor
        )

        Spacer(modifier = Modifier.width(scaledDp(12f)))

        // The weight gives the text column the width left after the icon, and that limit is what
        // makes the ellipsis apply.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {
            // Uppercased with the root locale, so the result does not depend on the device
            // language.
            Text(
                text = normalizeDisplayText(label).uppercase(Locale.ROOT),
                color = Color.White,
                fontSize = scaledSp(14f),
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = scaledSp(0.45f),
                lineHeight = scaledSp(14f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )

            Spacer(modifier = Modifier.height(scaledDp(4f)))

            Text(
                text = normalizeDisplayText(value),
                color = Color.White.copy(alpha = 0.58f),
                fontSize = scaledSp(14f),
                fontWeight = FontWeight.Medium,
                lineHeight = scaledSp(14f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

@Composable
private fun MetadataVerticalDivider() {
    val scale = LocalMovieDetailUiScale.current
    val scaledDp = remember(scale) { { size: Float -> (size * scale).dp } }
    Box(
        modifier = Modifier
            .width(scaledDp(1f))
            .height(scaledDp(42f))
            .background(Color.White.copy(alpha = 0.16f))
    )
}

/**
 * Focusable, clickable pill between 150 and 300 units wide and 62 tall. The caller's
 * focusRequester and focusProperties come first in modifier, ahead of this chain's focusable(), so
 * they bind to this button's focus target.
 */
@Composable
private fun PremiumActionButton(
    modifier: Modifier = Modifier,
    icon: ImageVector,
    iconTint: Color = Color.Black,
    text: String,
    primary: Boolean,
    goldAccent: Color,
    goldBright: Color,
    focusGreen: Color,
    glassBorder: Color,
    compact: Boolean,
    onClick: () -> Unit
) {
    val uiScale = LocalMovieDetailUiScale.current
    val dp = remember(uiScale) { { value: Float -> (value * uiScale).dp } }
    val sp = remember(uiScale) { { value: Float -> (value * uiScale).sp } }
    // Remembered without a key, so the focused look survives recomposition and follows only focus
    // events.
    var isFocused by remember { mutableStateOf(false) }
    val interactionSource = remember { MutableInteractionSource() }
    // A remembered lambda keeps the onFocusChanged modifier input stable across recompositions.
    val onFocusChange = remember { { state: FocusState -> isFocused = state.isFocused } }
    val shape = RoundedCornerShape(dp(14f))
    val goldStart = Color(0xFFC08F2F)
    val goldEnd = Color(0xFF96681D)
    val glassStart = Color(0xFFB88429)
    val glassEnd = Color(0xFF855A18)

    // onFocusChanged comes before focusable() in the chain, so it observes this button's own
    // focus. Focused, the border grows from 1.2 to 3.5 units and turns green. Otherwise it uses
    // the first colour of the button's own gradient.
    Box(
        modifier = modifier
            .widthIn(min = dp(150f), max = dp(300f))
            .height(dp(62f))
            .onFocusChanged(onFocusChange)
            .shadow(
                elevation = if (isFocused) dp(6f) else dp(4f),
                shape = shape,
                clip = false,
                spotColor = if (isFocused) focusGreen.copy(alpha = 0.28f) else Color.Black
            )
            .border(
                width = if (isFocused) dp(3.5f) else dp(1.2f),
                color = if (isFocused) focusGreen else if (primary) goldStart else glassStart,
                shape = shape
            )
            .background(
                brush = Brush.horizontalGradient(colors = if (primary) listOf(goldStart, goldEnd) else listOf(glassStart, glassEnd)),
                shape = shape
            )
            .clip(shape)
            .clickable(
                interactionSource = interactionSource,
                indication = LocalIndication.current,
                onClick = onClick
            )
            .focusable(),
        contentAlignment = Alignment.Center
    ) {
        Row(
            modifier = Modifier.padding(horizontal = dp(22f)),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center
        ) {
            // The button label doubles as the icon's content description.
            Icon(icon, text, Modifier.size(dp(26f)), tint = iconTint)
            Spacer(Modifier.width(dp(12f)))
            Text(
                text = text.uppercase(),
                color = Color.Black,
                fontSize = sp(17f),
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = sp(0.6f),
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

// A small bordered pill with an icon and a single-line label.
@Composable
private fun PremiumBadge(
    icon: ImageVector,
    text: String,
    iconTint: Color = Color.White,
    width: Dp,
    compact: Boolean = false
) {
    val scale = LocalMovieDetailUiScale.current
    val scaledDp = remember(scale) { { value: Float -> (value * scale).dp } }
    val scaledSp = remember(scale) { { value: Float -> (value * scale).sp } }
    // width is used as given and not multiplied by the scale, while the height, border,
    // corners and padding all scale. For example, at scale 1.5 the height becomes 66.dp but the
    // width stays what the caller passed.
    Row(
        modifier = Modifier
            .width(width)
            .height(scaledDp(44f))
            .border(
                width = scaledDp(1f),
                color = Color.White.copy(alpha = 0.20f),
                shape = RoundedCornerShape(scaledDp(8f))
            )
            .background(
                Color.Black.copy(alpha = 0.45f),
                RoundedCornerShape(scaledDp(8f))
            )
            .padding(horizontal = scaledDp(10f)),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon and spacing scale with the screen, while the overall width is fixed by the
        // caller.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(scaledDp(18f)),
            tint = iconTint
        )
        Spacer(Modifier.width(scaledDp(6f)))
        // Single line with ellipsis, because the fixed width cannot grow to fit longer text.
        Text(
            text = normalizeDisplayText(text),
            color = Color.White,
            fontSize = scaledSp(14f),
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Cast header and horizontal actor row, or a placeholder text when the cast is empty. It also
 * carries out actor focus restores: it finds the requested actor, scrolls to it and requests
 * focus. A failure is reported through onActorFocusRestoreFinished(false), which lets
 * MovieDetailScreen fall back to the watch button.
 */
@Composable
internal fun DistributionSection(
    cast: List<CastMember>,
    goldAccentColor: Color,
    focusGreenColor: Color,
    isLoading: Boolean = false,
    compact: Boolean = false,
    firstActorFocusRequester: FocusRequester? = null,
    watchFocusRequester: FocusRequester? = null,
    actorFocusRestoreName: String = "",
    actorFocusRestoreRequest: Int = 0,
    isActorFocusRestorePending: Boolean = false,
    isWatchFocusRestorePending: Boolean = false,
    onActorFocusRestoreFinished: (Boolean) -> Unit = {},
    onActorClick: (CastMember) -> Unit = {},
    modifier: Modifier = Modifier
) {
    val scale = LocalMovieDetailUiScale.current
    val scaledDp = remember(scale) { { value: Float -> (value * scale).dp } }
    val scaledSp = remember(scale) { { value: Float -> (value * scale).sp } }
    // When the caller passes no requester, a local one is remembered so the item lists still have
    // a stable target.
    val firstActorFocus = firstActorFocusRequester ?: remember { FocusRequester() }
    val watchFocus = watchFocusRequester ?: remember { FocusRequester() }
    // Handed to the cast items. The restore loop compares it with the expected name to decide
    // whether focus has landed.
    val focusedActor = remember { mutableStateOf<CastMember?>(null) }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()

    // The joined names key the requester list. Portrait-only updates leave it unchanged, so
    // requesters and focus survive enrichment, and only a changed name sequence rebuilds them.
    val castKeys = remember(cast) { cast.joinToString("|") { actor -> actor.realName } }
    // Index 0 reuses the shared first-actor requester. The hero buttons' down links point at it,
    // so pressing down lands on the first actor.
    val focusRequesters = remember(castKeys, firstActorFocus) {
        List(cast.size) { index ->
            if (index == 0) firstActorFocus else FocusRequester()
        }
    }
    val expectedActorKey = remember(actorFocusRestoreName) {
        normalizeActorFocusKey(actorFocusRestoreName)
    }
    // -1 when no name was requested or no actor matches. Both sides go through
    // normalizeActorFocusKey before comparing.
    val focusedActorIndex = remember(castKeys, expectedActorKey) {
        if (expectedActorKey.isBlank()) {
            -1
        } else {
            cast.indexOfFirst { actor -> normalizeActorFocusKey(actor.realName) == expectedActorKey }
        }
    }

    // La liste revient sur l'acteur demandé et lui redonne le focus.
    LaunchedEffect(
        actorFocusRestoreRequest,
        actorFocusRestoreName,
        castKeys,
        isLoading,
        isActorFocusRestorePending,
        focusedActorIndex
    ) {
        // The key list includes the pending flag, so the effect reruns and exits immediately once
        // the restore has finished.
        if (!isActorFocusRestorePending) return@LaunchedEffect
        // A pending flag without a usable request is closed as a failure right away.
        if (actorFocusRestoreRequest <= 0 || actorFocusRestoreName.isBlank()) {
            onActorFocusRestoreFinished(false)
            return@LaunchedEffect
        }

        // While metadata is loading an empty cast just waits. The effect reruns when isLoading or
        // castKeys change, and reports failure only if loading ends with no cast.
        if (cast.isEmpty()) {
            if (!isLoading) onActorFocusRestoreFinished(false)
            return@LaunchedEffect
        }

        // A missing actor is treated the same way: the effect waits during loading and fails
        // afterwards.
        if (focusedActorIndex < 0) {
            if (!isLoading) onActorFocusRestoreFinished(false)
            return@LaunchedEffect
        }

        // Scrolling only when the item is off-screen avoids jumping the row when the actor is
        // already visible.
        val actorAlreadyVisible = listState.layoutInfo.visibleItemsInfo.any {
            it.index == focusedActorIndex
        }
        if (!actorAlreadyVisible) runCatching { listState.scrollToItem(focusedActorIndex) }

        // Up to three focus attempts about one frame apart. Success is judged by the actor the
        // items report as focused, not by requestFocus's return value.
        repeat(3) {
            runCatching { focusRequesters[focusedActorIndex].requestFocus() }
            delay(16)
            // On a match this effect returns without reporting anything itself.
            if ((focusedActor.value?.realName?.let(::normalizeActorFocusKey) ?: "") == expectedActorKey) return@LaunchedEffect
        }

        // Reached after three attempts without a match. Reporting failure lets MovieDetailScreen's
        // fallback focus the watch button.
        onActorFocusRestoreFinished(false)
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Vertical budget: 30 for the header, 14 of gap and 145 for the row makes 189, inside the
        // 190 units the layout gives this section.
        Row(
            modifier = Modifier.fillMaxWidth().height(scaledDp(30f)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(Modifier.width(scaledDp(5f)).height(scaledDp(24f)).background(Brush.verticalGradient(listOf(Color(0xFFFFD978), goldAccentColor)), RoundedCornerShape(scaledDp(50f))))
            Spacer(modifier = Modifier.width(scaledDp(12f)))
            Text(domUiLabel(DomTextKey.CAST_LABEL, "CASTING"), color = Color.White, fontSize = scaledSp(19f), fontWeight = FontWeight.Black, letterSpacing = scaledSp(1.2f), maxLines = 1)
        }
        Spacer(modifier = Modifier.height(scaledDp(14f)))

        if (cast.isNotEmpty()) {
            LazyRow(
                modifier = Modifier.fillMaxWidth().height(scaledDp(145f)),
                state = listState,
                horizontalArrangement = Arrangement.spacedBy(scaledDp(24f))
            ) {
                distributionRowContent(
                    cast = cast,
                    focusRequesters = focusRequesters,
                    isWatchFocusRestorePending = isWatchFocusRestorePending,
                    isActorFocusRestorePending = isActorFocusRestorePending,
                    focusedActorIndex = focusedActorIndex,
                    watchFocus = watchFocus,
                    goldAccentColor = goldAccentColor,
                    focusGreenColor = focusGreenColor,
                    compact = compact,
                    onActorClick = onActorClick,
                    onActorFocusRestoreFinished = onActorFocusRestoreFinished,
                    listState = listState,
                    scope = scope,
                    focusedActor = focusedActor,
                    lazyListScope = this
                )
            }
        } else {
            // The empty state shows a loading message while metadata is loading and the
            // unavailable message after that.
            Box(Modifier.fillMaxWidth().height(scaledDp(120f)), contentAlignment = Alignment.CenterStart) {
                Text(
                    if (isLoading) domText(LocalDomLanguageController.current.language, DomTextKey.LOADING_GENERIC) else domCatalogueLabel(DomCatalogueTextKey.CAST_UNAVAILABLE, "Casting indisponible"),
                    color = Color.White.copy(0.5f),
                    fontSize = scaledSp(16f),
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }
}

// Shows one cast member: the portrait (image or initials fallback), then the actor's name and character.
@Composable
internal fun ActorItem(
    actor: CastMember,
    goldAccentColor: Color,
    focusGreenColor: Color,
    compact: Boolean = false,
    modifier: Modifier = Modifier,
    onClick: (CastMember) -> Unit = {},
    onFocusChangedActor: (CastMember, Boolean) -> Unit = { _, _ -> }
) {
    val uiScale = LocalMovieDetailUiScale.current
    val scaledDp = remember(uiScale) { { value: Float -> (value * uiScale).dp } }
    val scaledSp = remember(uiScale) { { value: Float -> (value * uiScale).sp } }

    // When the portrait service bumps this epoch, the displayed URL is recomputed and the image
    // reloads.
    val portraitRefreshEpoch by WikimediaCastApi.hostedPortraitRefreshEpoch.collectAsState()
    val displayedPortraitUrl = remember(actor.imageUrl, portraitRefreshEpoch) {
        WikimediaCastApi.hostedPortraitDisplayUrl(actor.imageUrl, portraitRefreshEpoch)
    }

    var localFocused by remember { mutableStateOf(false) }
    val interactionSource = remember { MutableInteractionSource() }

    // Each item is 140 units wide. The portrait is 86 units inside a halo box 8 units larger, 94
    // at scale 1.
    val itemWidth = scaledDp(140f)
    val portraitSize = scaledDp(86f)

    // onFocusChanged sits before focusable(), so it sees this item's focus and reports each change
    // to the caller along with the actor.
    Column(
        modifier = modifier
            .width(itemWidth)
            .onFocusChanged {
                localFocused = it.isFocused
                onFocusChangedActor(actor, it.isFocused)
            }
            .clickable(interactionSource = interactionSource, indication = null) { onClick(actor) }
            .focusable(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .size(scaledDp(8f) + portraitSize)
                .shadow(
                    elevation = scaledDp(if (localFocused) 4f else 2f),
                    shape = CircleShape,
                    clip = false,
                    spotColor = if (localFocused) focusGreenColor.copy(alpha = 0.22f) else Color.Black
                )
                .background(
                    color = if (localFocused) focusGreenColor.copy(alpha = 0.06f) else Color.Transparent,
                    shape = CircleShape
                ),
            contentAlignment = Alignment.Center
        ) {
            // Keyed on the URL, so a new URL, for example after an epoch refresh, tries loading
            // again instead of staying on initials.
            var imageLoadFailed by remember(displayedPortraitUrl) { mutableStateOf(false) }
            if (displayedPortraitUrl.isNotBlank() && !imageLoadFailed) {
                val ctx = LocalContext.current
                AsyncImage(
                    model = ImageRequest.Builder(ctx)
                        .data(displayedPortraitUrl)
                        .crossfade(false)
                        .apply {
                                // Only Wikimedia hosts receive an identifying User-Agent header.
                                // Other hosts get the image loader's default headers.
                                if (isWikimediaImageUrl(displayedPortraitUrl)) {
                                    setHeader("User-Agent", "DFPlayerPro/1.0.0 (contact: player@mail.example) Android")
                                }
                            }
                        .build(),
                    contentDescription = buildActorPortraitContentDescription(actor),
                    modifier = Modifier
                        .size(portraitSize)
                        .clip(CircleShape)
                        .border(
                            width = scaledDp(if (localFocused) 3f else 1.5f),
                            color = if (localFocused) focusGreenColor else goldAccentColor.copy(alpha = 0.8f),
                            shape = CircleShape
                        )
                        .background(Color(0xFF1A1A1A)),
                    onError = { imageLoadFailed = true },
                    contentScale = ContentScale.Crop
                )
            } else {
                // Same size, clip and border as the image, so swapping between image and initials
                // does not shift the layout.
                Box(
                    modifier = Modifier
                        .size(portraitSize)
                        .clip(CircleShape)
                        .border(
                            width = scaledDp(if (localFocused) 3f else 1.5f),
                            color = if (localFocused) focusGreenColor else goldAccentColor.copy(alpha = 0.8f),
                            shape = CircleShape
                        )
                        .background(Brush.verticalGradient(listOf(Color(0xFF2A2620), Color(0xFF141414)))),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = buildInitials(actor.realName),
                        color = if (localFocused) focusGreenColor else Color.White,
                        fontSize = scaledSp(20f),
                        fontWeight = FontWeight.Black
                    )
                }
            }
        }

        Spacer(modifier = Modifier.height(scaledDp(8f)))

        Text(
            text = normalizeDisplayText(actor.realName),
            color = if (localFocused) focusGreenColor else Color.White,
            fontSize = scaledSp(14f),
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            lineHeight = scaledSp(17f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )

        // The fixed height keeps items aligned when a character name is blank.
        Text(
            text = normalizeDisplayText(actor.characterName),
            modifier = Modifier.height(scaledDp(18f)),
            color = goldAccentColor.copy(alpha = 0.85f),
            fontSize = scaledSp(12f),
            fontWeight = FontWeight.Normal,
            textAlign = TextAlign.Center,
            lineHeight = scaledSp(15f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

@Composable
fun MetadataCardsSection(
    director: String,
    releaseDate: String,
    country: String,
    duration: String,
    format: String,
    goldAccentColor: Color,
    focusGreenColor: Color,
    compact: Boolean = false,
    fillAvailableWidth: Boolean = false,
    modifier: Modifier = Modifier
) {
}

@Composable
fun MetadataCard(
    modifier: Modifier = Modifier,
    icon: ImageVector,
    label: String,
    value: String,
    goldAccentColor: Color,
    focusGreenColor: Color,
    compact: Boolean = false
) {
}

/**
 * Verifica se a URL pertence a domínios Wikimedia/Wikipedia.
 */
private fun isWikimediaImageUrl(imageUrl: String): Boolean {
    // A parse failure or a missing host gives a blank host, which matches neither suffix. Suffix
    // matching accepts subdomains of those two domains.
    val host = runCatching { Uri.parse(imageUrl).host.orEmpty() }
        .getOrDefault("")
    return host.endsWith("wikimedia.org", ignoreCase = true) ||
        host.endsWith("wikipedia.org", ignoreCase = true)
}

/**
 * Turns a raw catalogue title into a clean display title by removing leading language tags and
 * trailing quality tags and years.
 */
private fun cleanMovieTitleForDisplay(rawTitle: String): String {
    val normalized = normalizeDisplayText(rawTitle)
    // A title that normalizes to blank returns early with no regex work.
    if (normalized.isBlank()) return ""

    // Runs once. The prefix regex repeats internally, so stacked leading tags go in this single
    // replace.
    var current = normalized
        .replace(LEADING_TECHNICAL_PREFIX_REGEX, "")
        .trim()
    // Strip trailing tags and years repeatedly until the title stops changing
    repeat(8) {
        // Example: "Title 2019 1080p MULTI" loses " MULTI" in the first pass, then " 1080p" and "
        // 2019" in the second, and the third pass finds nothing more, leaving "Title".
        val next = current
            .replace(TRAILING_QUALITY_TAG_REGEX, "")
            .replace(TRAILING_YEAR_REGEX, "")
            .trim()
            .trimEnd(*charArrayOf())
            .trim()
        // return@repeat only ends the current iteration. Once the text is stable the remaining
        // passes recompute the same value, so at most eight tags or years are removed.
        if (next == current) return@repeat
        current = next
    }

    // Example: a title that is only "1080p" is removed entirely, so the normalized original is
    // returned instead.
    return current
        .replace(MULTIPLE_SPACES_REGEX, " ")
        .trim()
        .ifBlank { normalized }
}

private fun removeDuplicatedTrailingYear(title: String, year: String): String {
    val normalizedTitle = normalizeDisplayText(title)
    val normalizedYear = normalizeDisplayText(year)
    // The year must be exactly four characters, so a "—" year or a blank title skips removal.
    if (normalizedTitle.isBlank() || normalizedYear.isBlank() || normalizedYear.length != 4) {
        return normalizedTitle
    }

    val withoutYear = normalizedTitle
        .replace(
            regex = Regex(
                pattern = "" + Regex.escape(normalizedYear) + "",
                option = RegexOption.IGNORE_CASE
            ),
            replacement = ""
        )
        .trim()

    // If removing the year leaves nothing, for example a title that is only the year, the
    // normalized title is kept.
    return withoutYear.ifBlank { normalizedTitle }
}

/**
 * Length bands from 20 to 64 characters. Example: exactly 20 characters gives 52, 21 gives 46, and
 * 65 or more gives 30.
 */
private fun resolveHeroTitleFontSize(title: String): Float {
    return when {
        title.length <= 20 -> 52f
        title.length <= 32 -> 46f
        title.length <= 46 -> 40f
        title.length <= 64 -> 34f
        else -> 30f
    }
}

private fun resolveMovieTrailerUrl(rawValue: String?): String? {
    val value = normalizeDisplayText(rawValue).trim().trim(*charArrayOf())
    // Missing-value placeholders give null, so there is no trailer button.
    if (isMissingMetadataValue(value)) return null

    val candidate = when {
        value.startsWith("http://", ignoreCase = true) ||
            value.startsWith("https://", ignoreCase = true) -> value

        value.startsWith("//") -> "https:$value"

        value.startsWith("", ignoreCase = true) ||
            value.startsWith("youtube.com/", ignoreCase = true) ||
            value.startsWith("", ignoreCase = true) -> "https://$value"

        YOUTUBE_TRAILER_ID_PATTERN.matches(value) -> "https://www.youtube.com/watch?v=$value"

        else -> return null
    }

    // The final check accepts only http or https with a non-blank host. A Uri parse failure counts
    // as rejection.
    return candidate.takeIf {
        runCatching {
            val uri = Uri.parse(it)
            val scheme = uri.scheme.orEmpty()
            val host = uri.host.orEmpty()
            (scheme.equals("http", ignoreCase = true) || scheme.equals("https", ignoreCase = true)) &&
                host.isNotBlank()
        }.getOrDefault(false)
    }
}

private fun resolveMovieImageUrl(rawValue: String?): String? {
    val value = rawValue?.trim().orEmpty()
    // Blank values and the literal text null, in any case, mean no image.
    if (value.isBlank() || value.equals("null", ignoreCase = true)) return null

    return when {
        value.startsWith("http://", ignoreCase = true) ||
            value.startsWith("https://", ignoreCase = true) -> value

        value.startsWith("//") -> "https:$value"
        value.startsWith("/") -> "https://image.tmdb.org/t/p/original$value"
        else -> value
    }
}

internal fun normalizeDisplayText(rawValue: String?): String {
    val originalValue = rawValue?.trim().orEmpty()
    // Null, blank and the literal text null all collapse to the same result, which callers test
    // with isBlank.
    if (originalValue.isBlank() || originalValue.equals("null", ignoreCase = true)) return ""

    var current = originalValue
    // Repair UTF-8 text that was mis-decoded as Windows-1252 (at most two passes)
    repeat(2) {
        if (!current.looksLikeMojibake()) return@repeat

        val repaired = runCatching {
            // The text's characters are turned back into their Windows-1252 bytes, and those bytes
            // are decoded as UTF-8.
            String(current.toByteArray(WINDOWS_1252), Charsets.UTF_8)
        }.getOrNull().orEmpty()

        // A repair is rejected when it is blank, unchanged, or contains U+FFFD, the marker of
        // invalid UTF-8. Rejected text stays as it was, and two passes cover text encoded wrongly
        // twice.
        if (repaired.isBlank() || repaired == current || repaired.contains('\uFFFD')) return@repeat
        current = repaired
    }
    return current
}

private fun String.looksLikeMojibake(): Boolean {
    return contains("") || contains("") || contains("") || contains("") || contains("")
}

private fun firstDisplayText(vararg values: String?): String {
    // Returns the first argument that is non-blank after normalization, and a blank result when
    // none is.
    return values.firstNotNullOfOrNull { value ->
        normalizeDisplayText(value).takeIf { it.isNotBlank() }
    }.orEmpty()
}

private fun firstMeaningfulDisplayText(vararg values: String?): String {
    // Unlike firstDisplayText, this also skips placeholder values such as "none", "unknown",
    // "undefined" or "-".
    return values.firstNotNullOfOrNull { value ->
        normalizeDisplayText(value).takeIf { !isMissingMetadataValue(it) }
    }.orEmpty()
}

private fun isMissingMetadataValue(value: String): Boolean {
    // Compared after trimming and lowercasing, so "NULL" and " Unknown " both count as missing.
    val normalized = value.trim().lowercase()
    return normalized.isBlank() ||
        normalized == "null" ||
        normalized == "" ||
        normalized == "" ||
        normalized == "none" ||
        normalized == "unknown" ||
        normalized == "undefined" ||
        normalized == "-" ||
        normalized == ""
}

private fun extractMovieYear(value: String): String? {
    val year = normalizeDisplayText(value)
    if (year.isBlank()) return null
    return Regex("").find(year)?.value
}

private fun formatDurationDisplay(rawValue: String?): String {
    val value = normalizeDisplayText(rawValue)
    if (isMissingMetadataValue(value)) return ""
    // All-zero values such as "0", "00" or "0.0" count as no duration.
    if (value.matches(Regex("^0+(?:[.,]0+)?$")) ||
        value.matches(Regex("")) ||
        value.matches(Regex(""))
    ) {
        return ""
    }
    val parts = value.split(":")
    // Three colon-separated parts are read as hours, minutes and seconds, and the seconds are
    // ignored. Example: "01:45:00" gives hours 1 and minutes 45. Zero parts are left out, and the
    // two parts are joined by a space.
    if (parts.size == 3) {
        val hours = parts[0].toIntOrNull()
        val mins = parts[1].toIntOrNull()
        if (hours != null && mins != null) {
            val sb = StringBuilder()
            if (hours > 0) {
                sb.append(hours)
                sb.append("")
            }
            if (mins > 0) {
                if (sb.isNotEmpty()) sb.append(" ")
                sb.append(mins)
                sb.append("")
            }
            // Reached when both parts are zero, for example "00:00:30", so a placeholder is
            // returned instead of nothing.
            if (sb.isEmpty()) sb.append("")
            return sb.toString()
        }
    }
    // Any other shape, such as "105 min" or "1:45", is shown exactly as normalized.
    return value
}

private fun resolveDurationDisplay(
    duration: String?,
    runtime: JsonElement?,
    episodeRunTime: JsonElement?,
    durationSecs: JsonElement?
): String {
    val explicitDuration = formatDurationDisplay(duration)
    // A usable explicit text wins. Otherwise each JSON field is tried in turn, and each returns
    // null when unusable.
    if (explicitDuration != "") return explicitDuration
    formatJsonDuration(runtime, valueIsSeconds = false)?.let { return it }
    return formatJsonDuration(episodeRunTime, valueIsSeconds = false)
        ?: formatJsonDuration(durationSecs, valueIsSeconds = true)
        ?: ""
}

// This file shows part of the MovieDetailScreen top-level declarations. It covers duration
// formatting, cleanup of rating, country, genre and language text, and cast parsing from
// JSON and plain text. The members below are used here but declared in other parts:
// private val KNOWN_LANGUAGE_LABELS: Set<String>
// private fun resolveMovieImageUrl(rawValue: String?): String?
// fun normalizeDisplayText(rawValue: String?): String
// private fun isMissingMetadataValue(value: String): Boolean
// private fun formatDurationDisplay(rawValue: String): String

// Formats a JSON duration value; plain numbers are read as seconds or minutes.
private fun formatJsonDuration(element: JsonElement?, valueIsSeconds: Boolean): String? {
    if (element == null || element.isJsonNull) return null
    // For arrays, the first element that formats successfully is used. Nested arrays recurse the
    // same way.
    if (element.isJsonArray) {
        return element.asJsonArray.asSequence()
            .mapNotNull { formatJsonDuration(it, valueIsSeconds) }
            .firstOrNull()
    }
    if (!element.isJsonPrimitive) return null
    val text = normalizeDisplayText(runCatching { element.asString }.getOrNull())
    if (isMissingMetadataValue(text)) return null
    // Clock-style values go through the text formatter, whose placeholder result becomes null here
    // so the caller moves to the next field.
    if (text.contains(':')) {
        val formatted = formatDurationDisplay(text)
        return if (formatted != "") formatted else null
    }
    // A number with an optional unit word matching the expected unit. Example: "95 min" gives 95
    // minutes, and "5400" read as seconds gives 1 hour 30 minutes. A unit from the other kind,
    // such as "95 s" where minutes are expected, fails the match.
    val pattern = if (valueIsSeconds)
        Regex("^\\s*(\\d+(?:[.,]\\d+)?)\\s*(?:s|sec|secs|second|seconds)?\\s*$", RegexOption.IGNORE_CASE)
    else
        Regex("^\\s*(\\d+(?:[.,]\\d+)?)\\s*(?:m|min|mins|minute|minutes)?\\s*$", RegexOption.IGNORE_CASE)
    val value = pattern.matchEntire(text)?.groupValues?.getOrNull(1)
        ?.replace(',', '.')
        ?.toDoubleOrNull() ?: return null
    // Only whole, positive, finite numbers are accepted
    if (value.isFinite() && value > 0.0 && value % 1.0 == 0.0) {
        // "95.0" passes the whole-number check and becomes 95. "95.5" and "0" were rejected just
        // above.
        val whole = value.toLong()
        return if (valueIsSeconds) formatDurationFromSeconds(whole) else formatDurationFromMinutes(whole)
    }
    return null
}

private fun formatDurationFromMinutes(totalMinutes: Long): String? {
    if (totalMinutes <= 0L) return null
    // Example: 135 minutes gives hours 2 and minutes 15. 120 minutes shows only the hours part,
    // because zero minutes are left out.
    val hours = totalMinutes / 60L
    val minutes = totalMinutes % 60L
    val text = buildString {
        if (hours > 0L) {
            append(hours)
            append("")
        }
        if (minutes > 0L) {
            if (isNotEmpty()) append(" ")
            append(minutes)
            append("")
        }
    }
    return text.takeIf { it.isNotBlank() }
}

private fun formatDurationFromSeconds(totalSeconds: Long): String? {
    if (totalSeconds <= 0L) return null
    // Example: 5400 gives hours 1 and minutes 30. 3605 gives hours 1 and minutes 0, and its 5
    // seconds are not shown. 45 shows only the seconds.
    val hours = totalSeconds / 3600L
    val minutes = totalSeconds % 3600L / 60L
    val seconds = totalSeconds % 60L
    val text = buildString {
        if (hours > 0L) {
            append(hours)
            append("")
        }
        if (minutes > 0L) {
            if (isNotEmpty()) append(" ")
            append(minutes)
            append("")
        }
        // Seconds are shown only when there are no hours or minutes
        if (hours == 0L && minutes == 0L && seconds > 0L) {
            append(seconds)
            append("")
        }
    }
    return text.takeIf { it.isNotBlank() }
}

private fun formatRatingDisplay(rawValue: String?): String {
    val text = normalizeDisplayText(rawValue)
    if (isMissingMetadataValue(text)) return ""
    // A decimal comma is accepted for parsing. "7,5" parses as 7.5 but is displayed as "7,5", and
    // "0", "12" or non-numbers are rejected.
    val value = text.replace(',', '.').toDoubleOrNull() ?: return ""
    return if (value.isFinite() && value > 0.0 && value <= 10.0) text else ""
}

private fun formatCountryDisplay(rawValue: String?): String {
    val text = normalizeDisplayText(rawValue)
    // Shown only when the value is present and does not look like a list of language names.
    if (!isMissingMetadataValue(text) && !looksLikeLanguageCountryValue(text)) return text
    return ""
}

// True when the value is mostly made of language names rather than countries.
private fun looksLikeLanguageCountryValue(value: String): Boolean {
    val parts = value.split(Regex(""))
        .map { it.trim() }
        .filter { it.isNotBlank() }
    // Rules: a single part counts as a language only if it is a known label. Several parts need at
    // least two known labels, and those must be at least half the parts. Example: 3 parts with 2
    // languages gives 4 >= 3, true. 4 parts with 1 language is false.
    if (parts.isEmpty()) return false
    val languageCount = parts.count { isKnownLanguageLabel(it) }
    if (parts.size == 1) return languageCount == 1
    return languageCount >= 2 && languageCount * 2 >= parts.size
}

private fun isKnownLanguageLabel(rawValue: String): Boolean {
    val label = normalizeDisplayText(rawValue).lowercase(Locale.ROOT).trim().trim(*charArrayOf())
    // A label with " language" or " langue" in it, such as "english language", counts without a
    // set lookup.
    if (label.contains(" language") || label.contains(" langue") ||
        label.contains("") || label.contains("")
    ) return true
    return KNOWN_LANGUAGE_LABELS.contains(label)
}

private fun formatGenreDisplay(rawValue: String?): String {
    val text = normalizeDisplayText(rawValue)
    if (text.isBlank()) return ""
    // Parts are trimmed, blanks dropped and duplicates removed, keeping first-seen order, then
    // uppercased with the root locale.
    return text.split(Regex(""))
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .distinct()
        .joinToString("")
        .uppercase(Locale.ROOT)
}

/**
 * Combines the JSON actor data and the plain cast text into one list of at most 20 members, and
 * returns nothing for null info.
 */
fun extractRealCast(movieInfo: MovieInfo?): List<CastMember> {
    if (movieInfo == null) return emptyList()
    // The JSON members come first, so when the same name appears in both sources, distinctBy keeps
    // the JSON entry with its character and photo. The sort is stable: members with a photo move
    // ahead, each group keeping its order.
    val jsonCast = extractCastMembersFromJson(movieInfo.actorsData)
    val textCast = parseCastText(movieInfo.cast)
    // Drop duplicates by name, put members with a photo first, keep at most 20
    return (jsonCast + textCast)
        .filter { it.realName.isNotBlank() }
        .distinctBy { normalizeDisplayText(it.realName).lowercase(Locale.ROOT) }
        .sortedByDescending { it.imageUrl.isNotBlank() }
        .take(20)
}

private fun extractCastMembersFromJson(element: JsonElement?): List<CastMember> {
    if (element == null || element.isJsonNull) return emptyList()
    // Arrays flatten recursively, and string primitives are parsed as plain cast text. Numbers and
    // booleans yield nothing.
    if (element.isJsonArray) return element.asJsonArray.flatMap { extractCastMembersFromJson(it) }
    if (element.isJsonObject) return extractCastMembersFromObject(element.asJsonObject)
    if (element.isJsonPrimitive && element.asJsonPrimitive.isString) return parseCastText(element.asString)
    return emptyList()
}

/**
 * Reads one actor from an object. Keys are tried in list order, and the first non-blank value
 * wins.
 */
private fun extractCastMembersFromObject(jsonObject: JsonObject): List<CastMember> {
    val name = firstJsonString(
        jsonObject,
        listOf(
            "name", "real_name", "realName", "original_name", "originalName",
            "actor_name", "actorName", "full_name", "fullName"
        )
    )
    val character = firstJsonString(
        jsonObject,
        listOf("character", "character_name", "characterName", "role", "")
    ) ?: ""
    val imageUrl = firstJsonImageUrl(
        jsonObject,
        listOf(
            "profile_path", "profilePath", "profile", "profile_image",
            "profileImage", "profile_image_path", "profileImagePath", "profile_photo", "profilePhoto",
            "profile_url", "profileUrl", "image", "image_url", "imageUrl", "photo", "photo_url", "photoUrl",
            "picture", "picture_url", "pictureUrl", "headshot", "poster_path", "posterPath", "thumbnail", "thumb",
            "avatar"
        )
    ) ?: ""
    // A member is created only when a name normalizes to non-blank. Objects without a name still
    // contribute their nested lists.
    val self = name
        ?.let { normalizeDisplayText(it) }
        ?.takeIf { it.isNotBlank() }
        ?.let { listOf(CastMember(it, normalizeDisplayText(character), imageUrl)) }
        ?: emptyList()
    // Nested cast lists found under common container keys
    val nested = listOf(
        "actors", "actor", "cast", "cast_info",
        "castInfo", "cast_data", "castData", "cast_list", "castList", "actor_list", "actorList", "persons",
        "people", "credits", "credits_cast", "results", "data"
    ).flatMap { key ->
        jsonObject.get(key)?.let { extractCastMembersFromJson(it) } ?: emptyList()
    }
    // An object can yield itself plus everything found under the container keys. Recursion has no
    // depth limit and follows the JSON's own nesting.
    return self + nested
}

private fun firstJsonString(jsonObject: JsonObject, keys: List<String>): String? {
    for (key in keys) {
        val element = jsonObject.get(key)
        // Objects and arrays under a name key are skipped, so the next key in the list is tried.
        if (element == null || element.isJsonNull || !element.isJsonPrimitive) continue
        val text = normalizeDisplayText(runCatching { element.asString }.getOrNull())
        if (text.isNotBlank()) return text
    }
    return null
}

private fun firstJsonImageUrl(jsonObject: JsonObject, keys: List<String>): String? {
    for (key in keys) {
        val element = jsonObject.get(key) ?: continue
        // Primitives are used directly. Objects are searched for size or URL keys, and arrays
        // yield the first element that gives a string.
        val rawUrl = when {
            element.isJsonPrimitive -> runCatching { element.asString }.getOrNull()
            element.isJsonObject -> firstJsonString(
                element.asJsonObject,
                listOf(
                    "original", "original_url", "originalUrl", "url", "src",
                    "path", "file_path", "filePath", "large", "medium", "small"
                )
            )
            element.isJsonArray -> element.asJsonArray.asSequence()
                .mapNotNull { item ->
                    when {
                        item.isJsonPrimitive -> runCatching { item.asString }.getOrNull()
                        item.isJsonObject -> firstJsonString(
                            item.asJsonObject,
                            listOf("original", "url", "src", "path", "file_path", "filePath")
                        )
                        else -> null
                    }
                }
                .firstOrNull()
            else -> null
        }
        val url = resolveMovieImageUrl(rawUrl)
        // A key whose value does not resolve moves the search to the next key. Example:
        // {"profile_path": "/x.jpg"} gives a TMDB original-size URL.
        if (!url.isNullOrBlank()) return url
    }
    return null
}

private fun parseCastText(rawValue: String?): List<CastMember> {
    val text = normalizeDisplayText(rawValue)
    // Each non-blank piece becomes a member with only a name. The character and image stay blank,
    // which sorts these after members with photos.
    if (text.isBlank()) return emptyList()
    // The blank separator is built from its intact copy for the same cast text (SeriesScreen.kt).
    return text.split(ACTOR_SERIES_CAST_SEPARATOR_REGEX)
        .map { it.trim().trim(*charArrayOf()) }
        .filter { it.isNotBlank() }
        .map { CastMember(it, "", "") }
}

private fun normalizeActorFocusKey(actorName: String): String {
    // NFD decomposition separates accents into combining marks before the replacements and
    // lowercasing. The same key is computed for the requested name and for each cast name.
    val decomposed = Normalizer.normalize(actorName, Normalizer.Form.NFD)
    val stripped = Regex("").replace(decomposed, "").lowercase(Locale.ROOT)
    return Regex("").replace(stripped, " ").trim()
}

// Up to two initials from the first letters of the name's words, or "?" when it has none.
private fun buildInitials(name: String): String {
    val words = normalizeDisplayText(name)
        .split(Regex("\\s+"))
        .filter { it.isNotBlank() }
    // A name with three words gives the first letters of the first two, uppercased.
    if (words.isEmpty()) return "?"
    return words
        .take(2)
        .mapNotNull { it.firstOrNull()?.toString() }
        .joinToString(separator = "")
        .uppercase()
}

// Actor name followed by the portrait's attribution details that are present.
private fun buildActorPortraitContentDescription(actor: CastMember): String {
    val source = buildString {
        append(actor.realName)
        // The fixed attribution text is added whenever a source URL is present. License and author
        // follow only when they are non-blank, each separated by a period.
        if (actor.imageSourceUrl.isNotBlank()) append(". Wikimedia Commons")
        if (actor.imageLicense.isNotBlank()) append(". ${actor.imageLicense}")
        if (actor.imageAuthor.isNotBlank()) append(". ${actor.imageAuthor}")
    }
    return source
}

/**
 * Circular back button. The caller's buttonSize sets the outer size, here 56 scaled units, while
 * the icon and border widths scale internally. The default of 42 dp is not scaled. The focus
 * border turns green and grows from 1.5 to 3 units, and the content description is the localized
 * back label.
 */
@Composable
private fun MovieDetailBackButton(
    modifier: Modifier = Modifier,
    goldAccent: Color,
    goldBright: Color,
    focusGreen: Color,
    glassBorder: Color,
    buttonSize: Dp = 42.dp,
    onClick: () -> Unit
) {
    val language = LocalDomLanguageController.current.language
    val uiScale = LocalMovieDetailUiScale.current
    // Converts a base size into dp scaled by the current detail UI scale
    val scaledDp = remember(uiScale) { { value: Float -> (value * uiScale).dp } }
    var isFocused by remember { mutableStateOf(false) }
    val interactionSource = remember { MutableInteractionSource() }

    // onFocusChanged comes before focusable(), so it observes this button's own focus. The
    // caller's focusRequester and focusProperties sit at the start of the chain.
    Box(
        modifier = modifier
            .size(buttonSize)
            .onFocusChanged { isFocused = it.isFocused }
            .background(Color(0xD9121216), CircleShape)
            .border(
                scaledDp(if (isFocused) 3f else 1.5f),
                if (isFocused) focusGreen else goldBright.copy(alpha = 0.7f),
                CircleShape
            )
            .clip(CircleShape)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = { onClick() }
            )
            .focusable(),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = MovieDetailTopReturn,
            contentDescription = domText(language, DomTextKey.BACK),
            modifier = Modifier.size(scaledDp(28f)),
            tint = Color.White
        )
    }
}
