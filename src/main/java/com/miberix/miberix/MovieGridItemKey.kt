package com.miberix.miberix

/**
 * Key of the movie grid's cell at an index, from the caller's key function and the movie there.
 */
internal class MovieGridItemKey(
    private val key: (index: Int, movie: XtreamMovie) -> Any,
    private val items: List<XtreamMovie>
) : (Int) -> Any {
    /**
     * items[index] throws for an index outside the list, as the grid never asks for one.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
