/*
 * A no-argument click action that passes its fixed audio track to onAudioTrack when invoked.
 */
package elvitor

internal class PanelAudioTrackAction(
    private val onAudioTrack: (SeriesTrackInfo) -> Unit,
    private val track: SeriesTrackInfo
) : () -> Unit {
    /**
     * Hands the captured track to onAudioTrack, unchanged.
     */
    override fun invoke() {
        onAudioTrack(track)
    }
}
