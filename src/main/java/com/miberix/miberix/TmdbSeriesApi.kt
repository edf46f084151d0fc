/*
 * Resolves free-text series and movie titles, with an optional year, to The Movie Database entries
 * and returns poster URLs, merged season episode details and cast portraits for them. Each public
 * entry point normalizes the title and turns the request into two searches: one filtered by year
 * and one without. It merges the results by id, scores every candidate and keeps the best one
 * above a threshold, then fetches details for the winning id. All network calls go through
 * executeGet, which forwards a path and query map to TmdbProxyClient and parses the JSON with
 * Gson. Results are memoized in process-wide concurrent maps keyed by normalized title plus year,
 * or by TMDB id; null outcomes are never stored, so they are retried on the next call.
 */
package com.miberix.miberix

import android.util.Log
import com.google.gson.Gson
import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * A singleton, so every cache below is shared by all callers and threads for the life of the
 * process.
 */
object TmdbSeriesApi {
    private const val TAG = "TmdbSeriesApi"
    private const val FRENCH_LANGUAGE = ""
    private const val FALLBACK_LANGUAGE = ""
    private const val POSTER_IMAGE_BASE_URL = "https://image.tmdb.org/t/p/w500"
    private const val EPISODE_IMAGE_BASE_URL = "https://image.tmdb.org/t/p/w780"
    private const val PROFILE_IMAGE_BASE_URL = "https://image.tmdb.org/t/p/w185"
    /**
     * With no year, a title contained in the candidate (82) passes on its own. A token-overlap
     * score of 74 passes only when the year is missing or close: with a year 3 or more apart it
     * becomes 74 - 18 + at most 5 = 61 and is rejected.
     */
    private const val MIN_SERIES_MATCH_SCORE = 70
    /**
     * Caps how many candidates get an extra alternative-titles request during the second matching
     * stage of searchBestSeriesId.
     */
    private const val MAX_ALTERNATIVE_TITLE_CANDIDATES = 8

    /**
     * nameKeys holds the personNameMatchKeys variants of both the localized and the original name.
     * imageUrl is null when TMDB has no profile path.
     */
    data class TmdbCastPortrait(
        val nameKeys: Set<String>,
        val imageUrl: String?,
        val personId: Int
    )

    /**
     * Versioned base used only to build URLs. executeGet strips the "/3/" prefix again before
     * calling the proxy.
     */
    private val apiBaseUrl = "https://api.themoviedb.org/3/".toHttpUrl()

    private val gson = Gson()
    /**
     * seriesIdCache is keyed by buildSeriesCacheKey ("normalized title|year", with 0 for no year).
     * seasonCache is keyed by "seriesId:seasonNumber", so different titles that resolve to the
     * same series share season data.
     */
    private val seriesIdCache = ConcurrentHashMap<String, Int>()
    private val seasonCache = ConcurrentHashMap<String, TmdbFrenchSeason>()
    private val alternativeTitlesCache = ConcurrentHashMap<Int, List<String>>()
    private val aggregateCastPortraitCache = ConcurrentHashMap<Int, List<TmdbCastPortrait>>()
    private val movieCastPortraitCache = ConcurrentHashMap<Int, List<TmdbCastPortrait>>()

    private val catalogPosterUrlCache = ConcurrentHashMap<String, String>()
    private val movieCatalogPosterUrlCache = ConcurrentHashMap<String, String>()
    /**
     * Filled by both getMovieCatalogPosterUrl and enrichMissingMovieCastPortraits with the same
     * key, so a poster lookup saves the search for a later cast lookup.
     */
    private val movieIdCache = ConcurrentHashMap<String, Int>()
    /**
     * Set higher than the series threshold. Token overlap alone (74) fails without help from the
     * year, while 74 + 10 for a one-year difference gives 84 and passes. An exact title with a
     * year 3 or more apart still passes: 100 - 18 = 82.
     */
    private const val MIN_MOVIE_MATCH_SCORE = 76

