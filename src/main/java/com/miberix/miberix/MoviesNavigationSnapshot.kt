/*
 * Saved navigation position; defaults are section ALL, category index 0, stream id -1.
 */
package com.miberix.miberix

data class MoviesNavigationSnapshot(
    val activeSection: MovieCategoryType = MovieCategoryType.ALL,
    val selectedCategoryIndex: Int = 0,
    val focusedStreamId: Int = -1
)
