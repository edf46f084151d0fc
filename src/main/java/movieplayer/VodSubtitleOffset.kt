package movieplayer

// Décalage appliqué au temps de présentation des sous-titres.
enum class VodSubtitleOffset(
    val label: String,
    val offsetMs: Long,
) {
    /**
     * Adding a negative value to cue start times moves cues earlier. The shift functions take
     * microseconds, so 500 ms is 500 000 µs.
     */
    ADVANCE_5_SECONDS("−5 s", -5_000L),
    ADVANCE_1_SECOND("−1 s", -1_000L),
    ADVANCE_HALF_SECOND("−0,5 s", -500L),
    SYNCHRONIZED("Synchronisés", 0L),
    DELAY_HALF_SECOND("+0,5 s", 500L),
    DELAY_1_SECOND("+1 s", 1_000L),
    DELAY_5_SECONDS("+5 s", 5_000L),
}
