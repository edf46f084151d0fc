/*
 * Wraps a key function of index and listing into an index-only key lambda; an out-of-range index
 * throws.
 */
package com.miberix.miberix

private class EpgItemKey(
    private val key: (Int, XtreamEpgListing) -> Any,
    private val items: List<XtreamEpgListing>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