    /**
     * Tries a TV match first and falls back to a movie match for the same title. Either result is
     * stored under the series cache key in catalogPosterUrlCache.
     */
    suspend fun getCatalogPosterUrl(
        title: String?,
        firstAirYear: Int?
    ): String? {
        // The token is only a marker: "proxy" when the proxy client is available, blank otherwise.
        // A blank token makes this call and executeGet return null without any request.
        val token = if (TmdbProxyClient.isAvailable()) "proxy" else ""
        val lookupTitle = domSeriesPosterLookupTitle(title)
        if (token.isBlank() || lookupTitle.isBlank()) return null
        val cacheKey = buildSeriesCacheKey(lookupTitle, firstAirYear)
        catalogPosterUrlCache[cacheKey]?.let { return it }
        val path = searchBestTvPosterPath(token, lookupTitle, firstAirYear)
            ?: searchBestMoviePosterPath(token, lookupTitle, firstAirYear)
        // When neither search finds a poster, the method returns null here before caching, so the
        // same title is searched again on the next call.
        val posterUrl = tmdbImageUrl(path, POSTER_IMAGE_BASE_URL) ?: return null
        catalogPosterUrlCache[cacheKey] = posterUrl
        return posterUrl
    }

    /**
     * Same flow as getCatalogPosterUrl but movie-only. It also records the matched movie id so
     * cast enrichment can skip the search.
     */
    suspend fun getMovieCatalogPosterUrl(title: String?, releaseYear: Int?): String? {
        val token = if (TmdbProxyClient.isAvailable()) "proxy" else ""
        val lookupTitle = domMoviePosterLookupTitle(title)
        if (token.isBlank() || lookupTitle.isBlank()) return null
        val cacheKey = buildMovieCacheKey(lookupTitle, releaseYear)
        movieCatalogPosterUrlCache[cacheKey]?.let { return it }
        val result = searchBestMovieResult(token, lookupTitle, releaseYear) ?: return null
        val posterUrl = tmdbImageUrl(result.posterPath, POSTER_IMAGE_BASE_URL) ?: return null
        if (result.id > 0) movieIdCache[cacheKey] = result.id
        movieCatalogPosterUrlCache[cacheKey] = posterUrl
        return posterUrl
    }

    /**
     * Season 0 is accepted, while negative numbers are rejected. The series id is resolved before
     * the season cache is consulted, because the season key is built from the id.
     */
    suspend fun getFrenchSeason(
        seriesTitle: String?,
        firstAirYear: Int?,
        seasonNumber: Int
    ): TmdbFrenchSeason? {
        val token = if (TmdbProxyClient.isAvailable()) "proxy" else ""
        val lookupTitle = domSeriesPosterLookupTitle(seriesTitle)
        if (token.isBlank() || lookupTitle.isBlank() || seasonNumber < 0) return null

        val seriesId = resolveSeriesId(token, lookupTitle, firstAirYear) ?: return null
        val seasonKey = "$seriesId:$seasonNumber"
        seasonCache[seasonKey]?.let { return it }

        val frenchResponse = fetchSeason(token, seriesId, seasonNumber, FRENCH_LANGUAGE)
        // Refetch with the fallback language when any episode is missing details.
        val fallbackResponse = if (frenchResponse == null ||
            frenchResponse.episodes.isEmpty() ||
            frenchResponse.episodes.any { episode ->
                episode.name.isNullOrBlank() ||
                    episode.overview.isNullOrBlank() ||
                    episode.stillPath.isNullOrBlank() ||
                    (episode.runtime ?: 0) <= 0
            }
        ) {
            fetchSeason(token, seriesId, seasonNumber, FALLBACK_LANGUAGE)
        } else {
            null
        }

        // Null when neither response has an episode with a positive number. In that case nothing
        // is cached.
        val season = buildResolvedSeason(seriesId, seasonNumber, frenchResponse, fallbackResponse)
            ?: return null
        seasonCache[seasonKey] = season
        return season
    }

