/*
 * Produces a lazy-list key for a row by passing its index and category to key.
 */
package com.miberix.miberix

class SeriesCategoryItemKeyLambda(
    private val key: ((index: Int, item: XtreamCategory) -> Any),
    private val items: List<XtreamCategory>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
