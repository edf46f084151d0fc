/*
 * Gives every index a null content type; reading the item first rejects an out-of-range index.
 */
package com.miberix.miberix

private class IndexedContentTypeFunction(
    private val items: List<AdminMessage>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
