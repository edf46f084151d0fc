package movieplayer

// Options d'arrêt automatique : temporelles ou liées à la fin du média.
enum class VodSleepTimerOption(
    val label: String,
    val durationMs: Long? = null,
    val stopAtEndOfMovie: Boolean = false,
) {
    /**
     * OFF and END_OF_MOVIE have a null durationMs. MINUTES_15 is 900 000 ms.
     */
    OFF("Désactivé"),
    MINUTES_15("15 minutes", 15L * 60_000L),
    MINUTES_30("30 minutes", 30L * 60_000L),
    MINUTES_45("45 minutes", 45L * 60_000L),
    MINUTES_60("60 minutes", 60L * 60_000L),
    END_OF_MOVIE("À la fin du film", stopAtEndOfMovie = true),
}
