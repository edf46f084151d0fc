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
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

/**
 * Static local: a changed scale recomposes the whole subtree rather than tracking individual
 * reads, which suits a value set once per screen.
 */
private val LocalMovieDetailUiScale = staticCompositionLocalOf { localMovieDetailUiScaleDefault() }

/**
 * With no provider, every design size below is used as plain dp.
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
    // Every size below is a design value times this scale, so 56f becomes 84.dp at a scale of 1.5.
    val uiScale = LocalMovieDetailUiScale.current

    // Scales a design-size value by the current UI scale.
    val scaleDp: (Float) -> Dp = remember(uiScale) { { value: Float -> (value * uiScale).dp } }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Remembered so the lambda is only rebuilt when a pending flag or the watch requester
        // changes.
        val backFocusProperties: FocusProperties.() -> Unit =
            remember(isActorFocusRestorePending, isWatchFocusRestorePending, watchFocusRequester) {
                {
                    // Back cannot take focus while a restore to an actor or to Watch is pending,
                    // so it cannot capture focus before the restore lands.
                    canFocus = !isActorFocusRestorePending && !isWatchFocusRestorePending
                    // Pressing down from Back always goes to the Watch button.
                    down = watchFocusRequester
                }
            }

        // The Box stacks children in declaration order; zIndex keeps Back drawn above the Row and
        // the cast section declared after it.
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
            size = scaleDp(56f),
            onBackClick = onBackClick
        )

        // Widths add up: poster 360 + spacer 36 + panel 1024 = 1420. At scale 1 the row spans 90
        // to 675.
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
                posterImage = posterImage,
                width = scaleDp(360f),
                height = scaleDp(540f),
                goldAccent = goldAccent,
                goldBright = goldBright
            )

            // Gap between poster and hero panel; changing it without shrinking the panel overflows
            // the 1420 row.
            Spacer(modifier = Modifier.width(scaleDp(36f)))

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
                id = movie.stream_id.toString(),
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
                isMovieInfoLoading = false,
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

        // Top 680 places the cast section 5 units below the row's bottom edge at 675, so the two
        // never overlap at any scale.
        DistributionSection(
            cast = cast,
            goldAccent = goldAccent,
            focusGreen = focusGreen,
            isMovieInfoLoading = isMovieInfoLoading,
            isLoading = false,
            firstActorFocusRequester = firstActorFocusRequester,
            watchFocusRequester = watchFocusRequester,
            actorFocusRestoreName = actorFocusRestoreName,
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
