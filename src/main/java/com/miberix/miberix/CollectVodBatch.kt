package com.miberix.miberix

// Matches the onBatch callback shape; the running total is not needed here.
@Suppress("UNUSED_PARAMETER", "RedundantSuspendModifier")
private suspend fun collectVodBatch(
    movies: MutableList<XtreamMovie>,
    list: List<XtreamMovie>,
    total: Int
) {
    // Appends in arrival order; duplicates across calls are not filtered here.
    movies.addAll(list)
}
