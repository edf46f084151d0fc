/*
 * Reacts to focus changes on one channel row in the live list. Every change mirrors the focused
 * flag into shared state. On gaining focus it marks the content area as the remembered focus area,
 * stores the channel's stream id and this row's index as the last focused, persists the current
 * section and category, and then may request the next page of all channels based on this row's
 * index. The order matters because later calls receive the same state holders that the earlier
 * steps have just written.
 */
package com.miberix.miberix

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusState
import kotlinx.coroutines.CoroutineScope

internal class ChannelFocusListener(
    private val channel: XtreamChannel,
    private val index: Int,
    private val activeSection: String,
    private val activeCategoryIndex: Int,
    private val isItemFocusedState: MutableState<Boolean>,
    private val playlist: Playlist?,
    private val context: Context,
    private val lastFocusedChannelStreamIdState: MutableState<Int?>,
    private val viewModel: LiveViewModel,
    private val playlistStateKey: String,
    private val lastFocusedChannelIndexState: MutableState<Int>,
    private val playingChannelState: MutableState<XtreamChannel?>,
    private val searchQuery: String,
    private val liveChannelSortMode: DomLiveChannelSort,
    private val allChannelsPrefetchThreshold: Int,
    private val scope: CoroutineScope,
    private val allChannelsCacheState: MutableState<List<XtreamChannel>>,
    private val latestPlaylistStateKeyState: State<String>,
    private val categories: SnapshotStateList<XtreamCategory>,
    private val channelsByCategoryId: SnapshotStateMap<String, List<XtreamChannel>>,
    private val catalogRepository: DomCatalogRepository,
    private val allChannelsPageSize: Int
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        // Written on both gain and loss, so the flag clears again when focus leaves the row.
        isItemFocusedState.value = focusState.isFocused
        if (focusState.isFocused) {
            rememberLiveFocusArea(playlist, context, DomScreenFocusArea.CONTENT)
            // persistLiveNavigation below is handed this state holder, not a value, so setting it
            // first makes the new stream id visible to that call.
            lastFocusedChannelStreamIdState.value = channel.stream_id
            setSelectedChannelIndexState(viewModel, playlistStateKey, lastFocusedChannelIndexState, index)
            // The pending section and category index come from the values captured when this
            // listener was built, not from viewModel at focus time.
            persistLiveNavigation(
                playlist = playlist,
                context = context,
                lastFocusedChannelStreamIdState = lastFocusedChannelStreamIdState,
                playingChannelState = playingChannelState,
                pendingSection = activeSection,
                pendingCategoryIndex = activeCategoryIndex
            )
            // Pede a próxima página de todos os canais conforme o foco avança.
            requestNextAllChannelsPageIfNeeded(
                activeSection = activeSection,
                searchQuery = searchQuery,
                liveChannelSortMode = liveChannelSortMode,
                allChannelsPrefetchThreshold = allChannelsPrefetchThreshold,
                playlist = playlist,
                viewModel = viewModel,
                scope = scope,
                allChannelsCacheState = allChannelsCacheState,
                latestPlaylistStateKeyState = latestPlaylistStateKeyState,
                categories = categories,
                channelsByCategoryId = channelsByCategoryId,
                catalogRepository = catalogRepository,
                allChannelsPageSize = allChannelsPageSize,
                focusedIndex = index
            )
        }
    }
}