    /**
     * Fills blank imageUrl values from TMDB series aggregate credits, matching by name and, when
     * the orders agree well enough, by position. It does nothing unless some member has a real
     * name but no image.
     */
    suspend fun enrichMissingCastPortraits(
        seriesTitle: String?,
        firstAirYear: Int?,
        cast: List<CastMember>
    ): List<CastMember> {
        if (cast.isEmpty() || cast.none { it.imageUrl.isBlank() && it.realName.isNotBlank() }) {
            return cast
        }
        val token = if (TmdbProxyClient.isAvailable()) "proxy" else ""
        val lookupTitle = domSeriesPosterLookupTitle(seriesTitle)
        if (token.isBlank() || lookupTitle.isBlank()) return cast

        val seriesId = resolveSeriesId(token, lookupTitle, firstAirYear) ?: return cast
        // Reads the cache first, then fetches. A failed fetch is not cached and leaves the cast
        // unchanged.
        val tmdbCast = aggregateCastPortraitCache[seriesId]
            ?: fetchAggregateCastPortraits(token, seriesId)?.also { aggregateCastPortraitCache[seriesId] = it }
            ?: return cast

        // Skips the merge when TMDB has no portraits at all, because no member could gain an
        // image.
        return if (tmdbCast.any { it.imageUrl != null }) {
            applyTmdbCastPortraits(cast, tmdbCast)
        } else {
            cast
        }
    }

    /**
     * Movie variant of enrichMissingCastPortraits. It reuses the id cached by
     * getMovieCatalogPosterUrl when available. Because searchBestMovieResult drops results without
     * a poster path, only movies with a poster can be matched here.
     */
    suspend fun enrichMissingMovieCastPortraits(
        movieTitle: String?,
        releaseYear: Int?,
        cast: List<CastMember>
    ): List<CastMember> {
        if (cast.isEmpty() || cast.none { it.imageUrl.isBlank() && it.realName.isNotBlank() }) {
            return cast
        }
        val token = if (TmdbProxyClient.isAvailable()) "proxy" else ""
        val lookupTitle = domMoviePosterLookupTitle(movieTitle)
        if (token.isBlank() || lookupTitle.isBlank()) return cast

        val cacheKey = buildMovieCacheKey(lookupTitle, releaseYear)
        val movieId = movieIdCache[cacheKey] ?: run {
            val result = searchBestMovieResult(token, lookupTitle, releaseYear) ?: return cast
            if (result.id <= 0) return cast
            movieIdCache[cacheKey] = result.id
            result.id
        }

        val tmdbCast = movieCastPortraitCache[movieId]
            ?: fetchMovieCastPortraits(token, movieId)?.also { movieCastPortraitCache[movieId] = it }
            ?: return cast

        return if (tmdbCast.any { it.imageUrl != null }) {
            applyTmdbCastPortraits(cast, tmdbCast)
        } else {
            cast
        }
    }

    /**
     * Memoizes searchBestSeriesId under the normalized title and year. Only successful lookups are
     * stored.
     */
    private suspend fun resolveSeriesId(
        token: String,
        seriesTitle: String,
        firstAirYear: Int?
    ): Int? {
        val cacheKey = buildSeriesCacheKey(seriesTitle, firstAirYear)
        seriesIdCache[cacheKey]?.let { return it }

        val seriesId = searchBestSeriesId(token, seriesTitle, firstAirYear) ?: return null
        seriesIdCache[cacheKey] = seriesId
        return seriesId
    }

    /**
     * Matches in three stages. First it scores the primary names of all candidates. Next it
     * re-scores up to eight candidates, ordered by year distance and then popularity, including
     * their alternative titles. Last, if a year was given, it accepts the one candidate whose
     * first-air year equals it exactly, ignoring the title.
     */
    private suspend fun searchBestSeriesId(
        token: String,
        seriesTitle: String,
        firstAirYear: Int?
    ): Int? {
        // A linked map keeps insertion order, so year-filtered results come first and win
        // putIfAbsent. Because maxByOrNull returns the first element with the top score, they also
        // win ties.
        val candidates = linkedMapOf<Int, TmdbTvSearchResult>()
        if (firstAirYear != null) {
            searchTv(token, seriesTitle, firstAirYear)?.results.orEmpty()
                .filter { result -> result.id > 0 }
                .forEach { result -> candidates.putIfAbsent(result.id, result) }
        }
        searchTv(token, seriesTitle, null)?.results.orEmpty()
            .filter { result -> result.id > 0 }
            .forEach { result -> candidates.putIfAbsent(result.id, result) }
        if (candidates.isEmpty()) return null

        candidates.values
            .map { result -> result to scoreSeriesMatch(seriesTitle, firstAirYear, result, emptyList()) }
            .filter { (_, score) -> score >= MIN_SERIES_MATCH_SCORE }
            .maxByOrNull { (_, score) -> score }
            ?.let { (best, _) -> return best.id }

        // With no requested year every difference is 0, so the order is by popularity alone.
        // Candidates without an air date sort last.
        val yearMatchCandidates = candidates.values
            .sortedWith(
                compareBy<TmdbTvSearchResult> { result ->
                    seriesYearDifference(firstAirYear, result)
                }.thenByDescending { result -> result.popularity }
            )
            .take(MAX_ALTERNATIVE_TITLE_CANDIDATES)

        // Each candidate costs one alternative-titles request unless it is already cached.
        yearMatchCandidates
            .map { result ->
                val titles = getAlternativeTitles(token, result.id)
                result to scoreSeriesMatch(seriesTitle, firstAirYear, result, titles)
            }
            .filter { (_, score) -> score >= MIN_SERIES_MATCH_SCORE }
            .maxByOrNull { (_, score) -> score }
            ?.let { (best, _) -> return best.id }

        // For example, a requested year of 2019 with two candidates first aired in 2019 returns
        // null, because singleOrNull needs exactly one.
        return if (firstAirYear != null) {
            candidates.values
                .filter { result -> result.firstAirDate?.take(4)?.toIntOrNull() == firstAirYear }
                .singleOrNull()
                ?.id
        } else {
            null
        }
    }

