/*
 * Lays out series detail content on a scaled 1600x900 stage over a darkened backdrop, and switches
 * between a seasons-and-episodes screen and a fixed detail layout. seriesDetailBoxContent derives
 * the scale from its box constraints, draws the backdrop image and two gradients, and provides the
 * scale through LocalSeriesDetailUiScale before handing its states to seriesDetailBackdropContent.
 * SeriesDetailContent centers a box of the given size and lets showEpisodesState pick the screen.
 * Its callbacks write the caller's MutableState holders directly: expanding the cast hides the
 * playback overlay, and closing goes through closeSeriesDetail with onBack and pageState.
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

// Another version of the series detail content: the backdrop box and the content switch of an
// older layout (its seasons page, info panel and fixed layout take other parameters than the
// ones in SeriesDetailScreen.kt). SeriesDetailScreen draws its content itself; nothing calls
// these.

@Composable
private fun BoxWithConstraintsScope.seriesDetailBoxContent(
    backdropUrl: String?,
    context: android.content.Context,
    seriesName: String,
    playlist: Playlist,
    headerLine: String,
    headerSubLine: String,
    primaryTextColor: Color,
    secondaryTextColor: Color,
    accentTextColor: Color,
    muted: Color,
    playbackQueue: MutableState<SeriesEpisodePlaybackQueue?>,
    language: DomAppLanguage,
    episodePlayerLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    seriesInfo: MutableState<SeriesInfoResponse?>,
    isInfoLoading: MutableState<Boolean>,
    yearLabel: String,
    series: XtreamSeries,
    seasonLabel: String,
    seasonCount: Int,
    episodeCount: Int,
    genreLabel: String,
    releaseDateLabel: String,
    ratingLabel: String,
    durationLabel: String,
    castLabel: String,
    hasTrailer: Boolean,
    firstTrailerUrl: String?,
    breadcrumbColor: Color,
    playFocusRequester: FocusRequester,
    seasonsFocusRequester: FocusRequester,
    episodesFocusRequester: FocusRequester,
    reviewsFocusRequester: FocusRequester,
    castFocusRequester: FocusRequester,
    itemCountLabel: String,
    selectedSeason: Int,
    seasonsPageOpen: MutableState<Boolean>,
    seasonsVisible: MutableState<Boolean>,
    onCastMemberClick: (CastMember) -> Unit,
    onClose: () -> Unit,
    closeRequested: MutableState<Boolean>,
    revealOverlay: () -> Unit,
    overlayDismissed: MutableState<Boolean>,
    trailerPlaying: MutableState<Boolean>,
    episodeRefreshCount: MutableIntState,
    castMembers: MutableState<List<CastMember>>,
) {
    // Fit the 1600x900 design stage into the available space.
    val scale = min(maxWidth.value / 1600f, maxHeight.value / 900f).coerceAtLeast(0.01f)
    // A 1280x800 space gives min(0.8, 0.889) = 0.8, so the stage is 1280x720 and the leftover
    // height stays unused. The 0.01 floor keeps the stage non-zero when constraints collapse to
    // zero.
    val stageWidth = (1600f * scale).dp
    // stageWidth and stageHeight are only passed on to seriesDetailBackdropContent, and nothing in
    // this function sizes itself by them. For example, a 1920x1080 space gives min(1.2, 1.2) =
    // 1.2, so the stage fills it exactly at 1920x1080.
    val stageHeight = (900f * scale).dp
    // A null or blank backdrop skips the image but still draws both gradients over the background.
    if (!backdropUrl.isNullOrBlank()) {
        // crossfade(false) shows the image as soon as it loads, without a fade. ContentScale.Crop
        // fills the whole box and trims the dimension that overflows. The null contentDescription
        // marks the image as decorative, so accessibility services skip it.
        AsyncImage(
            model = ImageRequest.Builder(context)
                .data(backdropUrl)
                .crossfade(false)
                .build(),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
            alpha = 1f,
        )
    }
    // Drawn after the image, so it darkens from the left edge (72%) to nearly clear on the right
    // (8%).
    Box(
        Modifier
            .fillMaxSize()
            .background(
                Brush.horizontalGradient(
                    listOf(
                        Color.Black.copy(alpha = 0.72f),
                        Color.Black.copy(alpha = 0.46f),
                        Color.Black.copy(alpha = 0.22f),
                        Color.Black.copy(alpha = 0.08f),
                    )
                )
            )
    )
    // Drawn last and on top, adding a light top tint and a heavier dark band toward the bottom.
    Box(
        Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color.Black.copy(alpha = 0.10f),
                        Color.Transparent,
                        Color.Black.copy(alpha = 0.30f),
                        Color.Black.copy(alpha = 0.56f),
                    )
                )
            )
    )
    // Children read this scale to size themselves against the 1600x900 stage.
    CompositionLocalProvider(LocalSeriesDetailUiScale provides scale) {
        // The receiver scope is passed explicitly as the first argument, and everything else
        // follows by position. The order must match the callee's parameter list exactly, because
        // several neighbouring parameters share a type (five FocusRequesters, many Strings,
        // several MutableState<Boolean>), so a swap would still compile. context moves to just
        // after playbackQueue, and backdropUrl is not passed on.
        seriesDetailBackdropContent(
            this@seriesDetailBoxContent,
            stageWidth,
            stageHeight,
            seriesName,
            playlist,
            headerLine,
            headerSubLine,
            primaryTextColor,
            secondaryTextColor,
            accentTextColor,
            muted,
            playbackQueue,
            context,
            language,
            episodePlayerLauncher,
            seriesInfo,
            isInfoLoading,
            yearLabel,
            series,
            seasonLabel,
            seasonCount,
            episodeCount,
            genreLabel,
            releaseDateLabel,
            ratingLabel,
            durationLabel,
            castLabel,
            hasTrailer,
            firstTrailerUrl,
            breadcrumbColor,
            playFocusRequester,
            seasonsFocusRequester,
            episodesFocusRequester,
            reviewsFocusRequester,
            castFocusRequester,
            itemCountLabel,
            selectedSeason,
            seasonsPageOpen,
            seasonsVisible,
            onCastMemberClick,
            onClose,
            closeRequested,
            revealOverlay,
            overlayDismissed,
            trailerPlaying,
            episodeRefreshCount,
            castMembers,
        )
    }
}

/**
 * The BoxWithConstraintsScope receiver is what makes .align(Alignment.Center) available on the
 * inner Box. The artwork falls back to fallbackPosterUrl only when posterUrl is null.
 */
