/*
 * Stores series search row counts in Compose int states.
 */
package com.miberix.miberix

import androidx.compose.runtime.MutableIntState

fun applySeriesSearchCounts(
    totalRows: Int,
    processedRows: Int,
    actorSeriesSearchTotal: MutableIntState,
    actorSeriesSearchProgress: MutableIntState,
) {
    actorSeriesSearchTotal.intValue = totalRows
    // Capped at the total, so 12 processed of 10 shows 10.
    actorSeriesSearchProgress.intValue = processedRows.coerceAtMost(totalRows)
}
