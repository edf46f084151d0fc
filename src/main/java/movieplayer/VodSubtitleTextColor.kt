/*
 * Subtitle text colours, each carrying a French display label.
 */
package movieplayer

enum class VodSubtitleTextColor(
    val label: String
) {
    WHITE("Blanc"),
    YELLOW("Jaune")
}
