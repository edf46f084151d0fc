package elvitor

private class SelectSleepTimer(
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