    /**
     * Fetches only the first results page. first_air_date_year is sent only when a year is known.
     */
    private suspend fun searchTv(
        token: String,
        seriesTitle: String,
        firstAirYear: Int?
    ): TmdbTvSearchResponse? {
        val url = apiBaseUrl.newBuilder()
            .addPathSegments("search/tv")
            .addQueryParameter("query", seriesTitle)
            .addQueryParameter("language", FRENCH_LANGUAGE)
            .addQueryParameter("include_adult", "false")
            .addQueryParameter("page", "1")
            .apply {
                if (firstAirYear != null) {
                    addQueryParameter("first_air_date_year", firstAirYear.toString())
                }
            }
            .build()

        return executeGet(token, url)
    }

    /**
     * Same candidate gathering as searchBestSeriesId. It drops results without a poster before
     * scoring and never falls back to alternative titles or an exact-year match.
     */
    private suspend fun searchBestTvPosterPath(
        token: String,
        title: String,
        firstAirYear: Int?
    ): String? {
        val candidates = linkedMapOf<Int, TmdbTvSearchResult>()
        if (firstAirYear != null) {
            searchTv(token, title, firstAirYear)?.results.orEmpty().forEach { result ->
                if (result.id > 0) {
                    candidates.putIfAbsent(result.id, result)
                }
            }
        }
        searchTv(token, title, null)?.results.orEmpty().forEach { result ->
            if (result.id > 0) {
                candidates.putIfAbsent(result.id, result)
            }
        }
        return candidates.values
            .filter { !it.posterPath.isNullOrBlank() }
            .map { result -> result to scoreSeriesMatch(title, firstAirYear, result, emptyList()) }
            .filter { (_, score) -> score >= MIN_SERIES_MATCH_SCORE }
            .maxByOrNull { (_, score) -> score }
            ?.first
            ?.posterPath
    }

    private suspend fun searchBestMoviePosterPath(
        token: String,
        movieTitle: String,
        movieYear: Int?
    ): String? {
        return searchBestMovieResult(token, movieTitle, movieYear)?.posterPath
    }

    /**
     * Returns the best-scoring movie that has a poster path and reaches MIN_MOVIE_MATCH_SCORE. The
     * first candidate gathered wins ties.
     */
    private suspend fun searchBestMovieResult(
        token: String,
        movieTitle: String,
        movieYear: Int?
    ): TmdbMovieSearchResult? {
        val candidates = linkedMapOf<Int, TmdbMovieSearchResult>()
        if (movieYear != null) {
            searchMovie(token, movieTitle, movieYear)?.results.orEmpty().forEach { result ->
                if (result.id > 0) {
                    candidates.putIfAbsent(result.id, result)
                }
            }
        }
        searchMovie(token, movieTitle, null)?.results.orEmpty().forEach { result ->
            if (result.id > 0) {
                candidates.putIfAbsent(result.id, result)
            }
        }
        return candidates.values
            .filter { !it.posterPath.isNullOrBlank() }
            .map { result -> result to scoreMovieMatch(movieTitle, movieYear, result) }
            .filter { (_, score) -> score >= MIN_MOVIE_MATCH_SCORE }
            .maxByOrNull { (_, score) -> score }
            ?.first
    }

