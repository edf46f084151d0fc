package com.miberix.miberix

private suspend fun reportMovieComparisonProgress(
    onProgress: suspend (PremiumXtreamSyncProgress) -> Unit,
    processed: Int
) {
    // There is no known total here: completed stays 0 of 1, and only the item count grows.
    onProgress(
        PremiumXtreamSyncProgress(
            kind = "movies",
            label = "Films",
            completed = 0,
            total = 1,
            items = processed,
            message = "Comparaison avec Room..."
        )
    )
}
