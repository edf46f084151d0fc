package com.miberix.miberix

import android.util.Log
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

// ─────────────────────────────────────────────────────────────────────────────
// STREAMING PAR BATCH — l'info est utilisable dès le premier lot reçu
// ─────────────────────────────────────────────────────────────────────────────

/**
 * Version streaming du chargement des films.
 * Reçoit les films par tranches via [onBatch] ; la recherche et l'affichage
 * démarrent immédiatement sur les premiers résultats.
 *
 * Contrat [onBatch] :
 *   - (lot, totalChargéSurServeur)  avec  lot.size in 1..batchSize  tant qu'il reste des films
 *   - Retourne le total réellement reçu à la fin du stream.
 *
 * @param batchSize  Taille de chaque lot renvoyé, ramenée entre 50 et 1000. Défaut 200.
 * @param onBatch    Handler appelé dans le thread I/O (Dispatchers.IO).
 */
suspend fun streamVodStreams(
    batchSize: Int = 200,
    playlist: Playlist,
    onBatch: suspend (List<XtreamMovie>, Int) -> Unit,
    categoryId: String = "",  // "" = tous les films, sinon filtre par cat
): Int = withContext(Dispatchers.IO) {
    // Values outside 50..1000 are clamped, so 20 becomes 50 and 5000 becomes 1000.
    val pageSize = batchSize.coerceIn(50, 1000)
    try {
        val url = XtreamMoviesApi.buildVodStreamsUrl(playlist, categoryId)
        val request = Request.Builder().url(url).build()
        val call = XtreamMoviesApi.client
            .newCall(request)

        // Gives this whole call up to 15 minutes, so a long movie list can finish streaming.
        call.timeout().timeout(15, TimeUnit.MINUTES)

        call.executeCancellable { response ->
            if (!response.isSuccessful)
                // A non-2xx status fails before any batch reaches onBatch.
                throw IOException("VOD streams : API ${response.code}")

            streamVodBatches(response, pageSize, categoryId, playlist, onBatch)
        }
    } catch (e: CancellationException) {
        // Must come before the generic catch so cancellation propagates without being logged as an
        // error.
        throw e
    } catch (e: Exception) {
        Log.e("DOMPLAYER_MOVIES", "streamVodStreams erreur : ${e.message}", e)
        // Rethrown after logging so callers still see the failure.
        throw e
    }
}