    /**
     * Movie search filters by the "year" parameter when given, and reads only the first page.
     */
    private suspend fun searchMovie(
        token: String,
        movieTitle: String,
        movieYear: Int?
    ): TmdbMovieSearchResponse? {
        val url = apiBaseUrl.newBuilder()
            .addPathSegments("search/movie")
            .addQueryParameter("query", movieTitle)
            .addQueryParameter("language", FRENCH_LANGUAGE)
            .addQueryParameter("include_adult", "false")
            .addQueryParameter("page", "1")
            .apply {
                if (movieYear != null) {
                    addQueryParameter("year", movieYear.toString())
                }
            }
            .build()

        return executeGet(token, url)
    }

    /**
     * Trims titles, drops blanks and removes titles whose normalized forms are equal, keeping the
     * first. A parsed response is cached even when its list is empty; a failed request returns an
     * empty list without caching.
     */
    private suspend fun getAlternativeTitles(
        token: String,
        seriesId: Int
    ): List<String> {
        alternativeTitlesCache[seriesId]?.let { return it }
        val url = apiBaseUrl.newBuilder()
            .addPathSegment("")
            .addPathSegment(seriesId.toString())
            .addPathSegment("alternative_titles")
            .build()
        val response = executeGet<TmdbAlternativeTitlesResponse>(token, url) ?: return emptyList()
        val titles = response.results
            .asSequence()
            .mapNotNull { title -> title.title?.trim()?.takeIf { it.isNotBlank() } }
            .distinctBy { title -> normalizeForLookup(title) }
            .toList()
        alternativeTitlesCache[seriesId] = titles
        return titles
    }

    private suspend fun fetchSeason(
        token: String,
        seriesId: Int,
        seasonNumber: Int,
        language: String
    ): TmdbSeasonResponse? {
        val url = apiBaseUrl.newBuilder()
            .addPathSegment("")
            .addPathSegment(seriesId.toString())
            .addPathSegment("season")
            .addPathSegment(seasonNumber.toString())
            .addQueryParameter("language", language)
            .build()

        return executeGet(token, url)
    }

    /**
     * Merges the two language responses episode by episode over the union of episode numbers in
     * ascending order. Non-positive numbers are dropped, and associateBy keeps the last entry when
     * a number repeats.
     */
    private fun buildResolvedSeason(
        seriesId: Int,
        seasonNumber: Int,
        frenchResponse: TmdbSeasonResponse?,
        fallbackResponse: TmdbSeasonResponse?
    ): TmdbFrenchSeason? {
        val frenchByNumber = frenchResponse?.episodes.orEmpty()
            .filter { episode -> episode.episodeNumber > 0 }
            .associateBy { episode -> episode.episodeNumber }
        val fallbackByNumber = fallbackResponse?.episodes.orEmpty()
            .filter { episode -> episode.episodeNumber > 0 }
            .associateBy { episode -> episode.episodeNumber }

        val episodeNumbers = (frenchByNumber.keys + fallbackByNumber.keys)
            .distinct()
            .sorted()
        if (episodeNumbers.isEmpty()) return null

        val episodes = episodeNumbers.map { episodeNumber ->
            val french = frenchByNumber[episodeNumber]
            val fallback = fallbackByNumber[episodeNumber]
            // Each field prefers the primary-language value and falls back per field. For example,
            // a blank primary title with fallback "X" gives "X". Runtime takes the first positive
            // value, otherwise null. An image path blank in both responses gives a null imageUrl.
            TmdbFrenchEpisode(
                number = episodeNumber,
                title = firstNonBlank(french?.name, fallback?.name),
                overview = firstNonBlank(french?.overview, fallback?.overview),
                imageUrl = tmdbImageUrl(
                    firstNonBlank(french?.stillPath, fallback?.stillPath).ifBlank { null },
                    EPISODE_IMAGE_BASE_URL
                ),
                runtimeMinutes = french?.runtime?.takeIf { it > 0 } ?: fallback?.runtime?.takeIf { it > 0 }
            )
        }

        return TmdbFrenchSeason(
            seriesId = seriesId,
            seasonNumber = seasonNumber,
            episodes = episodes
        )
    }

