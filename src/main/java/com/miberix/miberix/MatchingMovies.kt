/*
 * Finds up to resultLimit movies whose normalized name contains the normalized query. Movies from
 * the repository search are filtered first, and the whole movies section is scanned page by page
 * only when none match. Both paths pass through retainNormalizedMatches into one shared map keyed
 * by stream_id.
 */
package com.miberix.miberix

import java.text.Normalizer
import java.util.Locale
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun matchingMovies(
    resultLimit: Int,
    catalogRepository: DomCatalogRepository,
    currentPlaylist: Playlist,
    searchQuery: String,
    scanPageSize: Int,
    normalizedSearchQuery: String
): List<XtreamMovie> {
    // Insertion order keeps the order in which matches were found, and the stream_id key drops
    // duplicates.
    val results = LinkedHashMap<Int, XtreamMovie>(resultLimit)

    val searchIndexResults = catalogRepository.searchItemsBySection(
        playlistKey = domCacheKey(currentPlaylist),
        section = "movies",
        query = searchQuery,
        limit = resultLimit
    ).map { it.toXtreamMovie() }
    retainNormalizedMatches(
        results = results,
        resultLimit = resultLimit,
        normalizedSearchQuery = normalizedSearchQuery,
        candidates = searchIndexResults
    )

    // Any match from the search index ends the call here. With a resultLimit of 0 an empty list is
    // returned.
    if (results.isNotEmpty() || results.size >= resultLimit) {
        return results.values.toList()
    }

    // Fall back to scanning the whole section page by page.
    var offset = 0
    while (true) {
        // Checks for cancellation before each page, so a long scan stops promptly.
        currentCoroutineContext().ensureActive()
        val page = catalogRepository.getItemsBySectionPage(
            playlistKey = domCacheKey(currentPlaylist),
            section = "movies",
            limit = scanPageSize,
            offset = offset
        )
        if (page.isEmpty()) break
        retainNormalizedMatches(
            results = results,
            resultLimit = resultLimit,
            normalizedSearchQuery = normalizedSearchQuery,
            candidates = page.map { it.toXtreamMovie() }
        )
        // Advances by the rows actually returned. With a scanPageSize of 200, offsets run 0, 200,
        // 400 until a page comes back empty or resultLimit matches are found.
        offset += page.size
        if (results.size >= resultLimit) break
    }

    return results.values.toList()
}

private fun retainNormalizedMatches(
    results: MutableMap<Int, XtreamMovie>,
    resultLimit: Int,
    normalizedSearchQuery: String,
    candidates: List<XtreamMovie>
) {
    for (item in candidates) {
        if (results.size >= resultLimit) break
        // Only the name is normalized here, so the caller must pass a query that has already gone
        // through normalizeMovieSearchText.
        if (!normalizeMovieSearchText(item.name).contains(normalizedSearchQuery)) continue
        // A stream_id seen earlier keeps its first movie.
        results.putIfAbsent(item.stream_id, item)
    }
}

/**
 * NFD splits accents into combining marks, which are dropped; each run of other non-letters and
 * non-digits becomes one space. For example, "Amélie (VF)" gives "amelie vf".
 */
internal fun normalizeMovieSearchText(rawValue: String): String =
    Normalizer.normalize(rawValue, Normalizer.Form.NFD)
        .replace(Regex("\\p{Mn}+"), "")
        .lowercase(Locale.ROOT)
        .replace(Regex("[^\\p{L}\\p{N}]+"), " ")
        .trim()
