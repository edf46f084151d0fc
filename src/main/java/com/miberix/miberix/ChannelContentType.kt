package com.miberix.miberix

// All channel rows share the same (null) content type.
class ChannelContentType(
    private val items: List<XtreamChannel>
) : (Int) -> Any? {
    /**
     * Indexes items, so an index outside items throws here as well.
     */
    override fun invoke(index: Int): Any? {
        val channel = items[index]
        return null
    }
}