    /**
     * Keeps the TMDB cast order, which applyTmdbCastPortraits relies on for its positional
     * fallback.
     */
    private suspend fun fetchAggregateCastPortraits(
        token: String,
        seriesId: Int
    ): List<TmdbCastPortrait>? {
        val url = apiBaseUrl.newBuilder()
            .addPathSegment("")
            .addPathSegment(seriesId.toString())
            .addPathSegment("aggregate_credits")
            .addQueryParameter("language", FRENCH_LANGUAGE)
            .build()
        val credits = executeGet<TmdbAggregateCreditsResponse>(token, url) ?: return null
        return credits.cast.map { member ->
            tmdbCastPortraitFrom(
                names = listOfNotNull(member.name, member.originalName),
                profilePath = member.profilePath,
                personId = member.id
            )
        }
    }

    private suspend fun fetchMovieCastPortraits(
        token: String,
        movieId: Int
    ): List<TmdbCastPortrait>? {
        val url = apiBaseUrl.newBuilder()
            .addPathSegment("movie")
            .addPathSegment(movieId.toString())
            .addPathSegment("credits")
            .addQueryParameter("language", FRENCH_LANGUAGE)
            .build()
        val credits = executeGet<TmdbMovieCreditsResponse>(token, url) ?: return null
        return credits.cast.map { member ->
            tmdbCastPortraitFrom(
                names = listOfNotNull(member.name, member.originalName),
                profilePath = member.profilePath,
                personId = member.id
            )
        }
    }

    /**
     * Reified so Gson receives the concrete response class. It rechecks proxy availability at call
     * time. Each query parameter contributes one value (queryParameter returns the first). A parse
     * failure is logged and becomes null.
     */
    private suspend inline fun <reified T> executeGet(
        token: String,
        url: HttpUrl
    ): T? {
        if (token.isBlank() || !TmdbProxyClient.isAvailable()) return null
        // The proxy takes paths relative to the API version. For example, ".../3/search/tv"
        // becomes "search/tv".
        val path = url.encodedPath.removePrefix("/3/").trim(*charArrayOf())
        val query = url.queryParameterNames
            .associateWith { name -> url.queryParameter(name).orEmpty() }
        val jsonObject = TmdbProxyClient.getJsonObject(path, query) ?: return null
        return runCatching { gson.fromJson(jsonObject, T::class.java) }
            .onFailure { err -> Log.w(TAG, "Réponse TMDB proxy invalide sur ${url.encodedPath}", err) }
            .getOrNull()
    }

    /**
     * The score is the best title score over name, original name and alternative titles, plus a
     * year term and a popularity term. For example, an exact title (100) with the same year (22)
     * and popularity 40 (capped to 25, divided by 5 gives 5) scores 127.
     */
    private fun scoreSeriesMatch(
        requestedTitle: String,
        requestedYear: Int?,
        result: TmdbTvSearchResult,
        alternativeTitles: List<String>
    ): Int {
        val requested = normalizeTitleForMatch(requestedTitle)
        // Int.MIN_VALUE makes a blank request fail every threshold.
        if (requested.isBlank()) return Int.MIN_VALUE

        val candidateTitles = (listOfNotNull(result.name, result.originalName) + alternativeTitles)
            .map { normalizeTitleForMatch(it) }
            .filter { it.isNotBlank() }
            .distinct()

        val titleScore = candidateTitles.maxOfOrNull { candidate ->
            scoreNormalizedTitleMatch(requested, candidate)
        } ?: 0

        val resultYear = result.firstAirDate?.take(4)?.toIntOrNull()
        // Missing years on either side score 0, neither bonus nor penalty. Differences of 3 or
        // more cost 18.
        val yearScore = if (requestedYear != null && resultYear != null) {
            when (abs(requestedYear - resultYear)) {
                0 -> 22
                1 -> 10
                2 -> 4
                else -> -18
            }
        } else {
            0
        }

        // Popularity adds at most 5, so it breaks near-ties but cannot carry a weak title match
        // over the threshold.
        val popularityScore = result.popularity.coerceAtMost(25.0).toInt() / 5
        return titleScore + yearScore + popularityScore
    }

