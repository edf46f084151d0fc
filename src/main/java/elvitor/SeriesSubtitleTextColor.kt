/*
 * Subtitle text colors on offer, each carrying a French display label.
 */
package elvitor

enum class SeriesSubtitleTextColor(
    val label: String
) {
    WHITE("Blanc"),
    YELLOW("Jaune")
}
