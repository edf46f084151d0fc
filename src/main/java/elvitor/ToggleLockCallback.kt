/*
 * A no-argument callback that forwards each call to the view model's toggleLock.
 */
package elvitor

internal class ToggleLockCallback(
    private val viewModel: ElviTorViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleLock()
    }
}
