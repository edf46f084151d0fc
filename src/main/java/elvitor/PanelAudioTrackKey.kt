/*
 * Builds a row key by passing the index and its track to key.
 */
package elvitor

class PanelAudioTrackKey(
    private val key: (Int, SeriesTrackInfo) -> Any,
    private val items: List<SeriesTrackInfo>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(index, items[index])
}
