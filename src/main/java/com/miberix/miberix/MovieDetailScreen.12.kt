package com.miberix.miberix

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.google.gson.JsonElement
import java.nio.charset.Charset

@Composable
fun MetadataCardsSection(
    director: String,
    releaseDate: String,
    country: String,
    duration: String,
    format: String,
    goldAccentColor: Color,
    focusGreenColor: Color,
    compact: Boolean = false,
    fillAvailableWidth: Boolean = false,
    modifier: Modifier = Modifier
) {
}

@Composable
fun MetadataCard(
    modifier: Modifier = Modifier,
    icon: ImageVector,
    label: String,
    value: String,
    goldAccentColor: Color,
    focusGreenColor: Color,
    compact: Boolean = false
) {
}

/**
 * Verifica se a URL pertence a domínios Wikimedia/Wikipedia.
 */
private fun isWikimediaImageUrl(imageUrl: String): Boolean {
    val host = runCatching { Uri.parse(imageUrl).host.orEmpty() }
        .getOrDefault("")
    return host.endsWith("wikimedia.org", ignoreCase = true) ||
        host.endsWith("wikipedia.org", ignoreCase = true)
}

private val TRAILING_YEAR_REGEX = Regex(
    pattern = ""
)
private val MULTIPLE_SPACES_REGEX = Regex("")
private val YOUTUBE_TRAILER_ID_PATTERN = Regex("")
private val WINDOWS_1252: Charset = Charset.forName("windows-1252")

private fun cleanMovieTitleForDisplay(rawTitle: String): String {
    val normalized = normalizeDisplayText(rawTitle)
    if (normalized.isBlank()) return ""

    var current = normalized
        .replace(LEADING_TECHNICAL_PREFIX_REGEX, "")
        .trim()
    // Strip trailing tags and years repeatedly until the title stops changing
    repeat(8) {
        val next = current
            .replace(TRAILING_QUALITY_TAG_REGEX, "")
            .replace(TRAILING_YEAR_REGEX, "")
            .trim()
            .trimEnd(*charArrayOf())
            .trim()
        if (next == current) return@repeat
        current = next
    }

    return current
        .replace(MULTIPLE_SPACES_REGEX, " ")
        .trim()
        .ifBlank { normalized }
}

private fun removeDuplicatedTrailingYear(title: String, year: String): String {
    val normalizedTitle = normalizeDisplayText(title)
    val normalizedYear = normalizeDisplayText(year)
    if (normalizedTitle.isBlank() || normalizedYear.isBlank() || normalizedYear.length != 4) {
        return normalizedTitle
    }

    val withoutYear = normalizedTitle
        .replace(
            regex = Regex(
                pattern = "" + Regex.escape(normalizedYear) + "",
                option = RegexOption.IGNORE_CASE
            ),
            replacement = ""
        )
        .trim()

    return withoutYear.ifBlank { normalizedTitle }
}

private fun resolveHeroTitleFontSize(title: String): Float {
    return when {
        title.length <= 20 -> 52f
        title.length <= 32 -> 46f
        title.length <= 46 -> 40f
        title.length <= 64 -> 34f
        else -> 30f
    }
}

private fun resolveMovieTrailerUrl(rawValue: String): String? {
    val value = normalizeDisplayText(rawValue).trim().trim(*charArrayOf())
    if (isMissingMetadataValue(value)) return null

    val candidate = when {
        value.startsWith("http://", ignoreCase = true) ||
            value.startsWith("https://", ignoreCase = true) -> value

        value.startsWith("//") -> "https:$value"

        value.startsWith("", ignoreCase = true) ||
            value.startsWith("youtube.com/", ignoreCase = true) ||
            value.startsWith("", ignoreCase = true) -> "https://$value"

        YOUTUBE_TRAILER_ID_PATTERN.matches(value) -> "https://www.youtube.com/watch?v=$value"

        else -> return null
    }

    return candidate.takeIf {
        runCatching {
            val uri = Uri.parse(it)
            val scheme = uri.scheme.orEmpty()
            val host = uri.host.orEmpty()
            (scheme.equals("http", ignoreCase = true) || scheme.equals("https", ignoreCase = true)) &&
                host.isNotBlank()
        }.getOrDefault(false)
    }
}

