/*
 * Sends the channel list back to its first item, then resets the remembered focus state for the
 * newly selected section.
 */
package com.miberix.miberix

import androidx.compose.runtime.MutableState

/** Retour en tête de liste des chaînes (section « récent »). */
internal suspend fun channelListScrollReset(
    channelsListState: androidx.compose.foundation.lazy.LazyListState,
    lastFocusedChannelIndex: MutableState<Int>,
    lastFocusedChannelStreamId: MutableState<Int?>
) {
    // Suspends until the list has jumped to index 0.
    channelsListState.scrollToItem(0)
    com.miberix.miberix.prepareChannelListAfterSectionSelection(
        lastFocusedChannelIndex = lastFocusedChannelIndex,
        lastFocusedChannelStreamId = lastFocusedChannelStreamId
    )
}
