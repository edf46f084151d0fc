/*
 * Suspends while it scrolls the channel list to item 0, then calls
 * prepareChannelListAfterSectionSelection with both focus states. CategoryChannelsLoader and
 * ChannelKeyHandler end with the same two steps.
 */
package com.miberix.miberix

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

class ChannelListResetAction(
    private val channelsListState: LazyListState,
    private val lastFocusedChannelIndex: MutableState<Int>,
    private val lastFocusedChannelStreamId: MutableState<Int?>,
) {
    suspend operator fun invoke() {
        channelsListState.scrollToItem(0, 0)
        prepareChannelListAfterSectionSelection(
            lastFocusedChannelIndex = lastFocusedChannelIndex,
            lastFocusedChannelStreamId = lastFocusedChannelStreamId,
        )
    }
}
