/*
 * Holds one series episode ready for playback and derives two titles from it. playerTitle combines
 * the series header, zero-padded season and episode numbers, and an optional episode title.
 * displayTitle spells out season and episode in French before the same optional title.
 */
package com.miberix.miberix

import java.util.Locale

data class SeriesEpisodePlaybackItem(
    val seriesTitle: String,
    val seasonNumber: Int,
    val episodeNumber: Int,
    val episodeTitle: String,
    val videoUrl: String,
    val playbackKey: String,
    val imageUrl: String?,
    val duration: String,
    val plot: String
) {
    // ===========================================================================
    // BLOC : Série player titles
    // Titres du lecteur Série : en-tête de la série, numéros saison/épisode,
    // puis le titre d'épisode quand il existe.
    // ===========================================================================
    private fun cinematicEpisodeTitle(): String? {
        // Both titles append this shared value, after a bullet separator, only when it is not
        // null.
        return seriesEpisodeCinematicTitle(
            episodeTitle = episodeTitle,
            seriesTitle = seriesTitle,
            episodeNumber = episodeNumber
        )
    }

    val playerTitle: String
        get() = buildString {
            val cinematicSeriesTitle = seriesCinematicHeaderTitle(seriesTitle)
            // Falls back to the trimmed raw series title when the header helper returns a blank
            // string.
            append(cinematicSeriesTitle.ifBlank { seriesTitle.trim() })
            append(" • S")
            // Locale.ROOT keeps ASCII digits, so season 3, episode 7 gives " • S03 E07".
            append("%02d".format(Locale.ROOT, seasonNumber))
            append(" E")
            append("%02d".format(Locale.ROOT, episodeNumber))
            cinematicEpisodeTitle()?.let { title ->
                append(" • ")
                append(title)
            }
        }

    val displayTitle: String
        get() = buildString {
            append("Saison $seasonNumber • Épisode $episodeNumber")
            cinematicEpisodeTitle()?.let { title ->
                append(" • ")
                append(title)
            }
        }
    // endregion : Série player titles
}
