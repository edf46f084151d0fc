/*
 * Subtitle vertical positions, each pairing a French label with a bottom-padding fraction.
 */
package elvitor

enum class SeriesSubtitlePosition(
    val label: String,
    val bottomPaddingFraction: Float
) {
    LOW("Basse", 0.08f),
    MEDIUM("Moyenne", 0.16f),
    HIGH("Haute", 0.25f)
}
