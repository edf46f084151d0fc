package com.miberix.miberix

private class IndexedItemContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]  // throws IndexOutOfBoundsException if out of range
        // Always null, so every item shares one content type. The read above only checks bounds.
        return null
    }
}
