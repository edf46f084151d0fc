package com.miberix.miberix

class ItemsIndexedContentType(
    private val items: List<Any>,
) : (Int) -> Any? {
    // Items have no content type; the list is still read at the index.
    override fun invoke(index: Int): Any? {
        // An out-of-range index throws here, as in ItemsIndexedKey.
        items[index]
        return null
    }
}
