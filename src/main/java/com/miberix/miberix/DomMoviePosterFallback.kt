/*
 * Finds a fallback poster for a movie when its provider artwork is missing or fails to load. Raw
 * catalog names are cleaned into a search title and year. A hashed key built from the playlist,
 * movie id and cleaned title identifies each movie in DomMoviePosterFallbackStorage.
 * DomMovieCachedArtwork shows the provider image first, and asks DomMoviePosterFallbackResolver
 * only once that URL is absent or fails to load. It then records either the found URL or a miss
 * under the key.
 */
package com.miberix.miberix

import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import java.security.MessageDigest
import java.util.Locale

private const val DOM_MOVIE_POSTER_LOG_TAG = "DOM_MOVIE_POSTER"

private const val DOM_MOVIE_POSTER_LOOKUP_TIMEOUT_MILLIS = 15_000L

/**
 * Strips one or more leading language tags, whether bare, bracketed or pipe-wrapped, each with an
 * optional dash, colon or pipe after it, ignoring case; for example "[VF] FR - Title" becomes
 * "Title".
 */
private val DomMovieLeadingLanguagePrefix = Regex(
    "^\\s*(?:(?:\\[(?:FR|EN|VF|VO|VOSTFR|MULTI|TRUEFRENCH|FRENCH|ENGLISH)]|\\|(?:FR|EN|VF|VO|VOSTFR|MULTI|TRUEFRENCH|FRENCH|ENGLISH)\\||(?:FR|EN|VF|VO|VOSTFR|MULTI|TRUEFRENCH|FRENCH|ENGLISH)\\b)\\s*(?:[-–—:|]\\s*)?)+",
    RegexOption.IGNORE_CASE,
)

/**
 * Case-sensitive and needs whitespace before the tag, so only an upper-case provider tag such as "
 * NF" at the very end is removed.
 */
private val DomMovieTrailingProviderSuffix = Regex(
    "\\s+(?:AMZ|AZ|NF|NETFLIX|DSNP|DISNEY\\+|HBO|MAX|APTV|APPLETV\\+|HULU|PM|PARAMOUNT\\+|PEACOCK)\\s*$",
)

private val DomMovieTrailingTechnicalSuffix = Regex(
    "(?i)\\s*(?:[-–—|:/]\\s*)?(?:\\(|\\[)?\\b(?:MULTI|VOSTFR|TRUEFRENCH|FRENCH|ENGLISH|VF|VO|CAM|TS|WEB[\\s._-]?DL|WEBRIP|BLURAY|UHD|FHD|FULL[\\s._-]?HD|HD|4K|2160P|1080P|720P)(?:\\)|\\])?\\s*$",
)

private val DomMovieTrailingShortLanguageSuffix = Regex(
    "\\s*(?:[-–—|:/]\\s*)?(?:\\(|\\[)?\\b(?:FR|EN|VOST)(?:\\)|\\])?\\s*$",
)

private val DomMovieTrailingYearSuffix = Regex(
    "\\s*(?:[-–—|:/]\\s*)?(?:\\(|\\[)?(?:19|20)\\d{2}(?:\\)|\\])?\\s*$",
)

internal fun domMoviePosterLookupTitle(rawTitle: String?): String {
    val initial = rawTitle.orEmpty().trim().replace(Regex("\\s{2,}"), " ")
    if (initial.isBlank()) return ""
    var cleaned = initial.replace(DomMovieLeadingLanguagePrefix, "").trim()

    // Repeated so that stacked suffixes (provider, language, quality, year) are all peeled off.
    repeat(10) {
        // Within one pass the chain runs in order, so "Dune Part Two 2024 4K" loses " 4K" to the
        // technical pattern and then " 2024" to the year pattern, giving "Dune Part Two"; leftover
        // trailing separators and open brackets are trimmed too.
        val next = cleaned
            .replace(DomMovieTrailingProviderSuffix, "")
            .replace(DomMovieTrailingShortLanguageSuffix, "")
            .replace(DomMovieTrailingTechnicalSuffix, "")
            .replace(DomMovieTrailingYearSuffix, "")
            .trim()
            .trimEnd('-', '–', '—', '|', ':', '/', '(', '[')
            .trim()
        if (next == cleaned) return@repeat
        cleaned = next
    }

    // If stripping consumed everything, as with a name that is only "1080p", the
    // whitespace-normalised original is returned instead.
    return cleaned
        .replace(Regex("\\s{2,}"), " ")
        .trim()
        .ifBlank { initial }
}

