/*
 * Turns an (index, playlist) key function into an index-only one by looking up items[index].
 */
package com.miberix.miberix

class PlaylistItemKeyFunction(
    private val key: (Int, Playlist) -> String,
    private val items: List<Playlist>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
