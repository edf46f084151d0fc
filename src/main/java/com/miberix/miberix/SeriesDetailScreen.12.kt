package com.miberix.miberix

import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImagePainter
import java.text.Normalizer
import java.util.Locale

private fun readSeriesActorFlag(state: MutableState<Boolean>) = state.value

private fun writeSeriesActorFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun Float.scaleSeriesActorText(scale: Float): TextUnit = (this * scale).sp
private fun seriesActorNoopClick(actor: CastMember): Unit = Unit
private fun seriesActorNoopToggle(actor: CastMember, focused: Boolean): Unit = Unit
private fun onSeriesActorSelected(callback: (CastMember) -> Unit, actor: CastMember): Unit = callback(actor)
private fun onSeriesActorFocusChanged(
    callback: (CastMember, Boolean) -> Unit,
    actor: CastMember,
    flag: MutableState<Boolean>,
    state: FocusState
) {
    writeSeriesActorFlag(flag, state.isFocused)
    callback(actor, state.isFocused)
}

private fun readSeriesPortraitErrorFlag(state: MutableState<Boolean>) = state.value

private fun writeSeriesPortraitErrorFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun onSeriesPortraitError(
    state: MutableState<Boolean>,
    callback: AsyncImagePainter.State.Error
): Unit {
    writeSeriesPortraitErrorFlag(state, true)
}

// Uses the first non-blank source, split into entries that may carry a character name.
private fun buildSeriesCast(vararg sources: String?): List<CastMember> {
    val normalizedSource = sources
        .asSequence()
        .map { value -> normalizeSeriesCastValue(value) }
        .firstOrNull { value -> value.isNotBlank() }
        .orEmpty()
    if (normalizedSource.isBlank()) {
        return emptyList()
    }
    return normalizedSource
        .split(Regex(""))
        .map { part -> part.trim().trim(*charArrayOf()) }
        .filter(String::isNotBlank)
        .distinctBy { candidate -> candidate.lowercase() }
        .map { rawCastName ->
            val parenRegex = Regex("")
            val dashRegex = Regex("")
            val parenMatch = parenRegex.find(rawCastName)
            val dashMatch = if (parenMatch == null) dashRegex.find(rawCastName) else null
            val realName = when {
                parenMatch != null -> parenMatch.groupValues[1].trim()
                dashMatch != null -> dashMatch.groupValues[1].trim()
                else -> rawCastName
            }
            val characterName = when {
                parenMatch != null -> parenMatch.groupValues[2].trim()
                dashMatch != null -> dashMatch.groupValues[2].trim()
                else -> ""
            }
            CastMember(realName.ifBlank { rawCastName }, characterName, "")
        }
}

private fun normalizeSeriesCastValue(value: String?): String {
    return normalizeSeriesDisplayText(value.orEmpty())
}

private fun isSeriesWikimediaImageUrl(imageUrl: String): Boolean {
    val host = runCatching { Uri.parse(imageUrl).host.orEmpty() }.getOrDefault("")
    return host.endsWith("wikimedia.org", ignoreCase = true) ||
        host.endsWith("wikipedia.org", ignoreCase = true)
}

private fun buildSeriesActorInitials(actorName: String): String {
    return normalizeSeriesDisplayText(actorName)
        .split(Regex(""))
        .filter(String::isNotBlank)
        .take(2)
        .mapNotNull { word -> word.firstOrNull()?.toString() }
        .joinToString("")
        .uppercase()
        .ifBlank { "?" }
}

private fun buildSeriesActorPortraitContentDescription(actor: CastMember): String {
    val actorName = normalizeSeriesDisplayText(actor.realName).ifBlank { "Acteur" }
    val characterName = normalizeSeriesDisplayText(actor.characterName)
    return if (characterName.isBlank()) {
        actorName
    } else {
        actorName + "" + characterName
    }
}

private fun normalizeSeriesActorFocusKey(rawValue: String): String {
    return Normalizer.normalize(normalizeSeriesDisplayText(rawValue), Normalizer.Form.NFD)
        .replace(Regex(""), "")
        .lowercase()
        .replace(Regex(""), " ")
        .trim()
}

fun seriesResolveImageUrl(vararg values: String?): String? {
    for (value in values) {
        val raw = value?.trim()
            ?.takeIf { it.isNotBlank() && !it.equals("null", true) && !it.equals("", true) }
            ?: continue
        return when {
            raw.startsWith("http://", true) || raw.startsWith("https://", true) -> raw
            raw.startsWith("//") -> "https:$raw"
            raw.startsWith("/") -> "https://image.tmdb.org/t/p/original$raw"
            else -> raw
        }
    }
    return null
}

