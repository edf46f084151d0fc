/*
 * Subtitle sizes pair a French label with a fractional size that grows at each step from SMALL to
 * EXTRA_LARGE.
 */
package movieplayer

enum class VodSubtitleTextSize(
    val label: String,
    val fractionalSize: Float
) {
    SMALL("Petite", 0.045f),
    NORMAL("Normale", 0.0533f),
    LARGE("Grande", 0.062f),
    EXTRA_LARGE("Très grande", 0.074f)
}
