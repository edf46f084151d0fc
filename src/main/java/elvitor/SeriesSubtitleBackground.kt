/*
 * Subtitle background styles, each with a French label for display.
 */
package elvitor

enum class SeriesSubtitleBackground(val label: String) {
    NONE("Aucun"),
    SOFT("Sombre léger"),
    BLACK("Noir"),
}
