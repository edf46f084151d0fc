/*
 * Holds the live screen's UI state as read-only values: search, channel counts, paging progress
 * for all channels, and the current selection.
 */
package com.miberix.miberix

data class LiveScreenUiState(
    val isLoading: Boolean = false,
    val searchQuery: String = "",
    val channelCounts: Map<String, Int> = emptyMap(),
    val liveSectionTotal: Int = 0,
    val allChannelsNextOffset: Int = 0,
    val allChannelsFullyLoaded: Boolean = false,
    val isLoadingMoreAllChannels: Boolean = false,
    val activeSection: String = "all",
    val activeCategoryIndex: Int = 0,
    val selectedChannelIndex: Int = 0
)
