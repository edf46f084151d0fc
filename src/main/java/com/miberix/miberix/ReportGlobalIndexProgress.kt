package com.miberix.miberix

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reports total and processed row counts of the global index search.
 * Compose state is written on the main dispatcher.
 */
internal suspend fun reportGlobalIndexProgress(
    processedRows: Int,
    totalRows: Int,
    actorMovieSearchTotal: MutableIntState,
    actorMovieSearchProgress: MutableIntState
) {
    withContext(Dispatchers.Main.immediate) {
        actorMovieSearchTotal.intValue = totalRows
        // Progress never exceeds total: 120 processed rows against 100 total shows 100 of 100.
        actorMovieSearchProgress.intValue = processedRows.coerceAtMost(totalRows)
    }
}
