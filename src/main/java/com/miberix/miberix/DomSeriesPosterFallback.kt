/*
 * Shows a series poster in Compose, starting with the provider's cover and, once that URL is
 * missing or fails to load, asking DomSeriesPosterFallbackResolver for another URL from a cleaned
 * title and year. DomSeriesPosterFallbackStorage keeps lookup outcomes under a SHA-256 key built
 * from the playlist key, series id and cleaned title, so a found URL is reused and lookupAllowed
 * decides when a lookup may run again. The title helpers strip leading language tags and trailing
 * provider, language, quality and year markers.
 */
package com.miberix.miberix

import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import java.security.MessageDigest
import java.util.Locale

private const val DOM_SERIES_POSTER_PREFS = "dom_series_poster_fallback_v1"

private const val DOM_SERIES_POSTER_NEGATIVE_PREFIX = "negative_"

private const val DOM_SERIES_POSTER_URL_PREFIX = "url_"

/**
 * 30 × 60 × 1000 = 1,800,000 ms, thirty minutes.
 */
private const val DOM_SERIES_POSTER_NEGATIVE_TTL_MILLIS = 30L * 60L * 1000L

private const val DOM_SERIES_POSTER_LOG_TAG = "DOM_SERIES_POSTER"

private const val DOM_SERIES_POSTER_LOOKUP_TIMEOUT_MILLIS = 15_000L

/**
 * Removes one or more leading language tags, written bare, in brackets or between pipes, each
 * optionally followed by a separator; "[FR] - Dark" becomes "Dark".
 */
private val DOM_SERIES_POSTER_LEADING_LANGUAGE = Regex(
    "^\\s*(?:(?:\\[(?:FR|EN|VF|VO|VOSTFR|MULTI|TRUEFRENCH|FRENCH|ENGLISH)\\]|\\|(?:FR|EN|VF|VO|VOSTFR|MULTI|TRUEFRENCH|FRENCH|ENGLISH)\\||(?:FR|EN|VF|VO|VOSTFR|MULTI|TRUEFRENCH|FRENCH|ENGLISH)\\b)\\s*(?:[-–—:|]\\s*)?)+",
    RegexOption.IGNORE_CASE
)

private val DOM_SERIES_POSTER_TRAILING_YEAR = Regex(
    "\\s*(?:[-–—|:/]\\s*)?(?:\\(|\\[)?(?:19|20)\\d{2}(?:\\)|\\])?\\s*$"
)

/**
 * No case flag here, so only upper-case FR, EN and VOST are removed, unlike the case-insensitive
 * technical pattern below.
 */
private val DOM_SERIES_POSTER_TRAILING_SHORT_LANGUAGE = Regex(
    "\\s*(?:[-–—|:/]\\s*)?(?:\\(|\\[)?\\b(?:FR|EN|VOST)(?:\\)|\\])?\\s*$"
)

private val DOM_SERIES_POSTER_TRAILING_TECHNICAL = Regex(
    "(?i)\\s*(?:[-–—|:/]\\s*)?(?:\\(|\\[)?\\b(?:MULTI|VOSTFR|TRUEFRENCH|FRENCH|ENGLISH|VF|VO|UHD|FHD|FULL[\\s._-]?HD|HD|4K|2160P|1080P|720P)(?:\\)|\\])?\\s*$"
)

/**
 * Needs at least one space before the tag, so a title that is only "NF" is kept.
 */
private val DOM_SERIES_POSTER_TRAILING_PROVIDER = Regex(
    "\\s+(?:AMZ|AZ|NF|NETFLIX|DSNP|DISNEY\\+|HBO|MAX|APTV|APPLETV\\+|HULU|PM|PARAMOUNT\\+|PEACOCK|CRUNCHYROLL|VIKI|VIU|TELUGU|Telugu|HINDI|Hindi|TAMIL|Tamil)\\s*$"
)

