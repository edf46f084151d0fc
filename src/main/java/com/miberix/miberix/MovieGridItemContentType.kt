/*
 * Supplies the lazy grid's content type for a cell: null for every valid index, and an exception
 * for one outside the list.
 */
package com.miberix.miberix

/**
 * Every movie cell has the same layout, so all share one (null) content type.
 */
internal class MovieGridItemContentType(
    private val items: List<XtreamMovie>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The item is read only so a bad index throws, as the key lookup does.
        items[index]
        return null
    }
}
