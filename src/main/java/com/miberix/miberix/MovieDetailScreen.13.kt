package com.miberix.miberix

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.text.Normalizer
import java.util.Locale

// This file shows part of the MovieDetailScreen top-level declarations. It covers duration
// formatting, cleanup of rating, country, genre and language text, and cast parsing from
// JSON and plain text. The members below are used here but declared in other parts:
// private val KNOWN_LANGUAGE_LABELS: Set<String>
// private fun resolveMovieImageUrl(rawValue: String?): String?
// fun normalizeDisplayText(rawValue: String?): String
// private fun isMissingMetadataValue(value: String): Boolean
// private fun formatDurationDisplay(rawValue: String): String

// Formats a JSON duration value; plain numbers are read as seconds or minutes.
private fun formatJsonDuration(element: JsonElement?, valueIsSeconds: Boolean): String? {
    if (element == null || element.isJsonNull) return null
    if (element.isJsonArray) {
        return element.asJsonArray.asSequence()
            .mapNotNull { formatJsonDuration(it, valueIsSeconds) }
            .firstOrNull()
    }
    if (!element.isJsonPrimitive) return null
    val text = normalizeDisplayText(runCatching { element.asString }.getOrNull())
    if (isMissingMetadataValue(text)) return null
    if (text.contains(':')) {
        val formatted = formatDurationDisplay(text)
        return if (formatted != "") formatted else null
    }
    val pattern = if (valueIsSeconds)
        Regex("^\\s*(\\d+(?:[.,]\\d+)?)\\s*(?:s|sec|secs|second|seconds)?\\s*$", RegexOption.IGNORE_CASE)
    else
        Regex("^\\s*(\\d+(?:[.,]\\d+)?)\\s*(?:m|min|mins|minute|minutes)?\\s*$", RegexOption.IGNORE_CASE)
    val value = pattern.matchEntire(text)?.groupValues?.getOrNull(1)
        ?.replace(',', '.')
        ?.toDoubleOrNull() ?: return null
    // Only whole, positive, finite numbers are accepted
    if (value.isFinite() && value > 0.0 && value % 1.0 == 0.0) {
        val whole = value.toLong()
        return if (valueIsSeconds) formatDurationFromSeconds(whole) else formatDurationFromMinutes(whole)
    }
    return null
}

private fun formatDurationFromMinutes(totalMinutes: Long): String? {
    if (totalMinutes <= 0L) return null
    val hours = totalMinutes / 60L
    val minutes = totalMinutes % 60L
    val text = buildString {
        if (hours > 0L) {
            append(hours)
            append("")
        }
        if (minutes > 0L) {
            if (isNotEmpty()) append(" ")
            append(minutes)
            append("")
        }
    }
    return text.takeIf { it.isNotBlank() }
}

private fun formatDurationFromSeconds(totalSeconds: Long): String? {
    if (totalSeconds <= 0L) return null
    val hours = totalSeconds / 3600L
    val minutes = totalSeconds % 3600L / 60L
    val seconds = totalSeconds % 60L
    val text = buildString {
        if (hours > 0L) {
            append(hours)
            append("")
        }
        if (minutes > 0L) {
            if (isNotEmpty()) append(" ")
            append(minutes)
            append("")
        }
        // Seconds are shown only when there are no hours or minutes
        if (hours == 0L && minutes == 0L && seconds > 0L) {
            append(seconds)
            append("")
        }
    }
    return text.takeIf { it.isNotBlank() }
}

private fun formatRatingDisplay(rawValue: String?): String {
    val text = normalizeDisplayText(rawValue)
    if (isMissingMetadataValue(text)) return ""
    val value = text.replace(',', '.').toDoubleOrNull() ?: return ""
    return if (value.isFinite() && value > 0.0 && value <= 10.0) text else ""
}

private fun formatCountryDisplay(rawValue: String?): String {
    val text = normalizeDisplayText(rawValue)
    if (!isMissingMetadataValue(text) && !looksLikeLanguageCountryValue(text)) return text
    return ""
}

// True when the value is mostly made of language names rather than countries.
private fun looksLikeLanguageCountryValue(value: String): Boolean {
    val parts = value.split(Regex(""))
        .map { it.trim() }
        .filter { it.isNotBlank() }
    if (parts.isEmpty()) return false
    val languageCount = parts.count { isKnownLanguageLabel(it) }
    if (parts.size == 1) return languageCount == 1
    return languageCount >= 2 && languageCount * 2 >= parts.size
}

private fun isKnownLanguageLabel(rawValue: String): Boolean {
    val label = normalizeDisplayText(rawValue).lowercase(Locale.ROOT).trim().trim(*charArrayOf())
    if (label.contains(" language") || label.contains(" langue") ||
        label.contains("") || label.contains("")
    ) return true
    return KNOWN_LANGUAGE_LABELS.contains(label)
}

