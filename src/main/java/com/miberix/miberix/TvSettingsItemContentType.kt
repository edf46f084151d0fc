package com.miberix.miberix

class TvSettingsItemContentType(private val items: List<Any?>) : (Int) -> Any? {
    // All items share one content type; the lookup only checks the index
    override fun invoke(index: Int): Any? {
        // The value is discarded; the read only throws on an out-of-range index.
        items[index]
        return null
    }
}
