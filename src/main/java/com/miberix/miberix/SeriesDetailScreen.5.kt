package com.miberix.miberix

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Scale factor applied to every fixed size of the series detail layout.
private val LocalSeriesDetailUiScale: ProvidableCompositionLocal<Float> = staticCompositionLocalOf { 1f }

/**
 * Lays out the series detail screen at fixed design sizes, each multiplied by
 * LocalSeriesDetailUiScale. Focus requesters are shared between the back button, hero panel and
 * cast section so each can route focus to the others.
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

    // Children are positioned only by padding, so they overlap in the Box; zIndex keeps the back
    // button drawn above the others.
    Box(modifier = Modifier.fillMaxSize()) {
        SeriesDetailBackButton(
            modifier = Modifier
                .focusRequester(backFocusRequester)
                .focusProperties {
                    // While an actor or watch focus restore is pending, the back button refuses
                    // focus so it cannot take focus before the restore target does.
                    canFocus = !isActorFocusRestorePending && !isWatchFocusRestorePending
                    // Pressing down from the back button goes straight to the watch button.
                    down = watchFocusRequester
                }
                .padding(start = scaledDp(40f), top = scaledDp(36f))
                .zIndex(10f),
            goldAccent = goldAccent,
            goldBright = goldBright,
            focusGreen = focusGreen,
            glassBorder = glassBorder,
            size = scaledDp(56f),
            onClick = onBackClick
        )

        // Widths add up to the row width: poster 360 + spacer 36 + panel 1024 = 1420 design units,
        // so the panel ends flush with the cast section below.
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
                posterImage = posterImage,
                width = scaledDp(360f),
                height = scaledDp(540f),
                goldAccent = goldAccent,
                goldBright = goldBright
            )

            Spacer(Modifier.width(scaledDp(36f)))

            // hasCast is false for an empty cast list.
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

        // Starts at top 680, just under the hero row, which ends at 90 + 585 = 675; it spans the
        // same 100-unit start and 1420-unit width.
        SeriesDistributionSection(
            cast = cast,
            goldAccent = goldAccent,
            focusGreen = focusGreen,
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
