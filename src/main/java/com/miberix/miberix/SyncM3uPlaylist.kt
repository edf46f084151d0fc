/*
 * Builds a catalog repository over the app database and syncs the catalog of a newly added M3U
 * playlist.
 */
package com.miberix.miberix

import android.content.Context

internal suspend fun syncM3uPlaylist(
    appContext: Context?,
    playlist: Playlist,
) {
    // A null context throws NullPointerException.
    val db = DomDatabaseProvider.get(appContext!!)
    val catalogRepository = DomCatalogRepository(db.catalogDao())
    DomPremiumM3uCatalogSyncer(catalogRepository).syncM3uOnPlaylistAdded(playlist)
}
