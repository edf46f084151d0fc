/*
 * Gives null as the content type for every index of the listing list.
 */
package com.miberix.miberix

private class EpgItemContentType(
    private val items: List<XtreamEpgListing>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
