/*
 * Sleep timer choices: a fixed duration in milliseconds, stopping at the episode's end, or OFF
 * with neither.
 */
package elvitor

enum class SeriesSleepTimerOption(
    val label: String,
    val durationMs: Long? = null,
    val stopAtEndOfEpisode: Boolean = false,
) {
    OFF("Désactivé"),
    MINUTES_15("15 minutes", 15 * 60_000L),
    MINUTES_30("30 minutes", 30 * 60_000L),
    MINUTES_45("45 minutes", 45 * 60_000L),
    MINUTES_60("60 minutes", 60 * 60_000L),
    END_OF_EPISODE("À la fin de l'épisode", stopAtEndOfEpisode = true),
}
