/*
 * Builds an Xtream catalog syncer over the app database and new movie, series and radio
 * repositories, then syncs a newly added playlist, passing forceServer and prioritySection through
 * unchanged.
 */
package com.miberix.miberix

import android.content.Context

internal suspend fun syncXtreamPlaylist(
    appContext: Context?,
    playlist: Playlist,
    forceServer: Boolean,
    prioritySection: String,
) {
    // A null context throws NullPointerException here.
    val db = DomDatabaseProvider.get(appContext!!)
    val catalogRepository = DomCatalogRepository(db.catalogDao())
    val syncer =
        DomPremiumXtreamCatalogSyncer(
            catalogRepository = catalogRepository,
            moviesRepository = MoviesRepository(),
            seriesRepository = SeriesRepository(),
            radiosRepository = RadiosRepository(),
        )
    syncer.syncXtreamOnPlaylistAdded(
        playlist = playlist,
        forceServer = forceServer,
        prioritySection = prioritySection,
    )
}
