package movieplayer

import kotlin.Unit

/**
 * Click callback for an entry of the more options list in `PlayerSidePanel`.
 *
 * @param onMoreOptionActivated Called with the index of the activated entry.
 * @param index The index of the entry.
 * @param onOpenPanel Opens the given side panel.
 * @param onTogglePlaybackOptimization Toggles playback optimization.
 * @param onToggleLock Toggles the lock state of the player.
 */
internal class PlayerSidePanelMoreOptionAction(
    private val onMoreOptionActivated: (Int) -> Unit,
    private val index: Int,
    private val onOpenPanel: (VodPlayerPanel) -> Unit,
    private val onTogglePlaybackOptimization: () -> Unit,
    private val onToggleLock: () -> Unit,
) : () -> Unit {

    /**
     * - Opens particular type of panel.
     * - Toggle playback optimization.
     * - Toggle the lock state of the player.
     */
    override fun invoke() {
        // Reported first and for every index, even ones outside 0 to 7 that trigger nothing below.
        onMoreOptionActivated(index)
        // Indexes are fixed positions in the more options list, so inserting an entry there shifts
        // every later action.
        when (index) {
            0 -> onOpenPanel(VodPlayerPanel.AUDIO)
            1 -> onOpenPanel(VodPlayerPanel.SUBTITLES)
            2 -> onOpenPanel(VodPlayerPanel.SPEED)
            3 -> onOpenPanel(VodPlayerPanel.DISPLAY)
            // Entries 4 and 5 act directly and open no panel.
            4 -> onTogglePlaybackOptimization()
            5 -> onToggleLock()
            6 -> onOpenPanel(VodPlayerPanel.SLEEP_TIMER)
            7 -> onOpenPanel(VodPlayerPanel.TECHNICAL)
        }
    }
}
