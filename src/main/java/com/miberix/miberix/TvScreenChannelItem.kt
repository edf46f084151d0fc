/*
 * Renders one live-TV channel row inside a lazy list and wires it to the surrounding screen state.
 * The class is built with the screen's shared state holders, focus requesters and collections,
 * then invoked once per row index. Each call derives the row's number and playing flag, attaches
 * focus, focus-change and preview-key modifiers, and builds the click and long-press actions. The
 * helper objects it creates are handed the same MutableState holders and snapshot collections, so
 * anything they write is read back here on the next recomposition. Each helper is wrapped in
 * remember and is rebuilt only when its listed keys change.
 */
package com.miberix.miberix

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope

/**
 * Holds everything a single row needs as constructor fields, so the list's item lambda only has to
 * pass the row index. The MutableState, State and snapshot collection fields are passed on as
 * holder objects, not as their current values, so the helpers built below read and write the live
 * screen state when they run.
 */
internal class TvScreenChannelItem(
    private val items: List<XtreamChannel>,
    private val liveChannelSortMode: DomLiveChannelSort,
    private val allChannelPositionByStreamId: Map<Int, Int>,
    private val selectedChannelIndex: Int,
    private val activeChannelFocusRequester: FocusRequester,
    private val playingChannel: MutableState<XtreamChannel?>,
    private val playlist: Playlist,
    private val context: Context,
    private val lastFocusedChannelStreamId: MutableState<Int?>,
    private val lastFocusedChannelIndex: MutableState<Int>,
    private val viewModel: LiveViewModel,
    private val playlistStateKey: String,
    private val activeSection: String,
    private val activeCategoryIndex: Int,
    private val searchQuery: String,
    private val latestPlaylistStateKey: State<String>,
    private val scope: CoroutineScope,
    private val catalogRepository: DomCatalogRepository,
    private val filteredCategories: State<List<XtreamCategory>>,
    private val lazyListState: LazyListState,
    private val initialLiveFocusHandoffPending: MutableState<Boolean>,
    private val initialLiveFocusArea: DomScreenFocusArea,
    private val displayedChannels: List<XtreamChannel>,
    private val parentalPolicy: State<DomParentalContentPolicy>,
    private val language: DomAppLanguage,
    private val externalLiveLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val sharedPlayer: ExoPlayer,
    private val activeCategoryFocusRequester: FocusRequester,
    private val playerActionFocusRequester: FocusRequester,
    private val allChannelsPrefetchThreshold: Int,
    private val allChannelsCache: MutableState<List<XtreamChannel>>,
    private val categories: SnapshotStateList<XtreamCategory>,
    private val channelsByCategoryId: SnapshotStateMap<String, List<XtreamChannel>>,
    private val allChannelsPageSize: Int,
    private val focusMoveVersion: MutableState<Int>,
    private val categoryFocusTargetSection: MutableState<String?>,
    private val categoryFocusTargetIndex: MutableState<Int?>,
    private val requestChannelFocus: MutableState<Boolean>,
    private val favoriteIds: MutableState<Set<Int>>,
    private val favoriteChannels: SnapshotStateList<XtreamChannel>,
    private val recentChannels: SnapshotStateList<XtreamChannel>,
    private val fullscreenReturnTarget: MutableState<FullscreenLiveReturnTarget>,
    private val isFullscreen: MutableState<Boolean>,
    private val showOverlayList: MutableState<Boolean>,
    private val showSettingsOverlay: MutableState<Boolean>,
    private val isOsdVisible: MutableState<Boolean>,
) {

// Composes the row at index i of items. i must be a valid index into items, or items[i] throws
// IndexOutOfBoundsException. The steps are: derive the display data, build the modifier chain,
// build the two actions, then draw.
@OptIn(ExperimentalFoundationApi::class)
@Composable
operator fun invoke(itemScope: LazyItemScope, i: Int) {
                val channel = items[i]
                                // In provider order the number shown is the channel's position in the full list
                                val channelSourceIndex = if (liveChannelSortMode == DomLiveChannelSort.PROVIDER) {
                                    // Yields null when the stream id is not in the map. The number
                                    // below then falls back to the row's position.
                                    allChannelPositionByStreamId[channel.stream_id]
                                } else {
                                    null
                                }
                                // Numbers are one-based. Example: in provider order, a channel
                                // whose full-list position is 41 shows "42". In any other sort
                                // mode, or when the position lookup returned null, row i = 0 shows
                                // "1".
                                val channelNumber = (channelSourceIndex?.plus(1) ?: (i + 1)).toString()
                                // Per-row focus flag, created once for this item's composition
                                // slot. The focus listener below is given this holder and flips
                                // it, and IPTVChannel reads it to draw the focused look.
                                val isChannelFocused = remember { mutableStateOf(false) }
                                // Matches on stream_id, not object identity, so a different
                                // instance of the same stream still counts as playing. When
                                // nothing is playing, the comparison is against null and gives
                                // false.
                                val isPlaying = playingChannel.value?.stream_id == channel.stream_id
                                val channelItemModifier = Modifier
                                    .then(
                                        if (i == selectedChannelIndex) {
                                            // Only the row at selectedChannelIndex is bound to
                                            // activeChannelFocusRequester, so requesting focus
                                            // through that requester targets this single row.
                                            // Every other row gets the empty Modifier.
                                            Modifier.focusRequester(activeChannelFocusRequester)
                                        } else {
                                            Modifier
                                        }
                                    )
                                    .focusProperties(
                                        remember<FocusProperties.() -> Unit>(playingChannel) {
                                            {
                                                // The lambda is remembered against the
                                                // playingChannel holder, which is the same object
                                                // from one recomposition to the next.
                                                // channelFocusProperties gets the FocusProperties
                                                // receiver together with the category and
                                                // player-action requesters, and reads playingChannel
                                                // whenever focus properties are evaluated.
                                                channelFocusProperties(
                                                    activeCategoryFocusRequester,
                                                    playerActionFocusRequester,
                                                    playingChannel,
                                                    this
                                                )
                                            }
                                        }
                                    )
                                    .onFocusChanged(
                                        remember(
                                            playlist,
                                            context,
                                            lastFocusedChannelStreamId,
                                            channel,
                                            lastFocusedChannelIndex,
                                            viewModel,
                                            playlistStateKey,
                                            i,
                                            playingChannel,
                                            activeSection,
                                            activeCategoryIndex,
                                            searchQuery,
                                            liveChannelSortMode,
                                            latestPlaylistStateKey,
                                            scope,
                                            catalogRepository
                                        ) {
                                            // Invoked on every focus change of this row. It
                                            // receives the row's channel and index, the
                                            // isChannelFocused holder, the last-focused stream id
                                            // and index holders, and the caches and repository
                                            // used for the all-channels paging settings (threshold
                                            // and page size). The remember keys decide when a
                                            // fresh listener replaces the old one, for example
                                            // after the channel at this index or the search query
                                            // changes.
                                            ChannelFocusListener(
                                                channel = channel,
                                                index = i,
                                                isItemFocusedState = isChannelFocused,
                                                playlist = playlist,
                                                context = context,
                                                lastFocusedChannelStreamIdState = lastFocusedChannelStreamId,
                                                viewModel = viewModel,
                                                playlistStateKey = playlistStateKey,
                                                lastFocusedChannelIndexState = lastFocusedChannelIndex,
                                                playingChannelState = playingChannel,
                                                searchQuery = searchQuery,
                                                liveChannelSortMode = liveChannelSortMode,
                                                allChannelsPrefetchThreshold = allChannelsPrefetchThreshold,
                                                scope = scope,
                                                allChannelsCacheState = allChannelsCache,
                                                latestPlaylistStateKeyState = latestPlaylistStateKey,
                                                categories = categories,
                                                channelsByCategoryId = channelsByCategoryId,
                                                catalogRepository = catalogRepository,
                                                allChannelsPageSize = allChannelsPageSize,
                                                activeSection = activeSection,
                                                activeCategoryIndex = activeCategoryIndex
                                            )
                                        }
                                    )
                                    .onPreviewKeyEvent(
                                        remember(
                                            scope,
                                            filteredCategories,
                                            lazyListState,
                                            initialLiveFocusHandoffPending,
                                            initialLiveFocusArea,
                                            displayedChannels
                                        ) {
                                            // Runs through onPreviewKeyEvent, so it sees key
                                            // events before this row's own key handling and can
                                            // consume them first. It shares focusMoveVersion, the
                                            // category focus target holders, requestChannelFocus
                                            // and the initial-handoff flag with the rest of the
                                            // screen, which is how a key press here can hand focus
                                            // to the category column.
                                            TvScreenCategoryFocusKeyHandler(
                                                scope,
                                                focusMoveVersion,
                                                lazyListState,
                                                initialLiveFocusArea,
                                                displayedChannels,
                                                categoryFocusTargetSection,
                                                filteredCategories,
                                                categoryFocusTargetIndex,
                                                initialLiveFocusHandoffPending,
                                                requestChannelFocus,
                                                activeCategoryFocusRequester
                                            )
                                        }
                                    )

                                // Long-press action. It is recreated only when one of these keys
                                // changes. favoriteIds, favoriteChannels, recentChannels and the
                                // channel caches are not keys, but they are passed as holder
                                // objects, so the action still works on their current contents.
                                val channelLongPress = remember(
                                    channel,
                                    playlist,
                                    context,
                                    scope,
                                    latestPlaylistStateKey,
                                    catalogRepository,
                                    playingChannel
                                ) {
                                    // Gets the favorites set and every channel collection that can
                                    // show this channel, together with the playlist and
                                    // repository. This lets the toggle reach each place the
                                    // channel appears, and the flag drawn at IPTVChannel follows
                                    // favoriteIds.value.
                                    TvScreenFavoriteToggleAction(
                                        channel,
                                        playlist,
                                        favoriteIds,
                                        context,
                                        scope,
                                        favoriteChannels,
                                        latestPlaylistStateKey,
                                        catalogRepository,
                                        channelsByCategoryId,
                                        recentChannels,
                                        allChannelsCache,
                                        playingChannel
                                    )
                                }
                                // Click action. It is keyed on the row index and channel, so a row
                                // reused for another index gets an action bound to the new
                                // channel.
                                val channelClick = remember(
                                    playingChannel,
                                    channel,
                                    lastFocusedChannelIndex,
                                    viewModel,
                                    playlistStateKey,
                                    i,
                                    parentalPolicy,
                                    context,
                                    language,
                                    externalLiveLauncher,
                                    playlist,
                                    activeSection,
                                    activeCategoryIndex,
                                    scope,
                                    sharedPlayer
                                ) {
                                    // Receives the fullscreen, overlay, settings and OSD
                                    // visibility holders along with the shared ExoPlayer, the
                                    // parental policy and the external-player launcher. Opening a
                                    // channel can therefore change playback and the visible screen
                                    // layout from this one action.
                                    TvScreenChannelOpenAction(
                                        channel,
                                        i,
                                        playingChannel,
                                        fullscreenReturnTarget,
                                        isFullscreen,
                                        viewModel,
                                        playlistStateKey,
                                        lastFocusedChannelIndex,
                                        context,
                                        sharedPlayer,
                                        parentalPolicy,
                                        externalLiveLauncher,
                                        playlist,
                                        recentChannels,
                                        activeSection,
                                        activeCategoryIndex,
                                        scope,
                                        showOverlayList,
                                        showSettingsOverlay,
                                        isOsdVisible,
                                        language
                                    )
                                }

                                // combinedClickable is added after the focus, focus-change and key
                                // modifiers, so one focusable element carries both the focus
                                // handling and the click and long-click handling.
                                Box(
                                    modifier = channelItemModifier.combinedClickable(
                                        onClick = channelClick,
                                        onLongClick = channelLongPress
                                    ),
                                    contentAlignment = Alignment.TopStart
                                ) {
                                    // The favorite flag reads favoriteIds.value during
                                    // composition, so replacing the set recomposes this row with
                                    // the new flag. The focused and playing flags come from the
                                    // values computed above.
                                    IPTVChannel(
                                        channelNumber,
                                        channel.name,
                                        channel.stream_icon,
                                        isChannelFocused.value,
                                        isPlaying,
                                        channel.stream_id in favoriteIds.value
                                    )
                                }
                            }
}
