/*
 * Bundles a catalog refresh's categories, per-category item counts and write tallies.
 */
package com.miberix.miberix

data class DomIncrementalCatalogRefreshResult(
    val categories: List<XtreamCategory> = emptyList(),
    val categoryCounts: Map<String, Int> = emptyMap(),
    val serverItemCount: Int = 0,
    val insertedCount: Int = 0,
    val updatedCount: Int = 0,
    val unchangedCount: Int = 0
) {
    /**
     * A serverItemCount of zero means not completed, whatever the write counts are.
     */
    val completed: Boolean
        get() = serverItemCount > 0
}
