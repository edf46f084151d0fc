/*
 * Click callback for one movie: it reports the index as selected first, then passes the movie and
 * index to onMovieClick.
 */
package com.miberix.miberix

internal class MovieClickAction(
    private val onSelectedMovieIndexChanged: (Int) -> Unit,
    private val index: Int,
    private val onMovieClick: (XtreamMovie, Int) -> Unit,
    private val movie: XtreamMovie,
) : () -> Unit {
    override fun invoke() {
        onSelectedMovieIndexChanged(index)
        onMovieClick(movie, index)
    }
}
