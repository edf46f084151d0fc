/*
 * Derives a short language code and a sorted list of container formats for a series, and renders
 * them as a one-line label. resolveActorSeriesMediaMetadata gathers the episodes from the optional
 * details. It passes each candidate text through seriesLanguage, which strips trailing quality
 * tags and then reads a language token at the start or end. Container extensions are normalized
 * and kept only when listed in seriesContainers.
 */
package com.miberix.miberix

import java.util.Locale

data class ActorSeriesMediaMetadata(
  val language: String = "",
  val formats: List<String> = emptyList(),
) {
    fun label(loading: Boolean = false): String {
        val lang = language.ifBlank { "Langue —" }
        // Empty formats show "Format…" while loading, otherwise "Format —"; e.g. FR with [MKV,
        // MP4] gives "FR • MKV / MP4".
        val fmt = formats.joinToString(" / ").ifBlank { if (loading) "Format…" else "Format —" }
        return "$lang • $fmt"
    }
}

private const val seriesLanguageToken =
    "TRUEFRENCH|FRENCH|ENGLISH|PORTUGUESE|SPANISH|VOSTFR|MULTI|ENG|EN|FR|VF|VO|ESP|ES|POR|PT|ARA|AR"

/**
 * Matches a token at the start, optionally bracketed, and consumes one trailing separator; "[FR]
 * Title" captures FR.
 */
private val seriesLanguagePrefix =
    Regex(
        """^\s*[\[(|]?\s*($seriesLanguageToken)\b\s*[\])|]?\s*(?:[-–—:|]\s*)?""",
        RegexOption.IGNORE_CASE,
    )

private val seriesLanguageSuffix =
    Regex(
        """(?:\s+|[-–—|:/]\s*|\[|\()($seriesLanguageToken)[\])|]?\s*$""",
        RegexOption.IGNORE_CASE,
    )

private val seriesQualitySuffix =
    Regex(
        """\s*(?:[-–—|:/]\s*)?[\[(]?\b(?:2160P|1080P|720P|4K|UHD|FHD|HD|WEB[ ._-]?DL|WEBRIP|BLU[ ._-]?RAY|REMUX)[\])]?\s*$""",
        RegexOption.IGNORE_CASE,
    )

private val seriesContainers =
    setOf(
        "MKV",
        "MP4",
        "M4V",
        "TS",
        "M3U8",
        "AVI",
        "MOV",
        "WEBM",
        "MPEG",
        "MPG",
        "FLV",
        "WMV",
    )

private fun seriesLanguage(raw: String): String {
    var value = raw.trim()
    // Strip up to four trailing quality tags before looking for a language token.
    repeat(4) {
        // Each pass removes only the last tag, so "Show FR 1080p WEB-DL" needs two passes to reach
        // "Show FR", where the suffix pattern then captures FR.
        value = value.replace(seriesQualitySuffix, "").trim()
    }
    val token =
        seriesLanguagePrefix.find(value)?.groupValues?.getOrNull(1)
            ?: seriesLanguageSuffix.find(value)?.groupValues?.getOrNull(1)
            ?: ""
    // Unmapped tokens such as VF pass through uppercased; no match yields an empty string.
    return when (token.uppercase(Locale.ROOT)) {
        "TRUEFRENCH", "FRENCH", "FR" -> "FR"
        "ENGLISH", "ENG", "EN" -> "EN"
        "SPANISH", "ESP", "ES" -> "ES"
        "PORTUGUESE", "POR", "PT" -> "PT"
        "ARA", "AR" -> "AR"
        "VOSTFR" -> "VOSTFR"
        "VO" -> "VO"
        "MULTI" -> "MULTI"
        else -> token.uppercase(Locale.ROOT)
    }
}

fun resolveActorSeriesMediaMetadata(
  rawName: String,
  categoryName: String = "",
  details: SeriesInfoResponse? = null,
): ActorSeriesMediaMetadata {
    val episodes =
        details
            ?.episodes
            ?.values
            ?.flatten()
            .orEmpty()
    val episodeLanguages =
        episodes
            .map { seriesLanguage(it.title) }
            .filter { it.isNotBlank() }
            .distinct()
    // Fallback order: series name, info name, episode titles, then category name.
    val language =
        seriesLanguage(rawName).ifBlank {
            seriesLanguage(details?.info?.name.orEmpty()).ifBlank {
                // One shared episode language is used directly; differing ones give MULTI.
                when (episodeLanguages.size) {
                    0 -> ""
                    1 -> episodeLanguages.single()
                    else -> "MULTI"
                }
            }
        }.ifBlank { seriesLanguage(categoryName) }

    // ".mkv " becomes MKV; sorting keeps the label order stable.
    val formats =
        episodes
            .map { it.containerExtension.trim().trimStart('.').uppercase(Locale.ROOT) }
            .filter { it in seriesContainers }
            .distinct()
            .sorted()

    return ActorSeriesMediaMetadata(language = language, formats = formats)
}
