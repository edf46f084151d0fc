package com.miberix.miberix

/**
 * Keeps the channel's sourceIndex beside it so each entry carries its index.
 */
internal data class IndexedLiveChannel(
    val sourceIndex: Int,
    val channel: XtreamChannel,
)
