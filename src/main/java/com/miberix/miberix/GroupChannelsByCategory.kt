/*
 * Lazily groups channels by category_id, so channels with a null id share one group.
 */
package com.miberix.miberix

private fun groupChannelsByCategory(channels: Iterable<XtreamChannel>): Grouping<XtreamChannel, String?> {
    return channels.groupingBy { it.category_id }
}
