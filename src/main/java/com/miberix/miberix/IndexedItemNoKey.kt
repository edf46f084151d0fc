package com.miberix.miberix

class IndexedItemNoKey(
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The item is read, but no content type is given
        items[index]
        // Null means no content type; an out-of-range index still throws.
        return null
    }
}
