/*
 * A click action for a single channel row, built with that row's channel and index plus the
 * screen's shared playback, overlay and selection state. It implements () -> Unit, so it can be
 * used directly as an onClick. The choice of path rests on comparing stream_id with the channel
 * currently playing. A match only switches to fullscreen. A different channel records the row as
 * selected and hands everything to tvScreenOpenLiveChannel to start playback. All state holders
 * are shared with the screen, so the writes made here show up in composition.
 */
package com.miberix.miberix

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope

internal class TvScreenChannelOpenAction(
    private val channel: XtreamChannel,
    private val index: Int,
    private val playingChannel: MutableState<XtreamChannel?>,
    private val fullscreenReturnTarget: MutableState<FullscreenLiveReturnTarget>,
    private val isFullscreen: MutableState<Boolean>,
    private val viewModel: LiveViewModel,
    private val playlistStateKey: String,
    private val lastFocusedChannelIndex: MutableState<Int>,
    private val context: Context,
    private val sharedPlayer: ExoPlayer?,
    private val parentalPolicy: State<DomParentalContentPolicy>,
    private val externalLiveLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>?,
    private val playlist: Playlist?,
    private val recentChannels: SnapshotStateList<XtreamChannel>,
    private val activeSection: String,
    private val activeCategoryIndex: Int,
    private val scope: CoroutineScope,
    private val showOverlayList: MutableState<Boolean>,
    private val showSettingsOverlay: MutableState<Boolean>,
    private val isOsdVisible: MutableState<Boolean>,
    private val language: DomAppLanguage
) : () -> Unit {
    override fun invoke() {
        // Selecting the channel that is already playing just switches to fullscreen.
        val alreadyPlaying = playingChannel.value
        // The comparison uses stream_id rather than object equality, so a different XtreamChannel
        // instance carrying the same stream_id counts as already playing. When nothing is playing,
        // alreadyPlaying is null and the safe call yields null, which never equals the Int id, so
        // the else path runs.
        if (alreadyPlaying?.stream_id == channel.stream_id) {
            // This branch changes only the return target and the fullscreen flag and makes no
            // player call, so the current stream is not restarted.
            fullscreenReturnTarget.value = FullscreenLiveReturnTarget.CHANNEL
            isFullscreen.value = true
        } else {
            // The row's index is stored under playlistStateKey before the channel is opened.
            setSelectedChannelIndexState(viewModel, playlistStateKey, lastFocusedChannelIndex, index)
            // The nullable sharedPlayer and externalLiveLauncher are passed as they are; how they
            // are used is decided inside tvScreenOpenLiveChannel.
            tvScreenOpenLiveChannel(
                context = context,
                sharedPlayer = sharedPlayer,
                parentalPolicy = parentalPolicy,
                playingChannel = playingChannel,
                externalLiveLauncher = externalLiveLauncher,
                playlist = playlist,
                recentChannels = recentChannels,
                activeSection = activeSection,
                activeCategoryIndex = activeCategoryIndex,
                scope = scope,
                isFullscreen = isFullscreen,
                showOverlayList = showOverlayList,
                showSettingsOverlay = showSettingsOverlay,
                isOsdVisible = isOsdVisible,
                language = language,
                channel = channel
            )
        }
    }
}
