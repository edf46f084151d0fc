/*
 * Builds a lazy list key from an index and the track at that index.
 */
package elvitor

private class TrackListKey(
    private val key: (Int, SeriesTrackInfo) -> Any,
    private val items: List<SeriesTrackInfo>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(index, items[index])
}
