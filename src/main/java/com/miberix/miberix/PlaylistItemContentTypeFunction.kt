package com.miberix.miberix

class PlaylistItemContentTypeFunction(
    private val items: List<Playlist>
) : (Int) -> Any? {
    /**
     * Always returns null, so every row shares the same content type.
     */
    override fun invoke(index: Int): Any? {
        // The item is read, but no content type is given
        items[index]
        return null
    }
}
