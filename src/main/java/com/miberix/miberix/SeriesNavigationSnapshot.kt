/*
 * Saved navigation position: section, category index and focused series id, defaulting to ALL, 0
 * and -1.
 */
package com.miberix.miberix

data class SeriesNavigationSnapshot(
    val activeSection: SeriesCategoryType = SeriesCategoryType.ALL,
    val selectedCategoryIndex: Int = 0,
    val focusedSeriesId: Int = -1,
)
