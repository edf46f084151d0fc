package movieplayer

import kotlin.Unit

/**
 * Click callback for an entry of the playback speed list in `PlayerSidePanel`.
 *
 * @param onSpeed Used to alter the playback speed.
 * @param speed The value for `onSpeed`.
 */
internal class PlayerSidePanelSpeedAction(
    private val onSpeed: (Float) -> Unit,
    private val speed: Float,
) : () -> Unit {

    /**
     * Alters the playback speed.
     */
    override fun invoke() {
        // Passes the fixed speed of this entry; no clamping or validation happens here.
        onSpeed(speed)
    }
}
