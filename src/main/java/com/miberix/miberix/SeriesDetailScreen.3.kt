package com.miberix.miberix

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import kotlin.math.min

/**
 * Static local with a default of 1, so readers outside the provider render at design size. A new
 * value recomposes the whole provided subtree.
 */
private val LocalSeriesDetailUiScale: ProvidableCompositionLocal<Float> =
    staticCompositionLocalOf { 1f }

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
 * A handler that does nothing with the member, usable where a cast callback is required.
 */
internal fun ignoreCastMember(member: CastMember) = Unit

private fun onEpisodeLauncherResult(
    refreshCounter: MutableIntState,
    result: ActivityResult,
) {
    // The result itself is never read; any return from the external player, including cancel,
    // bumps the refresh counter by one.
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
    // Handing the queue to the playback-queue state is what opens the built-in player. Every
    // fallback branch below ends here.
    fun openBuiltInPlayer() {
        setPlaybackQueueState(playbackQueue, queue)
    }

    fun showFallbackMessage(key: DomTextKey) {
        Toast.makeText(context, domText(language, key), Toast.LENGTH_LONG).show()
    }

    // With no current episode the call does nothing: no toast and no player.
    val currentEpisode = queue.currentEpisode ?: return
    when (val plan = DomExternalPlayerIntentFactory.prepare(context, DomPlaybackKind.SERIES, currentEpisode.videoUrl)) {
        DomExternalPlaybackPlan.UseInternal -> openBuiltInPlayer()
        is DomExternalPlaybackPlan.Ready -> {
            // runCatching turns a throwing launch into a failed result, so an external player that
            // cannot be started falls back to the built-in player instead of crashing. A
            // successful launch leaves the playback queue untouched.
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

private fun isOverlayDismissed(state: MutableState<Boolean>): Boolean = state.value

private fun setOverlayDismissed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isTrailerPlaying(state: MutableState<Boolean>): Boolean = state.value

private fun setTrailerPlaying(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun closeSeriesDetailOnce(
    onClose: () -> Unit,
    closeRequested: MutableState<Boolean>,
) {
    // The flag is set before onClose runs and is never cleared here, so repeated back presses or
    // close clicks call onClose at most once.
    if (!isCloseRequested(closeRequested)) {
        setCloseRequested(closeRequested, true)
        onClose()
    }
}

internal fun returnFromSeasonsPage(
    seasonsVisible: MutableState<Boolean>,
    seasonsPageOpen: MutableState<Boolean>,
) {
    // The seasons list is made visible before the page flag drops, so returning shows the list
    // rather than hiding it.
    setSeasonsVisible(seasonsVisible, true)
    setSeasonsPageOpen(seasonsPageOpen, false)
}

internal fun handleBackPress(
    playbackQueue: MutableState<SeriesEpisodePlaybackQueue?>,
    refreshCounter: MutableIntState,
    seasonsPageOpen: MutableState<Boolean>,
    seasonsVisible: MutableState<Boolean>,
    closeRequested: MutableState<Boolean>,
    onClose: () -> Unit,
) {
    // Order matters. Back first leaves the built-in player, then the seasons page, and only then
    // closes the screen.
    when {
        playbackQueueOf(playbackQueue) != null -> {
            setPlaybackQueueState(playbackQueue, null)
            // Leaving the built-in player bumps the same counter as an external player returning,
            // so both exits behave alike.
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
    val stageHeight = (900f * scale).dp
    // A null or blank backdrop skips the image but still draws both gradients over the background.
    if (!backdropUrl.isNullOrBlank()) {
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
