/*
 * Shows a loading label for a series at once, then swaps in one built from fetched details, or
 * from name and category alone if the fetch fails or times out.
 */
package com.miberix.miberix

import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

@Composable
internal fun rememberActorSeriesMediaLabel(
    seriesItem: XtreamSeries,
    categoryName: String,
    scopeKey: String,
    limiter: Semaphore,
    loadDetails: suspend (Int?) -> SeriesInfoResponse?
): String {
    val fallback = resolveActorSeriesMediaMetadata(
        seriesItem.name,
        categoryName,
    ).label(loading = true)
    // Changing scopeKey, the series id, or the name/category pair cancels any fetch in flight and
    // restarts it.
    return produceState(
        initialValue = fallback,
        key1 = scopeKey,
        key2 = seriesItem.series_id,
        key3 = seriesItem.name to categoryName,
    ) {
        val response = try {
            // The shared semaphore caps concurrent loads; after 10 seconds the result is null.
            limiter.withPermit {
                withTimeoutOrNull(10_000L) {
                    withContext(Dispatchers.IO) { loadDetails(seriesItem.series_id) }
                }
            }
        } catch (error: CancellationException) {
            // Rethrown so that leaving composition still cancels the load.
            throw error
        } catch (_: Exception) {
            null
        }
        value = resolveActorSeriesMediaMetadata(seriesItem.name, categoryName, response).label()
    }.value
}
