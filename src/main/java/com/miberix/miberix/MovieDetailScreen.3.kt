/*
 * Renders a full-screen movie detail view on a fixed 1600x900 reference canvas, scaled uniformly
 * to fit whatever space the parent gives. MovieDetailScreen picks a backdrop image, draws two
 * gradient vignettes over it, and publishes the scale factor through LocalMovieDetailUiScale.
 * MovieDetailFixedLayout and its descendants can then size themselves against the reference
 * canvas. Local state holds the player and trailer flags plus a close guard. Back presses and the
 * function reference handed to the layout both go through one guard, so onClose runs at most once
 * per movie. CastMember is the plain record type for the cast list given to the layout.
 */
package com.miberix.miberix

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest

// ---------------------------------------------------------------------------
// DATA CLASSES — CastMember
// ---------------------------------------------------------------------------
data class CastMember(
    val name: String,
    val character: String,
    val profileUrl: String? = null
)

// ---------------------------------------------------------------------------
// ESCALA VISUAL — constantes de design referência
// ---------------------------------------------------------------------------
private const val MD_REF_W = 1600f
/**
 * These two constants are the reference canvas size in dp that the available space is compared
 * against. For example, 1920x1080 dp available gives 1920/1600 = 1.2 and 1080/900 = 1.2, so the
 * scale is 1.2.
 */
private const val MD_REF_H = 900f

/**
 * Descendants read the scale factor here. Outside the provider further down, readers get 1f. As a
 * static local, a new value recomposes the whole provided subtree rather than only the readers.
 */
val LocalMovieDetailUiScale =
    staticCompositionLocalOf { 1f }

