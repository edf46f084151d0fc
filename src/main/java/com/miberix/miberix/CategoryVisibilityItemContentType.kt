/*
 * Indexes the item only for its range check, then gives every row the same null content type.
 */
package com.miberix.miberix

private class CategoryVisibilityItemContentType(
    private val items: List<CategoryVisibilityDialogItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
