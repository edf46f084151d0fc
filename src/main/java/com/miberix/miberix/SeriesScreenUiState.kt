package com.miberix.miberix

/**
 * The series screen's state for one playlist: the navigation (section, category and series
 * positions, search), the load state, and the catalog figures with the paging of the all-series
 * list. Defaults describe a screen that has loaded nothing yet.
 */
data class SeriesScreenUiState(
    val activeSection: SeriesCategoryType = SeriesCategoryType.ALL,
    val selectedCategoryIndex: Int = 0,
    val selectedSeriesIndex: Int = 0,
    val searchQuery: String = "",
    val isLoading: Boolean = false,
    val error: String? = null,
    val categoryCounts: Map<String, Int> = emptyMap(),
    val seriesSectionTotal: Int = 0,
    val allSeriesNextOffset: Int = 0,
    val allSeriesFullyLoaded: Boolean = false,
    val isLoadingMoreAllSeries: Boolean = false
)