private fun formatGenreDisplay(rawValue: String?): String {
    val text = normalizeDisplayText(rawValue)
    if (text.isBlank()) return ""
    return text.split(Regex(""))
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .distinct()
        .joinToString("")
        .uppercase(Locale.ROOT)
}

fun extractRealCast(movieInfo: MovieInfo?): List<CastMember> {
    if (movieInfo == null) return emptyList()
    val jsonCast = extractCastMembersFromJson(movieInfo.actorsData)
    val textCast = parseCastText(movieInfo.cast)
    // Drop duplicates by name, put members with a photo first, keep at most 20
    return (jsonCast + textCast)
        .filter { it.realName.isNotBlank() }
        .distinctBy { normalizeDisplayText(it.realName).lowercase(Locale.ROOT) }
        .sortedByDescending { it.imageUrl.isNotBlank() }
        .take(20)
}

private fun extractCastMembersFromJson(element: JsonElement?): List<CastMember> {
    if (element == null || element.isJsonNull) return emptyList()
    if (element.isJsonArray) return element.asJsonArray.flatMap { extractCastMembersFromJson(it) }
    if (element.isJsonObject) return extractCastMembersFromObject(element.asJsonObject)
    if (element.isJsonPrimitive && element.asJsonPrimitive.isString) return parseCastText(element.asString)
    return emptyList()
}

private fun extractCastMembersFromObject(jsonObject: JsonObject): List<CastMember> {
    val name = firstJsonString(
        jsonObject,
        listOf(
            "name", "real_name", "realName", "original_name", "originalName",
            "actor_name", "actorName", "full_name", "fullName"
        )
    )
    val character = firstJsonString(
        jsonObject,
        listOf("character", "character_name", "characterName", "role", "")
    ) ?: ""
    val imageUrl = firstJsonImageUrl(
        jsonObject,
        listOf(
            "profile_path", "profilePath", "profile", "profile_image",
            "profileImage", "profile_image_path", "profileImagePath", "profile_photo", "profilePhoto",
            "profile_url", "profileUrl", "image", "image_url", "imageUrl", "photo", "photo_url", "photoUrl",
            "picture", "picture_url", "pictureUrl", "headshot", "poster_path", "posterPath", "thumbnail", "thumb",
            "avatar"
        )
    ) ?: ""
    val self = name
        ?.let { normalizeDisplayText(it) }
        ?.takeIf { it.isNotBlank() }
        ?.let { listOf(CastMember(it, normalizeDisplayText(character), imageUrl)) }
        ?: emptyList()
    // Nested cast lists found under common container keys
    val nested = listOf(
        "actors", "actor", "cast", "cast_info",
        "castInfo", "cast_data", "castData", "cast_list", "castList", "actor_list", "actorList", "persons",
        "people", "credits", "credits_cast", "results", "data"
    ).flatMap { key ->
        jsonObject.get(key)?.let { extractCastMembersFromJson(it) } ?: emptyList()
    }
    return self + nested
}

private fun firstJsonString(jsonObject: JsonObject, keys: List<String>): String? {
    for (key in keys) {
        val element = jsonObject.get(key)
        if (element == null || element.isJsonNull || !element.isJsonPrimitive) continue
        val text = normalizeDisplayText(runCatching { element.asString }.getOrNull())
        if (text.isNotBlank()) return text
    }
    return null
}

private fun firstJsonImageUrl(jsonObject: JsonObject, keys: List<String>): String? {
    for (key in keys) {
        val element = jsonObject.get(key) ?: continue
        val rawUrl = when {
            element.isJsonPrimitive -> runCatching { element.asString }.getOrNull()
            element.isJsonObject -> firstJsonString(
                element.asJsonObject,
                listOf(
                    "original", "original_url", "originalUrl", "url", "src",
                    "path", "file_path", "filePath", "large", "medium", "small"
                )
            )
            element.isJsonArray -> element.asJsonArray.asSequence()
                .mapNotNull { item ->
                    when {
                        item.isJsonPrimitive -> runCatching { item.asString }.getOrNull()
                        item.isJsonObject -> firstJsonString(
                            item.asJsonObject,
                            listOf("original", "url", "src", "path", "file_path", "filePath")
                        )
                        else -> null
                    }
                }
                .firstOrNull()
            else -> null
        }
        val url = resolveMovieImageUrl(rawUrl)
        if (!url.isNullOrBlank()) return url
    }
    return null
}

private fun parseCastText(rawValue: String?): List<CastMember> {
    val text = normalizeDisplayText(rawValue)
    if (text.isBlank()) return emptyList()
    return text.split(Regex(""))
        .map { it.trim().trim(*charArrayOf()) }
        .filter { it.isNotBlank() }
        .map { CastMember(it, "", "") }
}

private fun normalizeActorFocusKey(actorName: String): String {
    val decomposed = Normalizer.normalize(actorName, Normalizer.Form.NFD)
    val stripped = Regex("").replace(decomposed, "").lowercase(Locale.ROOT)
    return Regex("").replace(stripped, " ").trim()
}