// ---------------------------------------------------------------------------
// MOVIE DETAIL SCREEN
// ---------------------------------------------------------------------------
@Composable
fun MovieDetailScreen(
    movie: XtreamMovie,
    metadata: XtreamMetadata? = null,
    title: String,
    year: String,
    rating: String,
    duration: String,
    genre: String,
    director: String,
    castNames: String,
    plot: String,
    country: String,
    language: String,
    releaseDate: String,
    originalTitle: String,
    isFavorite: Boolean,
    resumeLabel: String,
    isWatched: Boolean,
    accentColor: Color,
    textColor: Color,
    secondaryTextColor: Color,
    panelColor: Color,
    focusColor: Color,
    playFocus: FocusRequester,
    trailerFocus: FocusRequester,
    castFocus: FocusRequester,
    favoriteFocus: FocusRequester,
    closeFocus: FocusRequester,
    statusText: String,
    selectedTab: Int,
    onCastClick: (CastMember) -> Unit = {},
    onPlayClick: (XtreamMovie) -> Unit = {},
    onGenreClick: (String) -> Unit = {},
    onTmdbReload: () -> Unit = {},
    onClose: () -> Unit,
    modifier: Modifier = Modifier
) {
    // These flags are remembered without keys, so they keep their values when the movie argument
    // changes. showPlayer and showTrailer are passed to the layout by value.
    var showPlayer by remember { mutableStateOf(false) }
    var showDetails by remember { mutableStateOf(false) }
    var showTrailer by remember { mutableStateOf(false) }
    // Keyed on movie.id and movie.streamId, so opening a different movie resets the guard and lets
    // onClose fire again.
    var closedOnce by remember(movie.id, movie.streamId) { mutableStateOf(false) }
    // Starts as an empty list and is recreated whenever either movie key changes.
    val castMembers by remember(movie.id, movie.streamId) { mutableStateOf<List<CastMember>>(emptyList()) }

    // Garante que onClose é chamado uma única vez
    fun closeMovieDetailOnce() {
        // Only the first call gets past this check for the current movie.
        if (!closedOnce) {
            // The flag is set before onClose runs. A second close triggered while onClose is still
            // running then sees true and does nothing.
            closedOnce = true
            // This callback belongs to the caller and is invoked at most once per movie key pair.
            onClose()
        }
    }

    // Intercepts system back while this screen is in composition and sends it through the same
    // once-only guard.
    BackHandler { closeMovieDetailOnce() }

    // Uses the metadata backdrop only when it is non-blank. A null metadata or a value of "  "
    // falls back to movie.imageUrl. If that is also null or blank, no image is drawn.
    val resolvedBackdropUrl = metadata?.backdropUrl?.takeIf { it.isNotBlank() } ?: movie.imageUrl

    // -----------------------------------------------------------------------
    // ROOT — ocupa todo o ecrã e não interfere com eventos diretamente
    // -----------------------------------------------------------------------
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(DmpLudoflixColors.Icon.copy(alpha = 0.40f))
    ) {
        // ----------------------------------------------------------------
        // ÂNCORA CENTRADA — BoxWithConstraints lê o tamanho real disponível;
        // o menor fator de escala garante letterbox uniforme (sem distorção).
        // ----------------------------------------------------------------
        Box(
            modifier         = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            // The smaller of the two width and height ratios becomes the scale, so the canvas fits
            // without distortion. The 0.01 floor keeps it above zero for empty constraints.
            // Example: 1280x1000 dp gives 0.8 against 1.11, so the scale is 0.8.
            BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
                // Fator de escala consistente em largura e altura
                val scaleFactor = minOf(
                    maxWidth.value  / MD_REF_W,
                    maxHeight.value / MD_REF_H
                ).coerceAtLeast(0.01f)

                // The canvas size in dp. At a scale of 0.8 this is 1280x720, which leaves 140 dp
                // bands above and below inside a 1000 dp height.
                val refW = (MD_REF_W * scaleFactor).dp
                val refH = (MD_REF_H * scaleFactor).dp

                // Fundo do conteúdo — fill exato do canvas de referência (cobre letterbox)
                if (!resolvedBackdropUrl.isNullOrBlank()) {
                    // Fills the whole constrained box rather than the canvas, so the letterbox
                    // bands are covered by the image too. Crop keeps the aspect ratio, and
                    // crossfade is turned off.
                    AsyncImage(
                        model              = ImageRequest.Builder(LocalContext.current)
                            .data(resolvedBackdropUrl)
                            .crossfade(false)
                            .build(),
                        contentDescription = null,
                        modifier           = Modifier.fillMaxSize(),
                        contentScale       = ContentScale.Crop,
                        alpha              = 1f
                    )
                }
                // Vinheta simples sobre a imagem — sem camadas opacas por cima
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            brush = Brush.horizontalGradient(
                                colors = listOf(
                                    Color.Black.copy(alpha = 0.72f),
                                    Color.Black.copy(alpha = 0.46f),
                                    Color.Black.copy(alpha = 0.22f),
                                    Color.Black.copy(alpha = 0.08f)
                                )
                            )
                        )
                )
                // Drawn after the horizontal vignette, so both darken the image together. This one
                // is lightest just below the top and reaches 0.56 alpha at the bottom edge.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            brush = Brush.verticalGradient(
                                colors = listOf(
                                    Color.Black.copy(alpha = 0.10f),
                                    Color.Transparent,
                                    Color.Black.copy(alpha = 0.30f),
                                    Color.Black.copy(alpha = 0.56f)
                                )
                            )
                        )
                )

                // ÂNCORA INTERNA — canvas fixo de referência (1600x900)
                CompositionLocalProvider(LocalMovieDetailUiScale provides scaleFactor) {
                    // Fixed to the scaled canvas size and centered inside BoxWithConstraints.
                    // Anything laid out inside keeps the 16:9 reference proportions.
                    Box(
                        modifier = Modifier
                            .width(refW)
                            .height(refH)
                            .align(Alignment.Center)
                    ) {
                        // The arguments are positional, so their order must match
                        // MovieDetailFixedLayout's parameter list exactly. castMembers,
                        // showPlayer, showTrailer and the details lambda are inserted among the
                        // caller's values.
                        MovieDetailFixedLayout(
                            movie,
                            title,
                            year,
                            rating,
                            duration,
                            genre,
                            director,
                            castNames,
                            plot,
                            country,
                            language,
                            releaseDate,
                            originalTitle,
                            isFavorite,
                            resumeLabel,
                            castMembers,
                            isWatched,
                            accentColor,
                            textColor,
                            secondaryTextColor,
                            panelColor,
                            focusColor,
                            playFocus,
                            trailerFocus,
                            castFocus,
                            favoriteFocus,
                            closeFocus,
                            statusText,
                            selectedTab,
                            showPlayer,
                            showTrailer,
                            { value ->
                                showDetails = value
                                // Any change to the details flag also clears showPlayer, so the
                                // player is hidden whichever way the flag is set.
                                showPlayer = false
                            },
                            onCastClick,
                            onPlayClick,
                            onGenreClick,
                            onTmdbReload,
                            ::closeMovieDetailOnce
                        )
                    }
                }
            }
        }
    }
}
