/*
 * Holds category and series lists with an optional active category id, all empty or null by
 * default.
 */
package com.miberix.miberix

data class SeriesMemorySnapshot(
    val categories: List<XtreamCategory> = emptyList(),
    val currentSeries: List<XtreamSeries> = emptyList(),
    val allSeries: List<XtreamSeries> = emptyList(),
    val activeCategoryId: String? = null,
)
