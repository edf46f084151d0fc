/*
 * Binds an index so a callback with no arguments can pass it to onStationSelected.
 */
package radioplayer

private class StationSelectedAction(
    private val onStationSelected: (Int) -> Unit,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        onStationSelected(index)
    }
}
