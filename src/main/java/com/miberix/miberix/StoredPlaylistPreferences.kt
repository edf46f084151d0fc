/*
 * Groups favorite ids, recent channels, and the last section, category index and stream id.
 */
package com.miberix.miberix

internal data class StoredPlaylistPreferences(
    val favoriteIds: Set<Int>,
    val recentChannels: List<XtreamChannel>,
    val lastSection: String?,
    val lastCategoryIndex: Int,
    val lastStreamId: Int,
)
