/*
 * Decides whether a section needs preparing before navigation, and whether to wait for a running
 * background catalog sync.
 */
package com.miberix.miberix

internal fun shouldPrepareSectionBeforeNavigation(
    playlist: Playlist,
    section: String,
): Boolean {
    // Xtream playlists always prepare first. Other non-M3U types never do, and M3U playlists do so
    // only for "live" or when hasEmbeddedXtreamApiAccess holds.
    if (playlist.type.equals("xtream", ignoreCase = true)) return true
    if (!isM3uPlaylistType(playlist)) return false
    return section == "live" || hasEmbeddedXtreamApiAccess(playlist)
}

internal fun shouldWaitForBackgroundCatalogSync(
    sectionAlreadyReady: Boolean,
    automaticSyncRunning: Boolean,
): Boolean {
    // A ready section never waits. Otherwise, waiting happens only while a sync is running.
    return !sectionAlreadyReady && automaticSyncRunning
}
