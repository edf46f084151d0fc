/*
 * Resets a TV screen's channel list when a section is chosen, working on shared Compose snapshot
 * state that the caller owns. The steps run in a fixed order: an optional favorites refresh, a
 * selection reset to index 0 keyed by playlistStateKey, a scroll to the top, then focus
 * preparation.
 */
package com.miberix.miberix

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap

// Reloads favorites (when a playlist is present), then selects and scrolls to the first channel.
internal suspend fun resetSectionAndChannelList(
    playlist: Playlist?,
    channelsListState: LazyListState,
    favoriteChannels: SnapshotStateList<XtreamChannel>,
    favoriteIds: MutableState<Set<Int>>,
    latestPlaylistStateKey: State<String>,
    catalogRepository: DomCatalogRepository,
    channelsByCategoryId: SnapshotStateMap<String, List<XtreamChannel>>,
    recentChannels: SnapshotStateList<XtreamChannel>,
    allChannelsCache: MutableState<List<XtreamChannel>>,
    playingChannel: MutableState<XtreamChannel?>,
    viewModel: LiveViewModel,
    playlistStateKey: String,
    lastFocusedChannelIndex: MutableState<Int>,
    lastFocusedChannelStreamId: MutableState<Int?>
) {
    // With a null playlist the favorites refresh is skipped, but the selection reset, scroll and
    // focus preparation still run.
    if (playlist != null) {
        // The key is passed as a State, which holds a current value, unlike the plain
        // playlistStateKey string.
        refreshFavoriteChannels(
            favoriteChannels = favoriteChannels,
            favoriteIds = favoriteIds,
            latestPlaylistStateKey = latestPlaylistStateKey,
            catalogRepository = catalogRepository,
            channelsByCategoryId = channelsByCategoryId,
            recentChannels = recentChannels,
            allChannelsCache = allChannelsCache,
            playingChannel = playingChannel,
            playlist = playlist
        )
    }
    // Index 0 is written through the view model under playlistStateKey, together with
    // lastFocusedChannelIndex.
    setSelectedChannelIndexState(viewModel, playlistStateKey, lastFocusedChannelIndex, 0)
    // scrollToItem suspends, so this function must run inside a coroutine; the jump has no
    // animation.
    channelsListState.scrollToItem(0)
    // Focus bookkeeping runs last, once the list is already at position 0.
    prepareChannelListAfterSectionSelection(
        lastFocusedChannelIndex = lastFocusedChannelIndex,
        lastFocusedChannelStreamId = lastFocusedChannelStreamId
    )
}
