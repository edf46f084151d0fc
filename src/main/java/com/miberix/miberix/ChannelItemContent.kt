/*
 * Draws one focusable row of the live channel list and connects its focus, key and click behavior
 * to the screen's shared state. The owner builds one instance with the list and the screen state,
 * then calls it once per index as lazy item content. For each row it works out the displayed
 * number and the playing flag. It passes focus changes to TvScreenItemFocusHandler, lets
 * TvScreenPlayerKeyHandler take key events first, and runs PlayChannelAction on click. The
 * MutableState fields are shared with those helpers, so their writes reach the rest of the screen
 * through recomposition.
 */
package com.miberix.miberix

import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.onPreviewKeyEvent
import kotlinx.coroutines.CoroutineScope

/**
 * Holds no state of its own: every field comes from the caller, and the mutable ones are passed on
 * by reference, so the helpers edit the caller's state directly.
 */
class ChannelItemContent(
    private val items: List<XtreamChannel>,
    private val liveChannelSortMode: DomLiveChannelSort,
    private val allChannelPositionByStreamId: Map<Int, Int>,
    private val selectedChannelIndex: Int,
    private val overlayFocusRequester: FocusRequester,
    private val lastFocusedChannelIndex: MutableState<Int>,
    private val viewModel: LiveViewModel,
    private val playlistStateKey: String,
    private val activeSection: String,
    private val searchQuery: String,
    private val playlist: Playlist,
    private val latestPlaylistStateKey: State<String>,
    private val scope: CoroutineScope,
    private val catalogRepository: DomCatalogRepository,
    private val isLoading: Boolean,
    private val onBackClick: () -> Unit,
    private val playingChannel: MutableState<XtreamChannel?>,
    private val showOverlayList: MutableState<Boolean>,
    private val allChannelsPrefetchThreshold: Int,
    private val allChannelsCache: MutableState<List<XtreamChannel>>,
    private val categories: SnapshotStateList<XtreamCategory>,
    private val channelsByCategoryId: SnapshotStateMap<String, List<XtreamChannel>>,
    private val allChannelsPageSize: Int,
    private val isSearchEditing: MutableState<Boolean>,
    private val showExitDialog: MutableState<Boolean>,
    private val showEpgDialog: MutableState<Boolean>,
    private val showFormatDialog: MutableState<Boolean>,
    private val showSettingsOverlay: MutableState<Boolean>,
    private val showQualityDialog: MutableState<Boolean>,
    private val showAudioDialog: MutableState<Boolean>,
    private val showSubtitleDialog: MutableState<Boolean>,
    private val showSpeedDialog: MutableState<Boolean>,
    private val showTimerDialog: MutableState<Boolean>,
    private val showInfoDialog: MutableState<Boolean>,
    private val showPinDialog: MutableState<Boolean>,
    private val isFullscreen: MutableState<Boolean>,
    private val isOsdVisible: MutableState<Boolean>,
    private val fullscreenReturnFocusPending: MutableState<Boolean>,
    private val fullscreenReturnFocusRequest: MutableIntState,
    private val menuExpanded: MutableState<Boolean>,
    private val requestCategoryReturnFocus: MutableState<Boolean>,
    private val osdTimerKey: MutableState<Int>,
    private val favoriteIds: MutableState<Set<Int>>
) {
    // Called once per visible index; index must be within items, or items[index] throws.
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        val channel = items[index]
        // This row's focus flag, remembered for its slot. It is given to the focus handler as
        // isItemFocused and read below to draw the focused look.
        val itemFocusedState = remember { mutableStateOf(false) }
        val itemFocused by itemFocusedState
        // Matches by stream_id rather than object identity, so a channel from a reloaded list
        // still shows as playing; a null playingChannel gives false.
        val isPlaying = playingChannel.value?.stream_id == channel.stream_id
        // Only provider ordering uses the channel's position in the full list; other sort modes
        // leave this null.
        val providerLiveNumber = if (liveChannelSortMode == DomLiveChannelSort.PROVIDER) {
            allChannelPositionByStreamId[channel.stream_id]
        } else {
            null
        }
        // The position is zero-based, so one is added: provider position 4 shows as "5". With no
        // position (another sort mode, or a stream_id missing from the map), row index 2 shows as
        // "3".
        val channelNumber = providerLiveNumber?.plus(1)?.toString() ?: (index + 1).toString()
        // onFocusChanged sits before focusable so it reports this row's own focus changes.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .then(
                    if (index == selectedChannelIndex && showOverlayList.value) {
                        // Only the selected row, and only while the overlay list is showing,
                        // carries the overlay requester, so requesting focus on it lands on this
                        // row.
                        Modifier.focusRequester(overlayFocusRequester)
                    } else {
                        // Other rows add nothing, which keeps the requester bound to a single row.
                        Modifier
                    }
                )
                .onFocusChanged(
                    TvScreenItemFocusHandler(
                        index = index,
                        isItemFocused = itemFocusedState,
                        viewModel = viewModel,
                        playlistStateKey = playlistStateKey,
                        lastFocusedChannelIndex = lastFocusedChannelIndex,
                        activeSection = activeSection,
                        searchQuery = searchQuery,
                        liveChannelSortMode = liveChannelSortMode,
                        allChannelsPrefetchThreshold = allChannelsPrefetchThreshold,
                        playlist = playlist,
                        scope = scope,
                        allChannelsCache = allChannelsCache,
                        latestPlaylistStateKey = latestPlaylistStateKey,
                        categories = categories,
                        channelsByCategoryId = channelsByCategoryId,
                        catalogRepository = catalogRepository,
                        allChannelsPageSize = allChannelsPageSize
                    )
                )
                .focusable()
                .onPreviewKeyEvent { event ->
                    if (
                        TvScreenPlayerKeyHandler(
                                channel = channel,
                                index = index,
                                isLoading = isLoading,
                                onBackClick = onBackClick,
                                playingChannel = playingChannel,
                                showOverlayList = showOverlayList,
                                isSearchEditing = isSearchEditing,
                                showExitDialog = showExitDialog,
                                showEpgDialog = showEpgDialog,
                                showFormatDialog = showFormatDialog,
                                showSettingsOverlay = showSettingsOverlay,
                                showQualityDialog = showQualityDialog,
                                showAudioDialog = showAudioDialog,
                                showSubtitleDialog = showSubtitleDialog,
                                showSpeedDialog = showSpeedDialog,
                                showTimerDialog = showTimerDialog,
                                showInfoDialog = showInfoDialog,
                                showPinDialog = showPinDialog,
                                isFullscreen = isFullscreen,
                                isOsdVisible = isOsdVisible,
                                fullscreenReturnFocusPending = fullscreenReturnFocusPending,
                                fullscreenReturnFocusRequest = fullscreenReturnFocusRequest,
                                menuExpanded = menuExpanded,
                                requestCategoryReturnFocus = requestCategoryReturnFocus,
                                viewModel = viewModel,
                                playlistStateKey = playlistStateKey,
                                lastFocusedChannelIndex = lastFocusedChannelIndex,
                                osdTimerKey = osdTimerKey
                        )(event)
                    ) {
                        // Returning true consumes the press, so clickable never sees it and no
                        // click fires for that key.
                        return@onPreviewKeyEvent true
                    }

                    // Unhandled keys pass on, so a center or Enter press reaches clickable and
                    // triggers the click below.
                    false
                }
                .clickable {
                    // A new action is built on each click from the current channel and index, then
                    // run at once.
                    PlayChannelAction(
                        channel = channel,
                        index = index,
                        playingChannel = playingChannel,
                        viewModel = viewModel,
                        playlistStateKey = playlistStateKey,
                        lastFocusedChannelIndex = lastFocusedChannelIndex,
                        showOverlayList = showOverlayList,
                        isOsdVisible = isOsdVisible,
                        osdTimerKey = osdTimerKey
                    )()
                }
        ) {
            // Reading favoriteIds.value during composition ties the favorite mark to that state,
            // so the row redraws when favorites change.
            IPTVChannel(
                number = channelNumber,
                title = channel.name,
                iconUrl = channel.stream_icon,
                isFocused = itemFocused,
                isPlaying = isPlaying,
                isFavorite = favoriteIds.value.contains(channel.stream_id)
            )
        }
    }
}
