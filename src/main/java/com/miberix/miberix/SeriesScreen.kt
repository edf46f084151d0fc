package com.miberix.miberix

import androidx.compose.ui.graphics.Color
import java.text.Normalizer
import java.util.Locale

private val ACTOR_SERIES_DIACRITICS_REGEX = Regex("\\p{Mn}+")
private val ACTOR_SERIES_NON_ALPHANUMERIC_REGEX = Regex("[^\\p{L}\\p{N}]+")
private val ACTOR_SERIES_CAST_SEPARATOR_REGEX = Regex("\\s*[,;|\\n]\\s*")

val domSeries = Color(0xFF00A89D)
val domSeriesDark = Color(0xFF003F3F)

internal fun normalizeActorSeriesSearchText(rawValue: String): String {
    // NFD splits accents into combining marks, which the next step drops, so "José-Luis" becomes
    // "jose luis".
    return Normalizer.normalize(rawValue, Normalizer.Form.NFD)
        .replace(ACTOR_SERIES_DIACRITICS_REGEX, "")
        .lowercase(Locale.ROOT)
        .replace(ACTOR_SERIES_NON_ALPHANUMERIC_REGEX, " ")
        .trim()
}

/**
 * expectedName must already be normalized, as it is compared unchanged with normalized cast names.
 * A blank name or cast never matches.
 */
private fun normalizedActorNameMatchesSeriesCast(expectedName: String, rawCast: String?): Boolean {
    if (expectedName.isBlank()) return false
    val normalizedCast = (rawCast ?: "").trim()
    if (normalizedCast.isBlank()) return false

    // Each cast entry may read "Actor as Role" or "Actor (Role)"; only the actor part is compared.
    return ACTOR_SERIES_CAST_SEPARATOR_REGEX
        .split(normalizedCast)
        .asSequence()
        .map { token ->
            token.trim()
                .substringBefore(" as ", token.trim())
                .substringBefore("(")
                .trim()
        }
        .map(::normalizeActorSeriesSearchText)
        .any { name -> name == expectedName }
}

// Removes duplicate ids, then puts the origin series first, newer years next, and sorts by name last.
private fun sortActorSeriesResults(
    series: List<XtreamSeries>,
    originSeriesId: Int?
): List<XtreamSeries> {
    // seen.add returns false for a repeated id, so only its first occurrence is kept.
    val seen = HashSet<Int>()
    return series
        .filter { seen.add(it.series_id) }
        .sortedWith(
            compareByDescending<XtreamSeries> { originSeriesId != null && it.series_id == originSeriesId }
                .thenByDescending { item ->
                    Regex("(?:19|20)\\d{2}")
                        .findAll(listOf(item.releaseDate, item.name).joinToString(" "))
                        .lastOrNull()
                        ?.value
                        ?.toIntOrNull()
                        ?: 0
                }
                .thenBy { normalizeActorSeriesSearchText(it.name) }
        )
}
