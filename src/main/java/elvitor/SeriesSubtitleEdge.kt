/*
 * Subtitle text edge styles, each carrying a French display label.
 */
package elvitor

enum class SeriesSubtitleEdge(val label: String) {
    SHADOW("Ombre"),
    OUTLINE("Contour"),
    NONE("Aucun"),
}
