/*
 * Negative offsets make cues appear earlier and positive ones later; the view model multiplies
 * offsetMs by 1000 to get microseconds.
 */
package elvitor

/**
 * Décalage appliqué aux sous-titres de séries.
 */
enum class SeriesSubtitleOffset(val label: String, val offsetMs: Long) {
    ADVANCE_5_SECONDS("−5 s", -5_000L),
    ADVANCE_1_SECOND("−1 s", -1_000L),
    ADVANCE_HALF_SECOND("−0,5 s", -500L),
    SYNCHRONIZED("Synchronisés", 0L),
    DELAY_HALF_SECOND("+0,5 s", 500L),
    DELAY_1_SECOND("+1 s", 1_000L),
    DELAY_5_SECONDS("+5 s", 5_000L),
}
