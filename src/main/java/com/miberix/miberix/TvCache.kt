/*
 * Keeps one Snapshot per playlist key in a concurrent map for the whole process.
 * updateFromRoomOrNetwork replaces whatever the key held, and snapshot hands it back only to a
 * caller asking with the same server address.
 */
package com.miberix.miberix

import java.util.concurrent.ConcurrentHashMap

/**
 * The live catalog last read from the server (or Room) for each playlist, kept for the life of the
 * process. allChannels is null when only a page of the channels was read. A snapshot is only given
 * back for the same server address it was read from.
 */
internal object TvCache {
    data class Snapshot(
        val baseUrl: String,
        val categories: List<XtreamCategory>,
        val allChannels: List<XtreamChannel>?,
        val channelsByCategory: Map<String, List<XtreamChannel>>,
    )

    private val snapshots = ConcurrentHashMap<String, Snapshot>()

    fun updateFromRoomOrNetwork(
        playlistKey: String,
        baseUrl: String,
        categories: List<XtreamCategory>,
        allChannels: List<XtreamChannel>?,
        channelsByCategory: Map<String, List<XtreamChannel>>,
    ) {
        snapshots[playlistKey] = Snapshot(baseUrl, categories, allChannels, channelsByCategory)
    }

    /**
     * A key that was never stored and a key stored under another address both give null, so a
     * playlist whose server changed gets no snapshot.
     */
    fun snapshot(playlistKey: String, baseUrl: String): Snapshot? =
        snapshots[playlistKey]?.takeIf { it.baseUrl == baseUrl }
}
