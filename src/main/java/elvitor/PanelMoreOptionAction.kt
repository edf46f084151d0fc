/*
 * A no-argument action for one options row. It reports its index first, then maps indices 0–7 to
 * opening a panel or to toggling optimization or the lock.
 */
package elvitor

internal class PanelMoreOptionAction(
    private val onMoreOptionActivated: (Int) -> Unit,
    private val index: Int,
    private val onOpenPanel: (ElviTorPanel) -> Unit,
    private val onTogglePlaybackOptimization: () -> Unit,
    private val onToggleLock: () -> Unit
) : () -> Unit {
    override fun invoke() {
        // The index is reported before dispatch, so the listener sees every index, even ones
        // outside 0–7.
        onMoreOptionActivated(index)
        // Indices 0–7 are tied to row order; any other index triggers nothing beyond the report.
        when (index) {
            // The cases follow row order: audio, subtitles, speed, display, optimization, lock,
            // sleep timer, technical. Reordering the rows means reordering these cases too.
            0 -> onOpenPanel(ElviTorPanel.AUDIO)
            1 -> onOpenPanel(ElviTorPanel.SUBTITLES)
            2 -> onOpenPanel(ElviTorPanel.SPEED)
            3 -> onOpenPanel(ElviTorPanel.DISPLAY)
            4 -> onTogglePlaybackOptimization()
            5 -> onToggleLock()
            6 -> onOpenPanel(ElviTorPanel.SLEEP_TIMER)
            7 -> onOpenPanel(ElviTorPanel.TECHNICAL)
        }
    }
}
