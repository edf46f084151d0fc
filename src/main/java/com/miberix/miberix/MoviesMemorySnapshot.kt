/*
 * Holds movie screen state in memory: categories, current and all movies, and the active category.
 */
package com.miberix.miberix

data class MoviesMemorySnapshot(
    val categories: List<XtreamCategory> = emptyList(),
    val currentMovies: List<XtreamMovie> = emptyList(),
    val allMovies: List<XtreamMovie> = emptyList(),
    val activeCategoryId: String? = null
)
