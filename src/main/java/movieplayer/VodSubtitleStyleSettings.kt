/*
 * Immutable bundle of subtitle appearance choices; the defaults give normal-size white text on
 * black with a shadow edge, placed low.
 */
package movieplayer

data class VodSubtitleStyleSettings(
    val textSize: VodSubtitleTextSize = VodSubtitleTextSize.NORMAL,
    val textColor: VodSubtitleTextColor = VodSubtitleTextColor.WHITE,
    val background: VodSubtitleBackground = VodSubtitleBackground.BLACK,
    val edge: VodSubtitleEdge = VodSubtitleEdge.SHADOW,
    val position: VodSubtitlePosition = VodSubtitlePosition.LOW
)
