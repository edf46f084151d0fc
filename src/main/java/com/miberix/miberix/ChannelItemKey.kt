/*
 * Turns an index-and-channel key function into an index-only key lookup over items.
 */
package com.miberix.miberix

class ChannelItemKey(
    private val key: (Int, XtreamChannel) -> Any,
    private val items: List<XtreamChannel>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
