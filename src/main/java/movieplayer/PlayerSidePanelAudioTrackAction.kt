package movieplayer

import kotlin.Unit

/**
 * Click callback for an entry of the audio track list in `PlayerSidePanel`.
 *
 * @param onAudioTrack Called with the selected audio track.
 * @param track The audio track of the entry.
 */
internal class PlayerSidePanelAudioTrackAction(
    private val onAudioTrack: (VodTrackInfo) -> Unit,
    private val track: VodTrackInfo,
) : () -> Unit {

    /**
     * Selects the audio track.
     */
    override fun invoke() {
        // Passes the track captured at construction, not one looked up by index at click time.
        onAudioTrack(track)
    }
}
