/*
 * A focus-change callback for one channel row at a fixed index, typed (FocusState) -> Unit so it
 * fits an onFocusChanged modifier. It mirrors the focus flag into isItemFocused. When the row
 * gains focus, it records the index as the selected channel for the playlist key. It then passes
 * the index, the paging settings and the shared caches to requestNextAllChannelsPageIfNeeded,
 * which may load further channels.
 */
package com.miberix.miberix

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusState
import kotlinx.coroutines.CoroutineScope

internal class TvScreenItemFocusHandler(
    private val index: Int,
    private val isItemFocused: MutableState<Boolean>,
    private val viewModel: LiveViewModel,
    private val playlistStateKey: String,
    private val lastFocusedChannelIndex: MutableState<Int>,
    private val activeSection: String,
    private val searchQuery: String,
    private val liveChannelSortMode: DomLiveChannelSort,
    private val allChannelsPrefetchThreshold: Int,
    private val playlist: Playlist?,
    private val scope: CoroutineScope,
    private val allChannelsCache: MutableState<List<XtreamChannel>>,
    private val latestPlaylistStateKey: State<String>,
    private val categories: SnapshotStateList<XtreamCategory>,
    private val channelsByCategoryId: SnapshotStateMap<String, List<XtreamChannel>>,
    private val catalogRepository: DomCatalogRepository,
    private val allChannelsPageSize: Int
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        // The flag is written on both gain and loss, so it clears when focus leaves the row.
        isItemFocused.value = focusState.isFocused
        if (focusState.isFocused) {
            setSelectedChannelIndexState(viewModel, playlistStateKey, lastFocusedChannelIndex, index)
            // This runs on every focus gain, not only near the end of the list. The threshold,
            // page size and index are handed over so that function can decide whether a page is
            // due.
            requestNextAllChannelsPageIfNeeded(
                activeSection,
                searchQuery,
                liveChannelSortMode,
                allChannelsPrefetchThreshold,
                playlist,
                viewModel,
                scope,
                allChannelsCache,
                latestPlaylistStateKey,
                categories,
                channelsByCategoryId,
                catalogRepository,
                allChannelsPageSize,
                index
            )
        }
    }
}
