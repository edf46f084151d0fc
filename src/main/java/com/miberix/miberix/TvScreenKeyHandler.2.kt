package com.miberix.miberix

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Key handling for the favorites category entry: right moves focus into the channel list,
// select/enter opens the favorites section and resets the channel list to the top.
internal class TvScreenKeyHandler(
    private val scope: CoroutineScope,
    private val displayedChannels: List<XtreamChannel>,
    private val playingChannel: MutableState<XtreamChannel?>,
    private val lastFocusedChannelIndex: MutableState<Int>,
    private val viewModel: LiveViewModel,
    private val playlistStateKey: String,
    private val focusMoveVersion: MutableState<Int>,
    private val channelsListState: LazyListState,
    private val activeChannelFocusRequester: FocusRequester,
    private val searchQuery: String,
    private val playlist: Playlist?,
    private val context: Context,
    private val lastFocusedChannelStreamId: MutableState<Int?>,
    private val favoriteChannels: SnapshotStateList<XtreamChannel>,
    private val favoriteIds: MutableState<Set<Int>>,
    private val latestPlaylistStateKey: State<String>,
    private val catalogRepository: DomCatalogRepository,
    private val channelsByCategoryId: SnapshotStateMap<String, List<XtreamChannel>>,
    private val recentChannels: SnapshotStateList<XtreamChannel>,
    private val allChannelsCache: MutableState<List<XtreamChannel>>
) : (KeyEvent) -> Boolean {
    /**
     * Returns true to consume the event. Any other key returns false, so default handling still
     * applies to it.
     */
    override fun invoke(keyEvent: KeyEvent): Boolean {
        return when {
            // Right is consumed on both down and up, but only the down half moves focus. The
            // matching up event is not passed on.
            keyEvent.key == Key.DirectionRight -> {
                if (keyEvent.type == KeyEventType.KeyDown) {
                    requestSmartChannelFocusFromCategory(
                        displayedChannels = displayedChannels,
                        scope = scope,
                        playingChannel = playingChannel,
                        lastFocusedChannelIndex = lastFocusedChannelIndex,
                        viewModel = viewModel,
                        playlistStateKey = playlistStateKey,
                        focusMoveVersion = focusMoveVersion,
                        channelsListState = channelsListState,
                        activeChannelFocusRequester = activeChannelFocusRequester
                    )
                }
                true
            }

            // D-pad center and both Enter keys open favorites the same way.
            keyEvent.key == Key.DirectionCenter ||
            keyEvent.key == Key.Enter ||
            keyEvent.key == Key.NumPadEnter -> {
                // Acts on release, so a held key that repeats its down events opens the section
                // only once. The down half is still consumed below.
                if (keyEvent.type == KeyEventType.KeyUp) {
                    setActiveSectionState(
                        searchQuery = searchQuery,
                        viewModel = viewModel,
                        playlistStateKey = playlistStateKey,
                        value = "favorites",
                        preserveAllChannelsSection = true
                    )
                    // Saves favorites at index 0 right away, before the suspending refresh below
                    // runs.
                    persistLiveNavigation(playlist, context, lastFocusedChannelStreamId, playingChannel, "favorites", 0)
                    // The refresh and the scroll suspend, so they run in the scope while the key
                    // callback returns at once.
                    scope.launch {
                        // Without a playlist the favorites list is left as is, but the selection
                        // and scroll still reset.
                        if (playlist != null) {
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
                        // Runs after the refresh, so index 0 refers to the reloaded favorites
                        // list.
                        setSelectedChannelIndexState(viewModel, playlistStateKey, lastFocusedChannelIndex, 0)
                        channelsListState.scrollToItem(0)
                        prepareChannelListAfterSectionSelection(
                            lastFocusedChannelIndex = lastFocusedChannelIndex,
                            lastFocusedChannelStreamId = lastFocusedChannelStreamId
                        )
                    }
                }
                true
            }

            else -> false
        }
    }
}