fun domSeriesPosterLookupTitle(rawTitle: String?): String {
    val normalized = rawTitle.orEmpty()
        .trim()
        .replace(Regex("\\s{2,}"), " ")
    if (normalized.isBlank()) return ""

    var value = normalized.replace(DOM_SERIES_POSTER_LEADING_LANGUAGE, "").trim()

    // Suffixes can stack; "Dark 2017 MULTI 1080P" loses 1080P in pass one, MULTI and 2017 in pass
    // two, and pass three changes nothing, which skips the rest of that pass.
    repeat(10) {
        val previous = value
        value = value
            .replace(DOM_SERIES_POSTER_TRAILING_PROVIDER, "")
            .replace(DOM_SERIES_POSTER_TRAILING_SHORT_LANGUAGE, "")
            .replace(DOM_SERIES_POSTER_TRAILING_TECHNICAL, "")
            .replace(DOM_SERIES_POSTER_TRAILING_YEAR, "")
            .trim()
            .trimEnd('-', '–', '—', '|', ':', '/', '(', '[')
            .trim()
        if (value == previous) return@repeat
    }

    // If stripping leaves nothing, the normalized input is returned, so "2017" stays "2017".
    return value.replace(Regex("\\s{2,}"), " ").trim().ifBlank { normalized }
}

/**
 * Takes the first 19xx or 20xx run from the release date, then from the name; null when neither
 * has one.
 */
fun domSeriesPosterLookupYear(series: XtreamSeries): Int? {
    return sequenceOf(series.releaseDate.orEmpty(), series.name)
        .mapNotNull { source -> Regex("(?:19|20)\\d{2}").find(source)?.value?.toIntOrNull() }
        .firstOrNull()
}

internal fun domSeriesPosterStorageKey(
    playlistCacheKey: String,
    seriesId: Int,
    title: String
): String {
    // Lowercasing keeps case-only title changes on the same key; the digest is 64 hex characters.
    val source = "${playlistCacheKey.trim().lowercase(Locale.ROOT)}|$seriesId|${domSeriesPosterLookupTitle(title).lowercase(Locale.ROOT)}"
    return MessageDigest.getInstance("SHA-256")
        .digest(source.toByteArray(Charsets.UTF_8))
        .joinToString(separator = "") { byte -> "%02x".format(Locale.ROOT, byte.toInt() and 0xff) }
}

@Composable
fun DomSeriesCachedArtwork(
    playlistCacheKey: String,
    series: XtreamSeries,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop
) {
    val context = LocalContext.current.applicationContext
    val providerUrl = remember(series.cover) { series.cover.toUsableDomImageUrl() }
    val storageKey = remember(playlistCacheKey, series.series_id, series.name) {
        domSeriesPosterStorageKey(playlistCacheKey, series.series_id, series.name)
    }
    val resolvedPosterUrl = remember(storageKey) {
        mutableStateOf(DomSeriesPosterFallbackStorage.resolvedUrl(context, storageKey))
    }
    // True from the start when no usable provider URL exists, so the lookup can begin at once.
    val providerFailed = remember(storageKey) { mutableStateOf(providerUrl == null) }

    // Restarting on these keys reruns the check after a provider error or a newly resolved URL.
    LaunchedEffect(storageKey, providerFailed.value, resolvedPosterUrl.value) {
        if (!providerFailed.value || resolvedPosterUrl.value != null) return@LaunchedEffect
        if (!DomSeriesPosterFallbackStorage.lookupAllowed(context, storageKey)) return@LaunchedEffect

        val title = domSeriesPosterLookupTitle(series.name)
        val year = domSeriesPosterLookupYear(series)
        val url = DomSeriesPosterFallbackResolver.resolve(title, year)

        if (url != null) {
            DomSeriesPosterFallbackStorage.storeResolvedUrl(context, storageKey, url)
            resolvedPosterUrl.value = url
            Log.d(DOM_SERIES_POSTER_LOG_TAG, "TMDB poster resolved for seriesId=${series.series_id}")
        } else {
            DomSeriesPosterFallbackStorage.storeNegativeLookup(context, storageKey)
        }
    }

    // A resolved fallback URL takes precedence over the provider cover.
    DomCachedArtwork(
        url = resolvedPosterUrl.value ?: providerUrl,
        cacheKey = series.name,
        contentDescription = contentDescription,
        modifier = modifier,
        contentScale = contentScale,
        onImageError = {
            if (resolvedPosterUrl.value == null) {
                // Errors on an already resolved URL are ignored, so a broken fallback does not
                // start another lookup.
                providerFailed.value = true
            }
        }
    )
}
