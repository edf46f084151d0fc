/*
 * Groups the subtitle style choices; the background, edge and position defaults equal the
 * fallbacks their decoders use for unrecognized stored values.
 */
package com.miberix.miberix

data class DomSubtitleStyleSettings(
    val textSize: DomSubtitleTextSize = DomSubtitleTextSize.NORMAL,
    val textColor: DomSubtitleTextColor = DomSubtitleTextColor.WHITE,
    val background: DomSubtitleBackground = DomSubtitleBackground.BLACK,
    val edge: DomSubtitleEdge = DomSubtitleEdge.SHADOW,
    val position: DomSubtitlePosition = DomSubtitlePosition.LOW,
)
