/*
 * Aspect ratio choices for series playback, each with a French display label.
 */
package elvitor

enum class SeriesAspectRatioMode(val label: String) {
    FIT("Adapter"),
    FILL("Remplir"),
    ZOOM("Zoom")
}
