/*
 * A no-argument callback that reports its fixed speed value to the handler.
 */
package elvitor

internal class SelectSpeed(
    private val onSpeed: (Float) -> Unit,
    private val speed: Float
) : () -> Unit {
    override fun invoke() {
        onSpeed(speed)
    }
}
