/*
 * Checks the live channel orders offered in the settings: provider order, name ascending and
 * descending, recent channels left as watched, and unknown stored values falling back to provider
 * order.
 */
package com.miberix.miberix

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

/** The rule the live lists rest on: the channel orders the settings offer. */
class LiveRulesTest {
    private fun channel(id: Int, name: String, categoryId: String = "1") = XtreamChannel(id, name, categoryId)

    @Test
    fun channelOrdersKeepTheProviderOrderForTiesAndBlankNamesLast() {
        val channels = listOf(channel(1, "b"), channel(2, "Éte"), channel(3, " "), channel(4, "a"), channel(5, "ete"))
        // PROVIDER returns the very same list instance.
        assertSame(channels, sortLiveChannelsForDisplay(channels, DomLiveChannelSort.PROVIDER))
        // Names compare without case or accent, so "Éte" and "ete" tie and keep provider order (2
        // before 5). The blank name (3) is last in both directions.
        assertEquals(listOf(4, 1, 2, 5, 3), sortLiveChannelsForDisplay(channels, DomLiveChannelSort.NAME_ASC).map { it.stream_id })
        assertEquals(listOf(2, 5, 1, 4, 3), sortLiveChannelsForDisplay(channels, DomLiveChannelSort.NAME_DESC).map { it.stream_id })
        // Recent channels keep the order they were watched in.
        assertEquals(channels, sortLiveChannelsForSection(channels, "recent", DomLiveChannelSort.NAME_ASC))
        assertEquals(DomLiveChannelSort.PROVIDER, DomLiveChannelSort.fromStorageValue("unknown"))
    }
}
