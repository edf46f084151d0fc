package com.miberix.miberix

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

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

/**
 * Drops the active queue and moves the shared episode index forward by one. That index is what
 * SeriesSeasonsEpisodesScreen receives as episodeIndex, so a value of 2 becomes 3 there.
 */
private fun clearQueueAndNextEpisode(
    playbackQueueState: androidx.compose.runtime.MutableState<SeriesEpisodePlaybackQueue?>,
    episodeIndexState: androidx.compose.runtime.MutableIntState
) {
    playbackQueueState.value = null
    episodeIndexState.intValue += 1
}

private fun previousEpisodeInQueue(
    queue: SeriesEpisodePlaybackQueue,
    playbackQueueState: androidx.compose.runtime.MutableState<SeriesEpisodePlaybackQueue?>
) {
    // The index is not clamped here, so callers must only call this when currentIndex is above 0;
    // at 0 the queue would hold -1. Assigning a copy with a different index gives the state a new
    // unequal value, so readers of playbackQueueState recompose.
    playbackQueueState.value = queue.copy(currentIndex = queue.currentIndex - 1)
}

private fun nextEpisodeInQueue(
    queue: SeriesEpisodePlaybackQueue,
    playbackQueueState: androidx.compose.runtime.MutableState<SeriesEpisodePlaybackQueue?>
) {
    // Callers must keep currentIndex + 1 inside the queue's episodes, since no upper bound is
    // checked here. For example, index 4 becomes 5.
    playbackQueueState.value = queue.copy(currentIndex = queue.currentIndex + 1)
}
