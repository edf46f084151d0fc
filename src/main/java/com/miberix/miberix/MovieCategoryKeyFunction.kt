/*
 * Adapts an (index, category) key function to an index-only lookup over items.
 */
package com.miberix.miberix

internal class MovieCategoryKeyFunction(
    private val key: (Int, XtreamCategory) -> Any,
    private val items: List<XtreamCategory>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(index, items[index])
    }
}
