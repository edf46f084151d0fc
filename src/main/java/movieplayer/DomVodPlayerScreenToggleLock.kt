package movieplayer

import kotlin.Unit

/**
 * Reference to [VodPlayerViewModel.toggleLock], used as the lock toggle callback of
 * `DomVodPlayerScreen`.
 *
 * @param viewModel The player view model whose lock state is toggled.
 */
internal class DomVodPlayerScreenToggleLock(
    private val viewModel: VodPlayerViewModel,
) : () -> Unit {

    /**
     * Toggles the lock state of the player.
     */
    override fun invoke() {
        // Forwards to the view model and keeps no state of its own; each call toggles the lock
        // once.
        viewModel.toggleLock()
    }
}
