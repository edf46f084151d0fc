/*
 * Turns one HTTP response for a single movie's detail request into an outcome for a retry loop of
 * up to three attempts. Results go into the Ref holders, not a return value: lastFailure records a
 * reason, shouldRetry says whether another attempt is worthwhile, and resolvedInfo receives the
 * accepted detail. A parsed response is merged with cached data and written back to the cache
 * before it is accepted or rejected as partial.
 */
package com.miberix.miberix

import android.util.Log
import okhttp3.Response

private fun handleVodInfoResponse(
    response: Response,
    streamId: Int,
    attempt: Int,
    lastFailure: kotlin.jvm.internal.Ref.ObjectRef<String>,
    shouldRetry: kotlin.jvm.internal.Ref.BooleanRef,
    playlist: Playlist,
    cachedAtStart: MovieInfo?,
    resolvedInfo: kotlin.jvm.internal.Ref.ObjectRef<MovieInfo?>
) {
    // A missing body becomes an empty string, so it reaches the blank-body branch instead of
    // failing here.
    val body = response.body?.string().orEmpty()
    Log.d(
        "DOMPLAYER_MOVIES",
        "getVodInfo streamId=$streamId tentative=$attempt/3 code=${response.code} size=${body.length}"
    )
    if (!response.isSuccessful) {
        lastFailure.element = "HTTP ${response.code}"
        // Whether an HTTP error is worth retrying depends on its code, unlike blank or unparsable
        // bodies, which always ask for a retry.
        shouldRetry.element = XtreamMoviesApi.shouldRetryVodInfoHttpCode(response.code)
        return
    }
    if (body.isBlank()) {
        lastFailure.element = "corps vide"
        shouldRetry.element = true
        return
    }

    XtreamMoviesApi.logVodRawJson(streamId, body)
    val parsed = XtreamMoviesApi.parseVodInfoResponse(body, streamId)
    Log.d(
        "DOMPLAYER_MOVIES",
        buildString {
            append("getVodInfo analyse streamId=$streamId")
            append(" tentative=$attempt")
            append(" info=${parsed != null}")
            append(" titre=${parsed?.name.isNullOrBlank().not()}")
            append(" synopsis=${XtreamMoviesApi.hasUsableText(parsed?.plot) || XtreamMoviesApi.hasUsableText(parsed?.description) || XtreamMoviesApi.hasUsableText(parsed?.overview)}")
            append(" cast=${XtreamMoviesApi.hasUsableText(parsed?.cast)}")
            append(" actorsData=${parsed?.actorsData?.isJsonNull == false}")
            append(" backdrops=${parsed?.backdropPath?.size ?: 0}")
            append(" tmdb=${parsed?.tmdbId.isNullOrBlank().not()}")
        }
    )

    if (parsed == null) {
        lastFailure.element = "fiche non exploitable"
        shouldRetry.element = true
        return
    }

    // Prefer the freshest cached entry, falling back to the one seen when the request started.
    val cachedNow = XtreamMoviesApi.getCachedVodInfo(playlist, streamId)
    val merged = XtreamMoviesApi.mergeVodInfo(parsed, cachedNow ?: cachedAtStart)
    // If merging yields nothing, the freshly parsed detail is used unchanged.
    val finalInfo = merged ?: parsed

    // Caching happens before the completeness check, so a partial entry is still stored and can
    // fill gaps when the next attempt merges.
    XtreamMoviesApi.cacheVodInfo(playlist, streamId, finalInfo)
    val stableDetail = XtreamMoviesApi.hasStableVodDetailFields(finalInfo)
    // On attempts 1 and 2, incomplete detail triggers a retry. On attempt 3, whatever was merged
    // is accepted.
    if (!stableDetail && attempt != 3) {
        lastFailure.element = "fiche partielle"
        shouldRetry.element = true
        return
    }

    // This is the only place resolvedInfo is set, so a failed attempt leaves its previous value
    // untouched.
    resolvedInfo.element = finalInfo
    shouldRetry.element = false
}
