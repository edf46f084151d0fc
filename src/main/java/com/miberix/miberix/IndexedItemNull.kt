package com.miberix.miberix

// Reads the item at the index but always yields null.
class IndexedItemNull(private val items: List<Any?>) : (Int) -> Any? {
    /**
     * Indexing still throws for an out-of-range i before null is returned.
     */
    override fun invoke(i: Int): Any? = items[i].let { null }
}
