/*
 * Retries the sync of one playlist section, choosing between an Xtream section sync and an M3U
 * reload. It takes the M3U flag from the caller and passes no progress callback. Any failure other
 * than cancellation is logged under DOM_PREMIUM_SYNC and swallowed, so callers never see sync
 * errors.
 */
package com.miberix.miberix

import android.content.Context
import android.util.Log

import java.util.concurrent.CancellationException

suspend fun retrySectionSyncJob(
    appContext: Context,
    playlist: Playlist,
    section: String,
    isM3u: Boolean,
) {
    try {
        val db = DomDatabaseProvider.get(appContext)
        val repository = DomCatalogRepository(db.catalogDao())

        when {
            playlist.type.equals("xtream", ignoreCase = true) -> {
                DomPremiumXtreamCatalogSyncer(
                    catalogRepository = repository,
                    moviesRepository = MoviesRepository(),
                    seriesRepository = SeriesRepository(),
                    radiosRepository = RadiosRepository()
                ).syncSectionOnFirstOpen(
                    playlist = playlist,
                    section = section,
                    forceServer = true
                )
            }

            // The Xtream type check runs first, so isM3u matters only for other types. An M3U
            // non-live section without Xtream access, or a playlist that matches no branch, is
            // skipped silently.
            isM3u && section == "live" -> {
                DomPremiumM3uCatalogSyncer(repository).syncM3uOnPlaylistAdded(playlist)
            }

            isM3u && hasEmbeddedXtreamApiAccess(playlist) -> {
                DomPremiumXtreamCatalogSyncer(
                    catalogRepository = repository,
                    moviesRepository = MoviesRepository(),
                    seriesRepository = SeriesRepository(),
                    radiosRepository = RadiosRepository()
                ).syncSectionOnFirstOpen(
                    playlist = playlist,
                    section = section,
                    forceServer = true
                )
            }
        }
    } catch (cancel: CancellationException) {
        // Rethrown so that coroutine cancellation still propagates instead of being logged as a
        // failure by the Exception handler.
        throw cancel
    } catch (e: Exception) {
        Log.e("DOM_PREMIUM_SYNC", "Retry section failed ($section): ${e.message}", e)
    }
}
