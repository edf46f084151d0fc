/*
 * A lazy Kotlin Grouping of channels keyed by category_id, passed through domSafeCategoryId. It
 * iterates the source again for every aggregation run on it.
 */
package com.miberix.miberix

class ChannelsByCategoryIncrementalGrouping(private val source: Iterable<XtreamChannel>) : Grouping<XtreamChannel, String> {
    override fun sourceIterator(): Iterator<XtreamChannel> = source.iterator()

    override fun keyOf(element: XtreamChannel): String = domSafeCategoryId(element.category_id)
}
