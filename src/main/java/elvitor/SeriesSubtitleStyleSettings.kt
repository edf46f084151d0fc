/*
 * Bundles one choice from each subtitle style enum; the defaults give normal-size white text with
 * a shadow edge on black, placed low.
 */
package elvitor

data class SeriesSubtitleStyleSettings(
    val textSize: SeriesSubtitleTextSize = SeriesSubtitleTextSize.NORMAL,
    val textColor: SeriesSubtitleTextColor = SeriesSubtitleTextColor.WHITE,
    val background: SeriesSubtitleBackground = SeriesSubtitleBackground.BLACK,
    val edge: SeriesSubtitleEdge = SeriesSubtitleEdge.SHADOW,
    val position: SeriesSubtitlePosition = SeriesSubtitlePosition.LOW
)