private fun seriesFirstDisplayText(vararg values: String?): String {
    for (value in values) {
        val text = normalizeSeriesDisplayText(value.orEmpty())
        if (text.isNotBlank() && !text.equals("null", true) && !text.equals("", true) && text != "0") {
            return text
        }
    }
    return ""
}

private fun seriesFirstMeaningfulText(vararg values: String?): String {
    for (value in values) {
        val text = normalizeSeriesDisplayText(value.orEmpty())
        if (
            text.length >= 3 &&
            !text.equals("null", true) &&
            !text.equals("", true) &&
            text != ""
        ) {
            return text
        }
    }
    return ""
}

fun normalizeSeriesDisplayText(value: String): String {
    val trimmed = value.trim()
    if (trimmed.isBlank() || trimmed.equals("null", ignoreCase = true)) return ""
    var current = trimmed
    // Re-decode text that was read as Windows-1252 instead of UTF-8, at most twice.
    repeat(2) {
        if (seriesLooksLikeMojibake(current)) {
            val decoded = runCatching {
                String(current.toByteArray(SERIES_WINDOWS_1252), Charsets.UTF_8)
            }.getOrNull().orEmpty()
            if (decoded.isNotBlank() && decoded != current && !decoded.contains('\uFFFD')) {
                current = decoded
            }
        }
    }
    return current
        .replace("", " ")
        .replace("", " ")
        .replace(Regex(""), " ")
        .trim()
}

private fun seriesLooksLikeMojibake(value: String): Boolean {
    return value.contains("") ||
        value.contains("") ||
        value.contains("") ||
        value.contains("") ||
        value.contains("")
}

private fun seriesExtractYear(value: String): String? {
    return Regex("").find(value)?.value
}

private fun seriesFormatRating(value: String): String {
    val numeric = value.replace(',', '.').toDoubleOrNull() ?: return ""
    if (numeric <= 0.0) return ""
    return if (numeric % 1.0 == 0.0) {
        numeric.toInt().toString()
    } else {
        String.format(Locale.US, "", numeric)
    }
}

private fun seriesFormatCountry(value: String): String {
    val normalized = normalizeSeriesDisplayText(value).trim()
    val lowered = normalized.lowercase()
    if (
        lowered.isBlank() ||
        lowered == "null" ||
        lowered == "" ||
        lowered == "" ||
        lowered == "none" ||
        lowered == "unknown" ||
        lowered == "undefined" ||
        lowered == "-" ||
        lowered == "" ||
        seriesLooksLikeLanguageCountryValue(normalized)
    ) {
        return ""
    }
    return normalized
}

private fun seriesLooksLikeLanguageCountryValue(value: String): Boolean {
    val parts = value
        .split(Regex(""))
        .map(String::trim)
        .filter(String::isNotBlank)
    if (parts.isEmpty()) return false
    val languageMatches = parts.count(::isKnownSeriesLanguageLabel)
    return if (parts.size == 1)
        languageMatches == 1
    else languageMatches >= 2 && languageMatches * 2 >= parts.size
}

private fun isKnownSeriesLanguageLabel(rawValue: String): Boolean {
    val value = normalizeSeriesDisplayText(rawValue).lowercase().trim().trim(*charArrayOf())
    return value.contains(" language") ||
        value.contains(" langue") ||
        value.contains("") ||
        value.contains("") ||
        value in SERIES_KNOWN_LANGUAGE_LABELS
}

private fun seriesFormatGenre(value: String): String {
    val normalized = normalizeSeriesDisplayText(value)
    val tokens = normalized
        .split(Regex(""))
        .map(String::trim)
        .filter(String::isNotBlank)
        .distinct()
    return tokens.joinToString("").uppercase()
}

private fun seriesSeasonCountLabel(seasonCount: Int): String {
    return when {
        seasonCount <= 0 -> ""
        seasonCount == 1 -> "1 SAISON"
        else -> "$seasonCount SAISONS"
    }
}

private fun seriesEpisodeCountLabel(episodeCount: Int): String {
    return when {
        episodeCount <= 0 -> ""
        episodeCount == 1 -> "1 ÉPISODE"
        else -> "$episodeCount ÉPISODES"
    }
}
