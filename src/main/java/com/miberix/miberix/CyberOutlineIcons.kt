/*
 * Builds the app's outline icons as vector images that are stroked and never filled, from
 * SVG-style path strings on a shared 24-unit grid. Each icon is a lazy top-level value, so its
 * path is parsed and the vector built only on first use, and the same instance is reused
 * afterwards. Every icon gets the same width, round caps and round joins through the single
 * private builder, so they look alike next to each other.
 */
package com.miberix.miberix

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/**
 * Line icons on a 24 × 24 viewport, drawn with a white round stroke and no fill. An Icon tint
 * replaces the white; with Color.Unspecified the white stroke shows as is.
 */
private fun cyberOutline(name: String, pathData: String): ImageVector =
    ImageVector.Builder(
        name = name,
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f
    ).addPath(
        pathData = addPathNodes(pathData),
        stroke = SolidColor(Color.White),
        strokeLineWidth = 1.8f,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Round
    ).build()

/** Television with its antenna: live TV. */
val cyberLiveOutline: ImageVector by lazy {
    // Each M in a path starts a new subpath without closing the previous one, so a single string
    // can hold several separate strokes.
    cyberOutline("CyberLiveOutline", "M4 7h16a1 1 0 0 1 1 1v10a1 1 0 0 1-1 1H4a1 1 0 0 1-1-1V8a1 1 0 0 1 1-1z M8 3l4 4l4-4")
}

/** Film strip with its perforations: movies. */
val cyberFilmsOutline: ImageVector by lazy {
    // Segments with no z stay open lines. Here they draw the marks along the two edge columns.
    cyberOutline("CyberFilmsOutline", "M4 3h16v18H4z M8 3v18 M16 3v18 M4 7.5h4 M4 12h4 M4 16.5h4 M16 7.5h4 M16 12h4 M16 16.5h4")
}

/** Two stacked screens, the front one with a play mark: series. */
val cyberSeriesOutline: ImageVector by lazy {
    cyberOutline("CyberSeriesOutline", "M3 8h14v12H3z M7 4h14v12 M8.5 11v6l5-3z")
}

/** Radio set with speaker, tuning lines and aerial: radios. */
val cyberRadioOutline: ImageVector by lazy {
    cyberOutline("CyberRadioOutline", "M3 9h18v11H3z M7 9l10-5 M8.5 12a2.5 2.5 0 1 0 0 5a2.5 2.5 0 1 0 0-5z M14 12.5h4 M14 16.5h4")
}

/** Wheel with a hub and eight teeth: settings. */
val cyberSettingsOutline: ImageVector by lazy {
    // The trailing space before the closing quote keeps the last command of the first part apart
    // from the first M of the second part once the strings are joined.
    cyberOutline(
        "CyberSettingsOutline",
        "M12 5a7 7 0 1 0 0 14a7 7 0 1 0 0-14z M12 9.5a2.5 2.5 0 1 0 0 5a2.5 2.5 0 1 0 0-5z " +
            "M12 2v3 M12 19v3 M2 12h3 M19 12h3 M4.9 4.9l2.1 2.1 M17 17l2.1 2.1 M4.9 19.1l2.1-2.1 M17 7l2.1-2.1"
    )
}

/** Five-pointed star: favourite. */
val cyberStar: ImageVector by lazy {
    // A single subpath that ends in z, so the outline closes back onto its first point.
    cyberOutline("CyberStar", "M12 3l2.8 5.7l6.2 0.9l-4.5 4.4l1.1 6.2L12 17.3l-5.6 2.9l1.1-6.2L3 9.6l6.2-0.9z")
}

/** Calendar page with its two rings: dates. */
val cyberCalendar: ImageVector by lazy {
    cyberOutline("CyberCalendar", "M4 6h16v15H4z M4 10.5h16 M8 3v5 M16 3v5")
}
