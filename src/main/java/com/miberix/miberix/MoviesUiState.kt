/*
 * Holds one immutable snapshot of the movie screen's state: loading and refresh flags, error text,
 * search query, per-category counts, paging through the all-movies list and the current selection.
 */
package com.miberix.miberix

data class MoviesUiState(
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val error: String? = null,
    val searchQuery: String = "",
    val categoryCounts: Map<String, Int> = emptyMap(),
    val movieSectionTotal: Int = 0,
    val allMoviesNextOffset: Int = 0,
    val allMoviesFullyLoaded: Boolean = false,
    val isLoadingMoreAllMovies: Boolean = false,
    val selectedMovieIndex: Int = 0,
    val selectedCategoryIndex: Int = 0,
    val activeSection: MovieCategoryType = MovieCategoryType.ALL,
)
