package com.miberix.miberix

class IndexedItemType(
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * An out-of-range index still throws, since the item is read first.
     */
    override fun invoke(index: Int): Any? {
        // The item is read but every entry shares the same (null) content type
        items[index]
        return null
    }
}
