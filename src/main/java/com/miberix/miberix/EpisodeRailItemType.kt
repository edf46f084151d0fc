package com.miberix.miberix

/**
 * Content-type lookup for the episode rail; every row reports the same null type.
 */
internal class EpisodeRailItemType(
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Reads the item so an out-of-range index still fails; rows have no content type.
        items[index]
        return null
    }
}
