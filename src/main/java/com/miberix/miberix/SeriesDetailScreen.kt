package com.miberix.miberix

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathNode
import androidx.compose.ui.unit.dp
import java.nio.charset.Charset

/**
 * Defaults to 1f when no provider is present. Being static, changing the provided value recomposes
 * the whole subtree under the provider.
 */
val LocalSeriesDetailUiScale: ProvidableCompositionLocal<Float> = staticCompositionLocalOf { 1f }

/**
 * Together with the height this gives a 16:9 design canvas (1600 / 900).
 */
private const val SERIES_DETAIL_DESIGN_WIDTH = 1600f

private const val SERIES_DETAIL_DESIGN_HEIGHT = 900f

/**
 * Charset.forName throws if the runtime lacks this charset, so initialising this file would fail.
 */
private val SERIES_WINDOWS_1252: Charset = Charset.forName("windows-1252")
/**
 * Every entry is lowercase, so input must be lowercased before a membership check. Multi-word
 * labels only match in full.
 */
private val SERIES_KNOWN_LANGUAGE_LABELS: Set<String> = setOf(
    "english", "french", "fran\u00e7ais", "francais",
    "spanish", "espa\u00f1ol", "espanol", "portuguese", "portugu\u00eas", "portugues", "german", "deutsch",
    "italian", "italiano", "russian", "\u0440\u0443\u0441\u0441\u043a\u0438\u0439", "ukrainian",
    "\u0443\u043a\u0440\u0430\u0457\u043d\u0441\u044c\u043a\u0430", "bulgarian",
    "\u0431\u044a\u043b\u0433\u0430\u0440\u0441\u043a\u0438",
    "\u0431\u044a\u043b\u0433\u0430\u0440\u0441\u043a\u0438 \u0435\u0437\u0438\u043a", "arabic",
    "\u0627\u0644\u0639\u0631\u0628\u064a\u0629", "turkish", "t\u00fcrk\u00e7e", "turkce", "dutch",
    "nederlands", "polish", "polski", "greek", "\u03b5\u03bb\u03bb\u03b7\u03bd\u03b9\u03ba\u03ac",
    "romanian", "rom\u00e2n\u0103", "romana", "hungarian", "magyar", "czech", "\u010de\u0161tina", "slovak",
    "sloven\u010dina", "serbian", "\u0441\u0440\u043f\u0441\u043a\u0438", "croatian", "hrvatski", "bosnian",
    "bosanski", "albanian", "shqip", "chinese", "\u4e2d\u6587", "mandarin", "japanese",
    "\u65e5\u672c\u8a9e", "korean", "\ud55c\uad6d\uc5b4", "hindi", "\u0939\u093f\u0928\u094d\u0926\u0940",
    "bengali", "\u09ac\u09be\u0982\u09b2\u09be", "thai", "\u0e44\u0e17\u0e22", "vietnamese",
    "ti\u1ebfng vi\u1ec7t", "indonesian", "bahasa indonesia", "malay", "bahasa melayu", "hebrew",
    "\u05e2\u05d1\u05e8\u05d9\u05ea", "persian", "\u0641\u0627\u0631\u0633\u06cc", "swedish", "svenska",
    "norwegian", "norsk", "danish", "dansk", "finnish", "suomi"
)

/**
 * Anchored, so only exactly 11 characters from A-Z, a-z, 0-9, '_' and '-' pass, e.g.
 * "abcDEF_12-x". Full URLs or padded text are rejected.
 */
private val SERIES_YOUTUBE_TRAILER_ID_PATTERN = Regex("^[A-Za-z0-9_-]{11}$")

private var _seriesDetailTopReturn: ImageVector? = null

// Back-arrow icon, built once and cached.
private val SeriesDetailTopReturn: ImageVector
    get() {
        if (_seriesDetailTopReturn != null) return _seriesDetailTopReturn!!
        // The 24x24 viewport matches the 24dp size, so one path unit is 1dp. The path is stroked
        // with no fill.
        _seriesDetailTopReturn = ImageVector.Builder("SeriesDetailTopReturn", 24.dp, 24.dp, 24f, 24f).addPath(
            pathData = listOf(
                PathNode.MoveTo(9f, 14f), PathNode.LineTo(4f, 9f), PathNode.LineTo(9f, 4f),
                PathNode.MoveTo(4f, 9f), PathNode.LineTo(14f, 9f), PathNode.CurveTo(18f, 9f, 20f, 11f, 20f, 15f),
                PathNode.CurveTo(20f, 19f, 18f, 20f, 14f, 20f)
            ),
            stroke = SolidColor(Color.White), strokeLineWidth = 2.2f, strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round
        ).build()
        return _seriesDetailTopReturn!!
    }