    /**
     * Same scoring scheme as scoreSeriesMatch, using the title and original title only.
     */
    private fun scoreMovieMatch(
        requestedTitle: String,
        requestedYear: Int?,
        result: TmdbMovieSearchResult
    ): Int {
        val requested = normalizeTitleForMatch(requestedTitle)
        if (requested.isBlank()) return Int.MIN_VALUE

        val candidateTitles = listOfNotNull(result.title, result.originalTitle)
            .map { normalizeTitleForMatch(it) }
            .filter { it.isNotBlank() }

        val titleScore = candidateTitles.maxOfOrNull { candidate ->
            scoreNormalizedTitleMatch(requested, candidate)
        } ?: 0

        val resultYear = result.releaseDate?.take(4)?.toIntOrNull()
        val yearScore = if (requestedYear != null && resultYear != null) {
            when (abs(requestedYear - resultYear)) {
                0 -> 22
                1 -> 10
                2 -> 4
                else -> -18
            }
        } else {
            0
        }

        val popularityScore = result.popularity.coerceAtMost(25.0).toInt() / 5
        return titleScore + yearScore + popularityScore
    }

    /**
     * Same format as the series key, but stored in separate maps, so keys never collide.
     */
    private fun buildMovieCacheKey(title: String, year: Int?): String =
        "${normalizeTitleForMatch(title)}|${year ?: 0}"

    /**
     * Checks run in order, and the first hit wins. For normalized inputs "dark" and "dark matter"
     * the candidate contains the request, so the score is 82. Token overlap is only consulted when
     * neither string contains the other.
     */
    private fun scoreNormalizedTitleMatch(requested: String, candidate: String): Int {
        if (requested == candidate) return 100
        if (candidate.contains(requested)) return 82
        // The length guard keeps very short candidates from matching just because they appear
        // inside a longer request.
        if (requested.contains(candidate) && candidate.length >= 4) return 78

        val overlapRatio = titleTokenOverlap(requested, candidate)
        return when {
            overlapRatio >= 0.90 -> 84
            overlapRatio >= 0.75 -> 74
            else -> 0
        }
    }

    private fun seriesYearDifference(requestedYear: Int?, result: TmdbTvSearchResult): Int {
        if (requestedYear == null) return 0
        val resultYear = result.firstAirDate?.take(4)?.toIntOrNull() ?: return Int.MAX_VALUE
        return abs(requestedYear - resultYear)
    }

    /**
     * Compares sets of tokens of at least two characters. The score is the number of shared tokens
     * divided by the size of the larger set. For example, 4 shared tokens out of 4 and 5 give 0.8,
     * which scoreNormalizedTitleMatch turns into 74.
     */
    private fun titleTokenOverlap(first: String, second: String): Double {
        val firstTokens = first.split(*charArrayOf()).filter { it.length >= 2 }.toSet()
        val secondTokens = second.split(*charArrayOf()).filter { it.length >= 2 }.toSet()
        if (firstTokens.isEmpty() || secondTokens.isEmpty()) return 0.0
        val overlap = firstTokens.intersect(secondTokens).size
        return overlap.toDouble() / maxOf(firstTokens.size, secondTokens.size)
    }

    private fun normalizeTitleForMatch(value: String): String = normalizeForLookup(value)

    /** Variantes de nom pour relier TMDB et le cast Dom (prénom + nom, ordre inversé). */
    internal fun personNameMatchKeys(value: String): Set<String> {
        val normalized = normalizeForLookup(value)
        if (normalized.isBlank()) return emptySet()
        val words = normalized.split(*charArrayOf())
        return buildSet {
            add(normalized)
            // The reversed order is added only for names of 2 to 4 words. For example, "jean
            // dupont" also yields "dupont jean", while a single word or five or more words keeps
            // just the normalized form.
            if (words.size in 2..4) {
                add(words.asReversed().joinToString(" "))
            }
        }
    }

