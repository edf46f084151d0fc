/*
 * A no-argument callback that passes its fixed aspect-ratio mode to the handler.
 */
package elvitor

internal class SelectAspectRatio(
    private val onAspectRatio: (SeriesAspectRatioMode) -> Unit,
    private val mode: SeriesAspectRatioMode
) : () -> Unit {
    override fun invoke() {
        onAspectRatio(mode)
    }
}