/**
 * Searches the raw name, not the cleaned title, and takes the first match, so "Blade Runner 2049
 * (1982)" yields 2049; returns null when no 19xx or 20xx digits appear.
 */
internal fun domMoviePosterLookupYear(movie: XtreamMovie): Int? =
    Regex("(?:19|20)\\d{2}").find(movie.name)?.value?.toIntOrNull()

private const val DOM_MOVIE_POSTER_PREFS = "dom_movie_poster_fallback_v1"

private const val DOM_MOVIE_POSTER_URL_PREFIX = "url_"

private const val DOM_MOVIE_POSTER_NEGATIVE_PREFIX = "negative_"

/**
 * Thirty minutes: 30 × 60 × 1000 = 1,800,000 ms.
 */
private const val DOM_MOVIE_POSTER_NEGATIVE_TTL_MILLIS = 30L * 60L * 1000L

internal fun domMoviePosterStorageKey(
    playlistCacheKey: String,
    movieId: Int,
    title: String,
): String {
    // Joins the trimmed lower-case playlist key, the movie id and the lower-case cleaned title
    // with "|". The same id whose name differs only in stripped tags therefore gets the same key.
    val raw = buildString {
        append(playlistCacheKey.trim().lowercase())
        append("|")
        append(movieId)
        append("|")
        append(domMoviePosterLookupTitle(title).lowercase())
    }
    // Masking with 0xFF keeps negative bytes as two hex digits, so the key is always 64 lowercase
    // hex characters.
    return MessageDigest.getInstance("SHA-256")
        .digest(raw.toByteArray(Charsets.UTF_8))
        .joinToString(separator = "") { byte -> "%02x".format(Locale.ROOT, byte.toInt() and 0xFF) }
}

@Composable
internal fun DomMovieCachedArtwork(
    playlistCacheKey: String,
    movie: XtreamMovie,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
) {
    val context = LocalContext.current.applicationContext
    val providerUrl = remember(movie.stream_icon) {
        movie.stream_icon.toUsableDomImageUrl()
    }
    val storageKey = remember(playlistCacheKey, movie.stream_id, movie.name) {
        domMoviePosterStorageKey(playlistCacheKey, movie.stream_id, movie.name)
    }
    // Seeded from a stored fallback URL, so a known poster shows on first composition without a
    // new lookup; it resets whenever the key changes.
    var resolvedUrl by remember(storageKey) {
        mutableStateOf(DomMoviePosterFallbackStorage.resolvedUrl(context, storageKey))
    }
    // Starts as failed when the provider gives no usable URL, so the lookup can begin at once;
    // otherwise only an image load error sets it.
    var providerFailed by remember(storageKey) {
        mutableStateOf(providerUrl == null)
    }

    // Restarts whenever the key, failure flag or resolved URL changes. It works only after the
    // provider image failed, while no fallback is known and storage permits a lookup.
    LaunchedEffect(storageKey, providerFailed, resolvedUrl) {
        if (!providerFailed || resolvedUrl != null) return@LaunchedEffect
        if (!DomMoviePosterFallbackStorage.lookupAllowed(context, storageKey)) return@LaunchedEffect

        val cleanedTitle = domMoviePosterLookupTitle(movie.name)
        val year = domMoviePosterLookupYear(movie)
        val found = DomMoviePosterFallbackResolver.resolve(cleanedTitle, year)
        if (found != null) {
            DomMoviePosterFallbackStorage.storeResolvedUrl(context, storageKey, found)
            resolvedUrl = found
            Log.d(DOM_MOVIE_POSTER_LOG_TAG, "TMDB poster resolved for movieId=${movie.stream_id}")
        } else {
            // A miss is recorded under the same key so storage knows this lookup was already
            // tried.
            DomMoviePosterFallbackStorage.storeNegativeLookup(context, storageKey)
        }
    }

    // The error callback marks the provider as failed only while no fallback URL is set, so a
    // failing fallback image does not start another lookup.
    DomCachedArtwork(
        url = resolvedUrl ?: providerUrl,
        cacheKey = movie.name,
        contentDescription = contentDescription,
        modifier = modifier,
        contentScale = contentScale,
        onImageError = {
            if (resolvedUrl == null) providerFailed = true
        },
    )
}
