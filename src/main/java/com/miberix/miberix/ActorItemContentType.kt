package com.miberix.miberix

internal class ActorItemContentType(
    private val items: List<CastMember>
) : (Int) -> Any? {
    // Items share no content type; the list is still indexed for bounds checking.
    override fun invoke(index: Int): Any? {
        items[index]
        // Every index yields null, so all cast items share one content type.
        return null
    }
}
