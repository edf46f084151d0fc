/*
 * Handles key events on the recent-section entry of the live TV screen as a function object that
 * Compose calls once per event, returning true to consume it. Only right and the activate keys
 * (center, enter, numpad enter) are consumed, and every other key returns false. Right asks
 * requestSmartChannelFocusFromCategory to move focus into the channel list. Activate switches the
 * view model to the recent section, persists that choice and selects index 0, then scrolls the
 * list back to its top in a coroutine from the given scope. State is shared through the
 * MutableState holders passed in.
 */
package com.miberix.miberix

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Gestion clavier de l’entrée de section « récent » de TvScreen. */
class ChannelKeyHandler(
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
    private val playlist: Playlist,
    private val context: Context,
    private val lastFocusedChannelStreamId: MutableState<Int?>
) : (KeyEvent) -> Boolean {
    /**
     * Delegates to handleKeyEvent with the underlying android.view.KeyEvent, so key codes and
     * actions are tested against the platform constants.
     */
    override fun invoke(event: KeyEvent): Boolean = handleKeyEvent(event.nativeKeyEvent)



    fun handleKeyEvent(event: android.view.KeyEvent): Boolean {

        val isRight = event.keyCode == android.view.KeyEvent.KEYCODE_DPAD_RIGHT

        val isActivate =
            event.keyCode == android.view.KeyEvent.KEYCODE_DPAD_CENTER ||
                    event.keyCode == android.view.KeyEvent.KEYCODE_ENTER ||
                    event.keyCode == android.view.KeyEvent.KEYCODE_NUMPAD_ENTER

        return when {

            // DPAD_RIGHT → liste des chaînes
            isRight -> {
                // Focus moves on key down only, but the true below also covers the key up, so
                // neither half of the press reaches other handlers.
                if (event.action == android.view.KeyEvent.ACTION_DOWN) {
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

            // ENTER / OK → sélectionne la section récente
            isActivate -> {
                // Acts on key up, which arrives once per press, while a held key repeats only its
                // key down. The key down is still consumed below.
                if (event.action == android.view.KeyEvent.ACTION_UP) {
                    setActiveSectionState(
                        searchQuery = searchQuery,
                        viewModel = viewModel,
                        playlistStateKey = playlistStateKey,
                        sectionKey = "recent",
                        focusSection = true
                    )
                    // Stores "recent" with category index 0 as the pending section, together with
                    // the focused stream id and playing channel holders.
                    persistLiveNavigation(
                        playlist = playlist,
                        context = context,
                        lastFocusedChannelStreamIdState = lastFocusedChannelStreamId,
                        playingChannelState = playingChannel,
                        pendingSection = "recent",
                        pendingCategoryIndex = 0
                    )
                    setSelectedChannelIndexState(
                        viewModel = viewModel,
                        playlistStateKey = playlistStateKey,
                        lastFocusedChannelIndex = lastFocusedChannelIndex,
                        index = 0
                    )
                    // scrollToItem inside channelListScrollReset suspends, so it runs in the
                    // scope's coroutine after the synchronous state updates above.
                    scope.launch {
                        channelListScrollReset(
                            channelsListState = channelsListState,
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