    /**
     * Runs in two passes. The first matches members to TMDB entries by shared name keys. The
     * second fills remaining blanks by index, only when the name matches show that the two lists
     * are in the same order. Members that already have an image are returned unchanged, and only
     * imageUrl is ever replaced.
     */
    internal fun applyTmdbCastPortraits(
        cast: List<CastMember>,
        tmdbCast: List<TmdbCastPortrait>
    ): List<CastMember> {
        if (cast.isEmpty() || tmdbCast.isEmpty()) return cast

        val castToTmdb = mutableMapOf<Int, Int>()
        val usedTmdb = mutableSetOf<Int>()
        cast.forEachIndexed { castIdx, member ->
            val keys = personNameMatchKeys(member.realName)
            if (keys.isEmpty()) return@forEachIndexed
            // TMDB entries already claimed by an earlier member are excluded, so each entry is
            // assigned by name at most once.
            val matches = tmdbCast.indices.filter { tmdbIdx ->
                tmdbIdx !in usedTmdb && tmdbCast[tmdbIdx].nameKeys.any { it in keys }
            }
            val resolvedTmdbIdx = when {
                // The entry at the member's own index is preferred. For example, a member at index
                // 2 matching entries 2 and 5 takes 2, while a member at index 3 matching 5 and 7
                // stays unmatched as ambiguous.
                castIdx in matches -> castIdx
                matches.size == 1 -> matches.single()
                else -> null
            }
            if (resolvedTmdbIdx != null) {
                castToTmdb[castIdx] = resolvedTmdbIdx
                usedTmdb += resolvedTmdbIdx
            }
        }

        // Unmatched members fall back to the same position only when enough named matches line up by index.
        val alignedMatches = castToTmdb.count { (castIdx, tmdbIdx) -> castIdx == tmdbIdx }
        val overlap = minOf(cast.size, tmdbCast.size)
        // At least two, and at least half of the overlapping length, must align. For example, 6
        // cast and 10 TMDB entries need 3 aligned matches, while 2 aligned out of an overlap of 5
        // fails because 4 < 5.
        val orderByPosition = alignedMatches >= 2 && alignedMatches * 2 >= overlap

        return cast.mapIndexed { index, member ->
            if (member.imageUrl.isNotBlank()) return@mapIndexed member
            var tmdbIdx = castToTmdb[index]
            if (tmdbIdx == null && orderByPosition && index in tmdbCast.indices) {
                tmdbIdx = index
            }
            if (tmdbIdx == null || tmdbIdx !in tmdbCast.indices) return@mapIndexed member
            // A matched entry with no usable image leaves the member as it was.
            val imageUrl = tmdbCast[tmdbIdx].imageUrl?.takeIf { it.isNotBlank() }
                ?: return@mapIndexed member
            member.copy(imageUrl = imageUrl)
        }
    }

    /**
     * Merges the keys of the localized and original names, so either spelling can match a cast
     * member.
     */
    private fun tmdbCastPortraitFrom(names: List<String>, profilePath: String?, personId: Int): TmdbCastPortrait {
        val nameKeys = names.flatMap { name -> personNameMatchKeys(name) }.toSet()
        val imageUrl = tmdbImageUrl(profilePath, PROFILE_IMAGE_BASE_URL)
        return TmdbCastPortrait(nameKeys = nameKeys, imageUrl = imageUrl, personId = personId)
    }

    private fun buildSeriesCacheKey(seriesTitle: String, firstAirYear: Int?): String =
        "${normalizeTitleForMatch(seriesTitle)}|${firstAirYear ?: 0}"

    /**
     * NFD decomposes accented characters into base letters plus combining marks before the
     * replacements run. Locale.ROOT keeps lowercasing independent of the device locale. The result
     * also serves as cache keys and for removing duplicate alternative titles.
     */
    internal fun normalizeForLookup(value: String): String {
        val normalized = Normalizer.normalize(value, Normalizer.Form.NFD)
            .replace("".toRegex(), "")
            .lowercase(Locale.ROOT)
        return normalized
            .replace("".toRegex(), " ")
            .replace("".toRegex(), " ")
            .trim()
    }

    /**
     * Returns the first value that is non-blank after trimming, trimmed, or an empty string when
     * none qualifies.
     */
    private fun firstNonBlank(vararg values: String?): String =
        values.asSequence()
            .mapNotNull { it?.trim() }
            .firstOrNull { it.isNotBlank() }
            .orEmpty()

    /**
     * Null or blank paths give null. Values already starting with "http" in any case are returned
     * as they are. Anything else is joined to the size-specific base URL with "/".
     */
    private fun tmdbImageUrl(path: String?, baseUrl: String): String? {
        val trimmed = path?.trim()?.takeIf { it.isNotBlank() } ?: return null
        if (trimmed.startsWith("http", ignoreCase = true)) return trimmed
        return baseUrl + "/" + trimmed.trimStart(*charArrayOf())
    }
}