@Composable
// Builds the series detail content area and switches between the seasons/episodes
// screen and the fixed detail layout.
private fun BoxWithConstraintsScope.SeriesDetailContent(
    width: Dp,
    height: Dp,
    title: String,
    playlist: Playlist,
    posterUrl: String?,
    fallbackPosterUrl: String?,
    primaryColor: Color,
    secondaryColor: Color,
    tertiaryColor: Color,
    surfaceColor: Color,
    playbackQueueState: androidx.compose.runtime.MutableState<SeriesEpisodePlaybackQueue?>,
    context: android.content.Context,
    language: DomAppLanguage,
    launcher: androidx.activity.compose.ManagedActivityResultLauncher<android.content.Intent, androidx.activity.result.ActivityResult>,
    infoVisibleState: androidx.compose.runtime.MutableState<Boolean>,
    showEpisodesState: androidx.compose.runtime.MutableState<Boolean>,
    seriesOverview: String?,
    series: XtreamSeries,
    releaseDate: String?,
    seasonCount: Int,
    episodeCount: Int,
    genre: String?,
    rating: String?,
    runtime: String?,
    country: String?,
    network: String?,
    isFavorite: Boolean,
    trailerUrl: String?,
    accentColor: Color,
    playRequester: FocusRequester,
    seasonsRequester: FocusRequester,
    castRequester: FocusRequester,
    trailerRequester: FocusRequester,
    closeRequester: FocusRequester,
    subtitle: String?,
    selectedTab: Int,
    castExpandedState: androidx.compose.runtime.MutableState<Boolean>,
    overlayVisibleState: androidx.compose.runtime.MutableState<Boolean>,
    onTabSelected: (Int) -> Unit,
    onPlay: () -> Unit,
    pageState: androidx.compose.runtime.MutableState<Int>,
    onBack: () -> Unit,
    seriesInfoState: androidx.compose.runtime.MutableState<SeriesInfoResponse?>,
    loadingState: androidx.compose.runtime.MutableState<Boolean>,
    episodeIndexState: MutableIntState,
    castState: androidx.compose.runtime.MutableState<List<CastMember>>
) {
    // Centered content box with the given size.
    Box(
        modifier = Modifier
            .width(width)
            .height(height)
            .align(Alignment.Center),
        contentAlignment = Alignment.TopStart
    ) {
        // This flag alone picks the screen. Dismissing INFO in the fixed layout turns it on, and
        // the episodes screen's back action goes through showEpisodesFromInfo with the same two
        // states.
        if (showEpisodesState.value) {
            // Seasons and episodes mode.
            SeriesSeasonsEpisodesScreen(
                seriesName = title,
                playlist = playlist,
                seriesInfo = seriesInfoState.value,
                coverUrl = posterUrl ?: fallbackPosterUrl,
                isLoading = loadingState.value,
                primaryColor = primaryColor,
                secondaryColor = secondaryColor,
                tertiaryColor = tertiaryColor,
                surfaceColor = surfaceColor,
                episodeIndex = episodeIndexState.intValue,
                onPlay = { queue ->
                    openSeriesEpisode(context, playbackQueueState, launcher, language, queue)
                },
                onBack = { showEpisodesFromInfo(infoVisibleState, showEpisodesState) },
            )
        } else {
            // Default mode: the fixed series detail layout.
            SeriesDetailFixedLayout(
                description = seriesOverview,
                series = series,
                fallbackArtworkUrl = fallbackPosterUrl,
                title = title,
                releaseDate = releaseDate,
                seasonCount = seasonCount,
                episodeCount = episodeCount,
                genre = genre,
                rating = rating,
                runtime = runtime,
                country = country,
                network = network,
                isFavorite = isFavorite,
                trailerUrl = trailerUrl,
                cast = castState.value,
                castLoading = loadingState.value,
                primaryColor = primaryColor,
                secondaryColor = secondaryColor,
                tertiaryColor = tertiaryColor,
                surfaceColor = surfaceColor,
                accentColor = accentColor,
                playRequester = playRequester,
                seasonsRequester = seasonsRequester,
                castRequester = castRequester,
                trailerRequester = trailerRequester,
                closeRequester = closeRequester,
                subtitle = subtitle,
                selectedTab = selectedTab,
                nativePlaybackVisible = overlayVisibleState.value,
                infoVisible = infoVisibleState.value,
                onCastExpandedChange = { castExpanded ->
                    // Stores the cast expansion state and hides the native playback overlay.
                    castExpandedState.value = castExpanded
                    overlayVisibleState.value = false
                },
                onTabSelected = onTabSelected,
                onInfoDismiss = {
                    // When INFO closes, seasons and episodes show immediately.
                    infoVisibleState.value = false
                    showEpisodesState.value = true
                },
                onPlay = onPlay,
                onTrailerClick = {
                    if (trailerUrl != null) {
                        // trailerUrl is a read-only parameter, so the null check smart-casts it,
                        // and a tap with no trailer does nothing.
                        openSeriesTrailer(context, trailerUrl)
                    }
                },
                onClose = {
                    closeSeriesDetail(onBack, pageState)
                }
            )
        }
    }
}

