package com.miberix.miberix

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DomPremiumXtreamCatalogSyncer(
    internal val catalogRepository: DomCatalogRepository,
    private val moviesRepository: MoviesRepository,
    private val seriesRepository: SeriesRepository,
    internal val radiosRepository: RadiosRepository,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {

    /**
     * The whole sync runs on ioDispatcher, which defaults to Dispatchers.IO and can be replaced by
     * another dispatcher.
     */
    suspend fun syncXtreamOnPlaylistAdded(
        playlist: Playlist,
        forceServer: Boolean = true,
        prioritySection: String = "live",
        onProgress: suspend (PremiumXtreamSyncProgress) -> Unit = {},
    ): Unit = withContext(ioDispatcher) {
        syncXtreamPlaylist(
            playlist = playlist,
            priority = prioritySection,
            onProgress = onProgress,
            owner = this@DomPremiumXtreamCatalogSyncer,
            forceServer = forceServer,
        )
    }

    suspend fun syncSectionOnFirstOpen(
        playlist: Playlist,
        section: String,
        forceServer: Boolean = true,
        onProgress: suspend (PremiumXtreamSyncProgress) -> Unit = {},
    ): Unit = withContext(ioDispatcher) {
        syncSectionPlaylist(playlist, section, owner = this@DomPremiumXtreamCatalogSyncer, forceServer = forceServer, onProgress = onProgress)
    }

    // Runs the block and reports whether it finished without an exception; cancellation is rethrown.
    internal suspend fun syncSectionSafely(block: suspend () -> Unit): Boolean {
        return try {
            block()
            true
        } catch (error: CancellationException) {
            // Swallowing this would turn a cancelled sync into a plain false result and let the
            // caller carry on after cancellation.
            throw error
        } catch (ignored: Exception) {
            // Only Exception subclasses become false; Errors still propagate to the caller.
            false
        }
    }

}
