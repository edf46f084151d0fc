package com.miberix.miberix

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathNode
import androidx.compose.ui.unit.dp
import java.nio.charset.Charset

private const val MOVIE_DETAIL_DESIGN_HEIGHT = 900f
private const val MOVIE_DETAIL_DESIGN_WIDTH = 1600f

private var _movieDetailTopReturn: ImageVector? = null

/**
 * The default of 1 means no scaling when nothing is provided. Because the local is static, a new
 * value recomposes the whole subtree.
 */
private val LocalMovieDetailUiScale = staticCompositionLocalOf { 1f }

/**
 * Matches one or more leading language tags, bare, in brackets or between pipes, each optionally
 * followed by a dash, colon or pipe. For example, it matches "[VF] - MULTI: " at the start of
 * "[VF] - MULTI: Title".
 */
private val LEADING_TECHNICAL_PREFIX_REGEX = Regex(
    pattern = """^\s*(?:(?:\[(?:FR|EN|VF|VO|VOSTFR|MULTI|TRUEFRENCH|FRENCH|ENGLISH)\]|\|(?:FR|EN|VF|VO|VOSTFR|MULTI|TRUEFRENCH|FRENCH|ENGLISH)\||(?:FR|EN|VF|VO|VOSTFR|MULTI|TRUEFRENCH|FRENCH|ENGLISH))\s*(?:[-–—:|]\s*)?)+""",
    option = RegexOption.IGNORE_CASE
)
/**
 * Anchored at the end, so one match covers only the last tag. For example, it matches " - 1080p"
 * in "Title - 1080p".
 */
private val TRAILING_QUALITY_TAG_REGEX = Regex(
    pattern = """\s*(?:[-–—|:/]\s*)?(?:\(|\[)?(?:CAM|HDCAM|HDTS|TS|TELESYNC|WEB[\s._-]?DL|WEBRIP|BLU[\s._-]?RAY|BRRIP|BDRIP|DVDRIP|HDRIP|REMUX|UHD|FHD|FULL[\s._-]?HD|HD|4K|2160P|1080P|720P|MULTI|VOSTFR|TRUEFRENCH|VF|VO)(?:\)|\])?\s*$""",
    option = RegexOption.IGNORE_CASE
)
/**
 * Matches a single trailing year from 1900 to 2099, optionally bracketed or after a separator. For
 * example, it matches " (2019)" in "Title (2019)".
 */
private val TRAILING_YEAR_REGEX = Regex(
    pattern = """\s*(?:[-–—|:/]\s*)?(?:\(|\[)?(?:19|20)\d{2}(?:\)|\])?\s*$"""
)
private val MULTIPLE_SPACES_REGEX = Regex("""\s{2,}""")
/**
 * A trailer id must be exactly 11 characters of letters, digits, underscore or hyphen.
 */
private val YOUTUBE_TRAILER_ID_PATTERN = Regex("^[A-Za-z0-9_-]{11}$")
private val WINDOWS_1252: Charset = Charset.forName("windows-1252")

/**
 * All entries are lower case, so a match needs lower-cased input.
 */
