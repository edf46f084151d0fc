/*
 * Writes series search counts to Compose state on the main dispatcher.
 */
package com.miberix.miberix

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun publishSeriesSearchCounts(
    processedRows: Int,
    totalRows: Int,
    actorSeriesSearchTotal: MutableIntState,
    actorSeriesSearchProgress: MutableIntState,
) {
    withContext(Dispatchers.Main.immediate) {
        // processedRows comes first here but second in applySeriesSearchCounts, so the arguments
        // are reordered.
        applySeriesSearchCounts(totalRows, processedRows, actorSeriesSearchTotal, actorSeriesSearchProgress)
    }
}
