package com.miberix.miberix

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the live lists rest on: the channel orders of the settings and the parental classifier. */
class LiveRulesTest {
    private fun channel(id: Int, name: String, categoryId: String = "1") = XtreamChannel(id, name, categoryId)

    @Test
    fun channelOrdersKeepTheProviderOrderForTiesAndBlankNamesLast() {
        val channels = listOf(channel(1, "b"), channel(2, "Éte"), channel(3, " "), channel(4, "a"), channel(5, "ete"))
        assertSame(channels, sortLiveChannelsForDisplay(channels, DomLiveChannelSort.PROVIDER))
        assertEquals(listOf(4, 1, 2, 5, 3), sortLiveChannelsForDisplay(channels, DomLiveChannelSort.NAME_ASC).map { it.stream_id })
        assertEquals(listOf(2, 5, 1, 4, 3), sortLiveChannelsForDisplay(channels, DomLiveChannelSort.NAME_DESC).map { it.stream_id })
        // Recent channels keep the order they were watched in.
        assertEquals(channels, sortLiveChannelsForSection(channels, "recent", DomLiveChannelSort.NAME_ASC))
        assertEquals(DomLiveChannelSort.PROVIDER, DomLiveChannelSort.fromStorageValue("unknown"))
    }

    @Test
    fun aLockedPolicyHidesAdultCategoriesByNameAndChannelsOfUnknownOnes() {
        val categories = listOf(
            XtreamCategory("1", "News"), XtreamCategory("2", "Sports"), XtreamCategory("4", "XXX Adult"),
            XtreamCategory("6", "Films Érotiques"), XtreamCategory("7", "18+ Night")
        )
        val locked = DomParentalClassifier.build(true, categories, categories.isNotEmpty(), DomParentalUnclassifiedMode.BLOCK)
        assertEquals(listOf("News", "Sports"), locked.filterCategories(categories).map { it.category_name })
        assertEquals(listOf(1001), locked.filterChannels(listOf(channel(1001, "Info 24", "1"), channel(1006, "Night", "4"), channel(9, "?", "99"))).map { it.stream_id })

        val unlocked = DomParentalClassifier.build(false, categories, categories.isNotEmpty(), DomParentalUnclassifiedMode.BLOCK)
        assertEquals(categories, unlocked.filterCategories(categories))
        // Locked before the categories are known, nothing shows.
        assertFalse(DomParentalClassifier.build(true, emptyList(), false, DomParentalUnclassifiedMode.BLOCK).allows("1"))
        assertTrue(locked.allows(" 2 "))
    }
}
