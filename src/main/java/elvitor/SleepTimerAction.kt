/*
 * A no-argument click action that passes its fixed sleep timer option to onSleepTimer when
 * invoked.
 */
package elvitor

internal class SleepTimerAction(
    private val onSleepTimer: (SeriesSleepTimerOption) -> Unit,
    private val option: SeriesSleepTimerOption
) : () -> Unit {
    /**
     * Hands the captured option to onSleepTimer, unchanged.
     */
    override fun invoke() {
        onSleepTimer(option)
    }
}
