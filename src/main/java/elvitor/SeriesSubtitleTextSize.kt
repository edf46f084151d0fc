/*
 * Subtitle sizes with French labels; fractional sizes rise from SMALL to EXTRA_LARGE.
 */
package elvitor

enum class SeriesSubtitleTextSize(
    val label: String,
    val fractionalSize: Float
) {
    SMALL("Petite", 0.045f),
    NORMAL("Normale", 0.0533f),
    LARGE("Grande", 0.062f),
    EXTRA_LARGE("Très grande", 0.074f)
}
