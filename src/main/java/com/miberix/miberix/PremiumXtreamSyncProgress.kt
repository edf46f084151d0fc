/*
 * Holds one section's Xtream sync counters and derives a completion fraction from them.
 */
package com.miberix.miberix

import kotlin.ranges.coerceIn

data class PremiumXtreamSyncProgress(
    val section: String,
    val sectionLabel: String,
    val finishedCategories: Int,
    val totalCategories: Int,
    val syncedItems: Int,
    val statusLabel: String,
) {
    /**
     * Returns 0 when the total is zero or negative, otherwise the clamped ratio; for example, 3 of
     * 4 gives 0.75 and 5 of 4 gives 1.
     */
    val progress: Float
        get() = if (totalCategories <= 0) 0f else (finishedCategories.toFloat() / totalCategories.toFloat()).coerceIn(0f, 1f)
}
