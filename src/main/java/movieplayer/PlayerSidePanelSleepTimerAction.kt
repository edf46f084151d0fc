package movieplayer

import kotlin.Unit

/**
 * Click callback for an entry of the sleep timer list in `PlayerSidePanel`.
 *
 * @param onSleepTimer Called with the selected sleep timer option.
 * @param option The sleep timer option of the entry.
 */
internal class PlayerSidePanelSleepTimerAction(
    private val onSleepTimer: (VodSleepTimerOption) -> Unit,
    private val option: VodSleepTimerOption,
) : () -> Unit {

    /**
     * Selects the sleep timer option.
     */
    override fun invoke() {
        // Passes the option bound to this entry; what that option does is left to the callback.
        onSleepTimer(option)
    }
}
