/*
 * Presents channels as a Kotlin Grouping keyed by category_id, passed through domSafeCategoryId,
 * so callers can count or fold per category.
 */
package com.miberix.miberix

class ChannelsByCategoryForPlaylistGrouping(
        private val source: Iterable<XtreamChannel>,
) : Grouping<XtreamChannel, String> {
    override fun sourceIterator() = source.iterator()

    override fun keyOf(element: XtreamChannel) = domSafeCategoryId(element.category_id)
}