private val KNOWN_LANGUAGE_LABELS = setOf(
    "english",
    "french", "fran\u00c3\u00a7ais", "francais",
    "spanish", "espa\u00c3\u00b1ol", "espanol",
    "portuguese", "portugu\u00c3\u00aas", "portugues",
    "german", "deutsch",
    "italian", "italiano",
    "russian", "\u00d1\u20ac\u00d1\u0192\u00d1 \u00d1 \u00d0\u00ba\u00d0\u00b8\u00d0\u00b9",
    "ukrainian", "\u00d1\u0192\u00d0\u00ba\u00d1\u20ac\u00d0\u00b0\u00d1\u2014\u00d0\u00bd\u00d1 \u00d1\u0152\u00d0\u00ba\u00d0\u00b0",
    "bulgarian", "\u00d0\u00b1\u00d1\u0160\u00d0\u00bb\u00d0\u00b3\u00d0\u00b0\u00d1\u20ac\u00d1 \u00d0\u00ba\u00d0\u00b8", "\u00d0\u00b1\u00d1\u0160\u00d0\u00bb\u00d0\u00b3\u00d0\u00b0\u00d1\u20ac\u00d1 \u00d0\u00ba\u00d0\u00b8 \u00d0\u00b5\u00d0\u00b7\u00d0\u00b8\u00d0\u00ba",
    "arabic", "\u00d8\u00a7\u00d9\u201e\u00d8\u00b9\u00d8\u00b1\u00d8\u00a8\u00d9\u0160\u00d8\u00a9",
    "turkish", "t\u00c3\u00bcrk\u00c3\u00a7e", "turkce",
    "dutch", "nederlands",
    "polish", "polski",
    "greek", "\u00ce\u00b5\u00ce\u00bb\u00ce\u00bb\u00ce\u00b7\u00ce\u00bd\u00ce\u00b9\u00ce\u00ba\u00ce\u00ac",
    "romanian", "rom\u00c3\u00a2n\u00c4\u0192", "romana",
    "hungarian", "magyar",
    "czech", "\u00c4 e\u00c5\u00a1tina",
    "slovak", "sloven\u00c4 ina",
    "serbian", "\u00d1 \u00d1\u20ac\u00d0\u00bf\u00d1 \u00d0\u00ba\u00d0\u00b8",
    "croatian", "hrvatski",
    "bosnian", "bosanski",
    "albanian", "shqip",
    "chinese", "\u00e4\u00b8\u00ad\u00e6\u2013\u2021", "mandarin",
    "japanese", "\u00e6\u2014\u00a5\u00e6\u0153\u00ac\u00e8\u00aa\u017e",
    "korean", "\u00ed\u2022\u0153\u00ea\u00b5\u00ad\u00ec\u2013\u00b4",
    "hindi", "\u00e0\u00a4\u00b9\u00e0\u00a4\u00bf\u00e0\u00a4\u00a8\u00e0\u00a5 \u00e0\u00a4\u00a6\u00e0\u00a5\u20ac",
    "bengali", "\u00e0\u00a6\u00ac\u00e0\u00a6\u00be\u00e0\u00a6\u201a\u00e0\u00a6\u00b2\u00e0\u00a6\u00be",
    "thai", "\u00e0\u00b9\u201e\u00e0\u00b8\u2014\u00e0\u00b8\u00a2",
    "vietnamese", "ti\u00e1\u00ba\u00bfng vi\u00e1\u00bb\u2021t",
    "indonesian", "bahasa indonesia",
    "malay", "bahasa melayu",
    "hebrew", "\u00d7\u00a2\u00d7\u2018\u00d7\u00a8\u00d7\u2122\u00d7\u00aa",
    "persian", "\u00d9 \u00d8\u00a7\u00d8\u00b1\u00d8\u00b3\u00db\u0152",
    "swedish", "svenska",
    "norwegian", "norsk",
    "danish", "dansk",
    "finnish", "suomi"
)

// Built on first access and cached afterwards.
private val MovieDetailTopReturn: ImageVector
    get() {
        // Returns the cached vector so the path is built only once; the first build stores its
        // result through also.
        _movieDetailTopReturn?.let { return it }
        // This is the white stroke brush; the path has no fill.
        val alpha = SolidColor(Color.White)
        return ImageVector.Builder(
            name = "MovieDetailTopReturn",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        ).addPath(
            pathData = listOf(
                PathNode.MoveTo(9f, 14f),
                PathNode.LineTo(4f, 9f),
                PathNode.LineTo(9f, 4f),
                PathNode.MoveTo(4f, 9f),
                PathNode.LineTo(14f, 9f),
                PathNode.CurveTo(18f, 9f, 20f, 11f, 20f, 15f),
                PathNode.CurveTo(20f, 19f, 18f, 20f, 14f, 20f)
            ),
            stroke = alpha,
            strokeLineWidth = 2.2f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round
        ).build().also { _movieDetailTopReturn = it }
    }
