package com.miberix.miberix

import android.content.Context
import java.util.concurrent.CancellationException
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.delay

/**
 * Syncs the "series" section of one playlist's catalog into local storage and reports progress
 * through a suspend callback.
 */
class DomPremiumXtreamCatalogSyncer(context: Context) {

    private val appContext = context.applicationContext
    private val catalogRepository = DomCatalogRepository(appContext)

    private val seriesRepository = SeriesRepository()

    /**
     * Takes one of three paths: a usable cache only replays progress, complete local data goes
     * incremental, and anything else gets a full streaming replace.
     */
    suspend fun syncSeries(
        playlist: Playlist,
        playlistKey: String,
        forceServer: Boolean,
        onProgress: suspend (PremiumXtreamSyncProgress) -> Unit
    ) {
        if (canUseExistingSectionCache(playlistKey, "series", forceServer)) {
            emitCachedSectionProgress(
                playlistKey,
                "series",
                "Séries",
                "Séries déjà prêtes",
                onProgress
            )
            return
        }

        if (hasCompleteExistingSectionData(playlistKey, "series")) {
            syncSeriesIncrementally(playlist, playlistKey, onProgress)
            return
        }

        catalogRepository.markSyncRunning(
            playlistKey,
            "series"
        )

        try {
            onProgress(
                PremiumXtreamSyncProgress(
                    section = "series",
                    currentSection = "Séries",
                    processedCategories = 0,
                    totalCategories = 1,
                    totalItems = 0,
                    message = "Connexion au serveur..."
                )
            )

            // An empty category list gets one more try, forced from the server after a short pause.
            val categories = seriesRepository.getCategories(playlist, forceRefresh = forceServer)
                .ifEmpty {
                    delay(250)
                    seriesRepository.getCategories(playlist, forceRefresh = true)
                }

            onProgress(
                PremiumXtreamSyncProgress(
                    section = "series",
                    currentSection = "Séries",
                    processedCategories = 0,
                    totalCategories = categories.size.coerceAtLeast(1),
                    totalItems = 0,
                    message = "Chargement des séries..."
                )
            )

            val bufferedSeries = linkedMapOf<String, DomSeriesItem>()
            var totalSeries = 0
            totalSeries = executeStreamingAttempt(
                categories = categories,
                playlistKey = playlistKey,
                playlist = playlist,
                bufferedSeries = bufferedSeries,
                totalSeries = totalSeries,
                onProgress = onProgress
            )
            // A streaming attempt that produced nothing is retried once after a short pause.
            if (totalSeries <= 0) {
                delay(350)
                // The retry reuses the same buffer and running total, so it adds to whatever the
                // first attempt left.
                totalSeries = executeStreamingAttempt(
                    categories = categories,
                    playlistKey = playlistKey,
                    playlist = playlist,
                    bufferedSeries = bufferedSeries,
                    totalSeries = totalSeries,
                    onProgress = onProgress
                )
            }

            if (totalSeries <= 0) {
                throw IllegalStateException("Aucune série n'a été reçue du serveur.")
            }

            // The local replace runs only after at least one series was received; zero saved rows
            // still counts as a failure.
            val savedSeries = catalogRepository.finishSeriesStreamingReplace(playlistKey, categories, bufferedSeries)
            if (savedSeries <= 0) {
                throw IllegalStateException("Aucune série n'a pu être enregistrée localement.")
            }

            // Success is recorded only after a positive save count.
            catalogRepository.markSyncSuccess(
                playlistKey,
                "series"
            )
            onProgress(
                PremiumXtreamSyncProgress(
                    section = "series",
                    currentSection = "Séries",
                    processedCategories = categories.size.coerceAtLeast(1),
                    totalCategories = categories.size.coerceAtLeast(1),
                    totalItems = savedSeries,
                    message = "Séries prêtes"
                )
            )
        } catch (cancelled: CancellationException) {
            // Cancellation must be caught before Exception so a cancelled sync is never recorded
            // as an error.
            throw cancelled
        } catch (e: Exception) {
            catalogRepository.markSyncError(
                playlistKey,
                "series",
                e.message
            )
            throw e
        }
    }

}
