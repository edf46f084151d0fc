package movieplayer

import kotlin.Unit

/**
 * Click callback for an entry of the aspect ratio list in `PlayerSidePanel`.
 *
 * @param onAspectRatio Used to alter the aspect ratio mode of the playback view.
 * @param mode The aspect ratio mode of the entry.
 */
internal class PlayerSidePanelAspectRatioAction(
    private val onAspectRatio: (VodAspectRatioMode) -> Unit,
    private val mode: VodAspectRatioMode,
) : () -> Unit {

    /**
     * Alters the aspect ratio mode of the playback view.
     */
    override fun invoke() {
        // Passes the mode fixed at construction, even if it is already the mode in effect.
        onAspectRatio(mode)
    }
}
