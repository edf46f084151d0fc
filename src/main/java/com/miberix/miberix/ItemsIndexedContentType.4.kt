/*
 * Returns a content-type lambda that reads the indexed item and yields null.
 */
package com.miberix.miberix

private fun ItemsIndexedContentType(
    items: List<Any>
): (Int) -> Any? {
    return { index ->
        items[index]
        null
    }
}
