/*
 * Builds each row key by passing the index and that category from items to key.
 */
package com.miberix.miberix

private class RadioCategoryItemKey(
    private val key: (Int, XtreamCategory) -> Any,
    private val items: List<XtreamCategory>
) : ((Int) -> Any) {
            override fun invoke(index: Int): Any = key(index, items[index])
        }
