/*
 * Bundles radio categories, per-category counts and all radios, all empty by default.
 */
package com.miberix.miberix

data class RadioCatalogSnapshot(
    val categories: List<XtreamCategory> = emptyList(),
    val categoryCounts: Map<String, Int> = emptyMap(),
    val allRadios: List<XtreamRadio> = emptyList(),
) {
    val totalCount: Int
        get() = allRadios.size

    /**
     * True only when both categories and radios are non-empty; categoryCounts is not checked.
     */
    val isReady: Boolean
        get() = categories.isNotEmpty() && allRadios.isNotEmpty()
}