private fun resolveMovieImageUrl(rawValue: String?): String? {
    val value = rawValue?.trim().orEmpty()
    if (value.isBlank() || value.equals("null", ignoreCase = true)) return null

    return when {
        value.startsWith("http://", ignoreCase = true) ||
            value.startsWith("https://", ignoreCase = true) -> value

        value.startsWith("//") -> "https:$value"
        value.startsWith("/") -> "https://image.tmdb.org/t/p/original$value"
        else -> value
    }
}

private fun normalizeDisplayText(rawValue: String?): String {
    val originalValue = rawValue?.trim().orEmpty()
    if (originalValue.isBlank() || originalValue.equals("null", ignoreCase = true)) return ""

    var current = originalValue
    // Repair UTF-8 text that was mis-decoded as Windows-1252 (at most two passes)
    repeat(2) {
        if (!current.looksLikeMojibake()) return@repeat

        val repaired = runCatching {
            String(current.toByteArray(WINDOWS_1252), Charsets.UTF_8)
        }.getOrNull().orEmpty()

        if (repaired.isBlank() || repaired == current || repaired.contains('\uFFFD')) return@repeat
        current = repaired
    }
    return current
}

private fun String.looksLikeMojibake(): Boolean {
    return contains("") || contains("") || contains("") || contains("") || contains("")
}

private fun firstDisplayText(vararg values: String): String {
    return values.firstNotNullOfOrNull { value ->
        normalizeDisplayText(value).takeIf { it.isNotBlank() }
    }.orEmpty()
}

private fun firstMeaningfulDisplayText(vararg values: String): String {
    return values.firstNotNullOfOrNull { value ->
        normalizeDisplayText(value).takeIf { !isMissingMetadataValue(it) }
    }.orEmpty()
}

private fun isMissingMetadataValue(value: String): Boolean {
    val normalized = value.trim().lowercase()
    return normalized.isBlank() ||
        normalized == "null" ||
        normalized == "" ||
        normalized == "" ||
        normalized == "none" ||
        normalized == "unknown" ||
        normalized == "undefined" ||
        normalized == "-" ||
        normalized == ""
}

private fun extractMovieYear(value: String): String? {
    val year = normalizeDisplayText(value)
    if (year.isBlank()) return null
    return Regex("").find(year)?.value
}

private fun formatDurationDisplay(rawValue: String): String {
    val value = normalizeDisplayText(rawValue)
    if (isMissingMetadataValue(value)) return ""
    if (value.matches(Regex("^0+(?:[.,]0+)?$")) ||
        value.matches(Regex("")) ||
        value.matches(Regex(""))
    ) {
        return ""
    }
    val parts = value.split(":")
    if (parts.size == 3) {
        val hours = parts[0].toIntOrNull()
        val mins = parts[1].toIntOrNull()
        if (hours != null && mins != null) {
            val sb = StringBuilder()
            if (hours > 0) {
                sb.append(hours)
                sb.append("")
            }
            if (mins > 0) {
                if (sb.isNotEmpty()) sb.append(" ")
                sb.append(mins)
                sb.append("")
            }
            if (sb.isEmpty()) sb.append("")
            return sb.toString()
        }
    }
    return value
}

private fun resolveDurationDisplay(
    duration: String,
    runtime: JsonElement?,
    episodeRunTime: JsonElement?,
    durationSecs: JsonElement?
): String {
    val explicitDuration = formatDurationDisplay(duration)
    if (explicitDuration != "") return explicitDuration
    formatJsonDuration(runtime, valueIsSeconds = false)?.let { return it }
    return formatJsonDuration(episodeRunTime, valueIsSeconds = false)
        ?: formatJsonDuration(durationSecs, valueIsSeconds = true)
        ?: ""
}
