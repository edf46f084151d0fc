/*
 * Binds an index so a callback with no arguments can report it to onRememberStationFocus.
 */
package radioplayer

private class RememberStationFocusAction(
    private val onRememberStationFocus: (Int) -> Unit,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        onRememberStationFocus(index)
    }
}
