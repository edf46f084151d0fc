/*
 * An immutable bundle of live categories, all channels, channels grouped by category ID,
 * per-category counts and a total.
 */
package com.miberix.miberix

internal data class DomLiveOpeningSnapshot(
    val categories: List<XtreamCategory>,
    val allChannels: List<XtreamChannel>,
    val channelsByCategoryId: Map<String, List<XtreamChannel>>,
    val categoryCounts: Map<String, Int>,
    val total: Int
)
