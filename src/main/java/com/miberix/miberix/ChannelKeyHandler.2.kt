/*
 * Handles key presses on the category list and is passed wherever a (KeyEvent) -> Boolean is
 * expected. Right calls requestSmartChannelFocusFromCategory on KeyDown. Center, Enter and
 * NumPadEnter on KeyUp switch the active section to "playing" and persist navigation with category
 * index 0. They then reset the selected index and, in a coroutine, scroll to the top and prepare
 * the list. Both branches return true for down and up alike, so neither half of the press falls
 * through to other handlers. Every other key returns false.
 */
package com.miberix.miberix

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ChannelKeyHandler(
    private val scope: CoroutineScope,
    private val displayedChannels: List<XtreamChannel>,
    private val playingChannel: MutableState<XtreamChannel?>,
    private val lastFocusedChannelIndex: MutableState<Int>,
    private val viewModel: LiveViewModel?,
    private val playlistStateKey: String,
    private val focusMoveVersion: MutableState<Int>,
    private val channelsListState: LazyListState,
    private val activeChannelFocusRequester: FocusRequester,
    private val searchQuery: String,
    private val playlist: Playlist?,
    private val context: Context,
    private val lastFocusedChannelStreamId: MutableState<Int>,
) : (KeyEvent) -> Boolean {
    override fun invoke(it: KeyEvent): Boolean {
        return when (it.key) {
            androidx.compose.ui.input.key.Key.DirectionRight -> {
                // Only KeyDown moves focus; the matching KeyUp is still consumed by the true
                // below.
                if (it.type == KeyEventType.KeyDown) {
                    requestSmartChannelFocusFromCategory(
                        displayedChannels = displayedChannels,
                        scope = scope,
                        playingChannel = playingChannel,
                        lastFocusedChannelIndex = lastFocusedChannelIndex,
                        viewModel = viewModel,
                        playlistStateKey = playlistStateKey,
                        focusMoveVersion = focusMoveVersion,
                        channelsListState = channelsListState,
                        activeChannelFocusRequester = activeChannelFocusRequester,
                    )
                }
                true
            }

            androidx.compose.ui.input.key.Key.DirectionCenter,
            androidx.compose.ui.input.key.Key.Enter,
            androidx.compose.ui.input.key.Key.NumPadEnter -> {
                // Acting on KeyUp means a held key, which repeats KeyDown, switches sections once
                // per press.
                if (it.type == KeyEventType.KeyUp) {
                    setActiveSectionState(searchQuery, viewModel, playlistStateKey, "playing", true)
                    // Saves "playing" with category index 0, matching the section just set above
                    // rather than the previous one.
                    persistLiveNavigation(
                        playlist = playlist,
                        context = context,
                        lastFocusedChannelStreamId = lastFocusedChannelStreamId,
                        playingChannel = playingChannel,
                        activeSection = "playing",
                        activeCategoryIndex = 0,
                    )
                    setSelectedChannelIndexState(viewModel, playlistStateKey, lastFocusedChannelIndex, 0)
                    // scrollToItem suspends, so it is launched in scope. The state changes above
                    // happen before the launch, and the handler returns true without waiting for
                    // the scroll.
                    scope.launch {
                        channelsListState.scrollToItem(0, 0)
                        prepareChannelListAfterSectionSelection(
                            lastFocusedChannelIndex = lastFocusedChannelIndex,
                            lastFocusedChannelStreamId = lastFocusedChannelStreamId,
                        )
                    }
                }
                true
            }

            else -> false
        }
    }

}
