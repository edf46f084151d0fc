/*
 * Turns an index into a row key by looking up its item and passing both to the key function.
 */
package com.miberix.miberix

private class CategoryVisibilityItemKey(
    private val items: List<CategoryVisibilityDialogItem>,
    private val key: (index: Int, item: CategoryVisibilityDialogItem) -> Any
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
