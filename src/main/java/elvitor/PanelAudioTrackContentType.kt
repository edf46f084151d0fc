/*
 * Maps each audio track index to a null content type.
 */
package elvitor

class PanelAudioTrackContentType(
    private val items: List<SeriesTrackInfo>
) : (Int) -> Any? {
    override fun invoke(index: Int) = items[index].let { null }
}
