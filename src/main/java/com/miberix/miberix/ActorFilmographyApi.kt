/*
 * Builds a set of normalized film titles for a named actor from Wikidata cast statements and TMDB
 * credits, and falls back to a per-actor pCloud JSON file when neither source yields any titles.
 * loadFilmography drives the flow. It first makes a short, time-bounded pCloud fetch, then runs
 * the Wikidata chain (entity search, SPARQL work ids, batched label fetch), then the TMDB chain
 * (person resolution, combined credits). Every remote and local title passes through
 * normalizeMovieTitle, so titles compare as plain strings. Each result carries a SHA-256 signature
 * of its sorted titles, and Filmography.matchesCatalogMovieName tests a catalog name against the
 * set with a one-year tolerance. Network helpers retry failed requests and rethrow cancellation.
 */
package com.miberix.miberix

import android.util.Log
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.math.abs

/**
 * Service de filmographie locale par acteur (Wikidata, TMDB, pCloud).
 */
object ActorFilmographyApi {
    private const val TAG = "DF_ACTOR_FILMOGRAPHY"
    private const val WIKIDATA_API_URL = "https://www.wikidata.org/w/api.php"
    private const val WIKIDATA_SPARQL_URL = "https://query.wikidata.org/sparql"
    private const val PCLOUD_ACTORS_BASE_URL = ""
    /**
     * Per-call timeout for Wikidata requests only; pCloud calls set their own 8-second timeout and
     * TMDB calls go through the proxy client.
     */
    private const val REQUEST_TIMEOUT_SECONDS = 35L
    /**
     * Bounds only the early pCloud attempt in loadFilmography; the fallback call made later is
     * limited only by the call timeout.
     */
    private const val OPTIONAL_PCLOUD_WAIT_MS = 750L
    /**
     * Used both as the SPARQL LIMIT and as a cap on the parsed id list.
     */
    private const val MAX_WORKS = 2_000
    /**
     * Ids per wbgetentities request; 2,000 works are split into 45 batches (44 full ones and one
     * of 20), and each batch is one request.
     */
    private const val ENTITY_BATCH_SIZE = 45
    /**
     * With 3 attempts, a delay follows only the first two failures, so a request that keeps
     * failing waits 2.6 s in total on top of its timeouts.
     */
    private const val REQUEST_ATTEMPTS = 3
    private const val RETRY_DELAY_MS = 1_300L

    /**
     * Strips any run of leading language tags, each bracketed, pipe-wrapped or bare and optionally
     * followed by a dash, colon or pipe; for example "[VF] - Titanic" becomes "Titanic".
     */
    private val LEADING_LANGUAGE_TAG_REGEX = Regex(
        "^\\s*(?:(?:\\[(?:FR|EN|ES|PT|VF|VO|VOSTFR|MULTI|TRUEFRENCH|FRENCH|ENGLISH)\\]|\\|(?:FR|EN|ES|PT|VF|VO|VOSTFR|MULTI|TRUEFRENCH|FRENCH|ENGLISH)\\||(?:FR|EN|ES|PT|VF|VO|VOSTFR|MULTI|TRUEFRENCH|FRENCH|ENGLISH))\\s*(?:[-\u2013\u2014:|]\\s*)?)+",
        RegexOption.IGNORE_CASE
    )
    private val TRAILING_TECHNICAL_TAG_REGEX = Regex("", RegexOption.IGNORE_CASE)
    private val TRAILING_YEAR_REGEX = Regex("")
    private val DIACRITIC_MARKS_REGEX = Regex("")
    private val NON_ALPHANUMERIC_REGEX = Regex("")
    private val MULTIPLE_SPACES_REGEX = Regex("")
    private val CATALOG_YEAR_REGEX = Regex("")

    /**
     * Compared as substrings against the lowercased search-text form of a Wikidata description;
     * any hit marks a same-named candidate as a performer.
     */
    private val ACTOR_DESCRIPTION_MARKERS = listOf(
        "actor",
        "actress",
        "acteur",
        "actrice",
        "comedien",
        "comedienne",
        "voice performer",
        "voice actor",
        "voice actress",
        "singer",
        "chanteur",
        "musician",
        "musicien",
        "entertainer"
    )

    /**
     * Equality covers both fields, so one title stored with two different years gives two set
     * entries; a null year means the year is unknown.
     */
    data class FilmTitle(
        val normalizedTitle: String,
        val year: Int?
    )

    /**
     * The year lookup below is a body property, so it is not part of the data-class equals or
     * copy.
     */
    data class Filmography(
        val actorEntityId: String,
        val titles: Set<FilmTitle>,
        val signature: String
    ) {
        // Built once at construction, for example {("alien",1979),("alien",null)} gives "alien" ->
        // {1979, null}, so each lookup is a single map access.
        private val yearsByTitle = titles
            .groupBy { it.normalizedTitle }
            .mapValues { (_, entries) -> entries.map { it.year }.toSet() }

        // Runs the catalog name through the same normalization as the stored titles, and takes its
        // year with extractCatalogMovieYear.
        fun matchesCatalogMovieName(rawMovieName: String): Boolean {
            return matchesNormalizedCatalogTitle(
                normalizedTitle = normalizeMovieTitle(rawMovieName),
                localYear = extractCatalogMovieYear(rawMovieName)
            )
        }

        // Blank or unknown titles fail; a missing local year, or any stored null year, passes;
        // otherwise a stored year within one passes, so stored 2003 matches local 2004 but not
        // 2005.
        fun matchesNormalizedCatalogTitle(normalizedTitle: String, localYear: Int?): Boolean {
            if (normalizedTitle.isBlank()) return false
            val years = yearsByTitle[normalizedTitle] ?: return false
            if (localYear == null || null in years) return true
            return years.any { it != null && abs(it - localYear) <= 1 }
        }
    }

    /**
     * One Wikidata search hit, kept only when both its id and its label passed validation.
     */
    data class ActorCandidate(
        val id: String,
        val label: String,
        val description: String
    )

    /**
     * Returns null for a blank name, or when every source comes back empty.
     */
    suspend fun loadFilmography(
        actorName: String,
        originMovieTmdbId: String? = null
    ): Filmography? = coroutineScope {
        val actor = actorName.trim()
        if (actor.isBlank()) return@coroutineScope null

        // pCloud est facultatif : on ne lui accorde qu'un court délai.
        val earlyPCloudTitles = try {
            withTimeoutOrNull(OPTIONAL_PCLOUD_WAIT_MS) {
                loadPCloudFilmographyTitles(actor)
            }.orEmpty()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            emptySet()
        }

        /**
         * Any failed or empty step ends this chain with null; only the titles are used afterwards,
         * and the actor id is dropped.
         */
        val wikidataFilmography = run {
            val actorId = findActorEntityId(actor) ?: return@run null
            val workIds = fetchActorWorkIds(actorId) ?: return@run null
            if (workIds.isEmpty()) return@run null
            val titles = fetchWorkTitles(workIds) ?: return@run null
            if (titles.isEmpty()) null else Filmography(actorId, titles, buildSignature(actorId, titles))
        }
        /**
         * Runs after the Wikidata chain has finished, not alongside it.
         */
        val tmdbFilmography = loadTmdbFilmography(actor, originMovieTmdbId)
        /**
         * A set union, so entries with the same title and year from both sources collapse into
         * one; the early pCloud titles are not added here.
         */
        val combinedTitles = wikidataFilmography?.titles.orEmpty() + tmdbFilmography?.titles.orEmpty()
        if (combinedTitles.isNotEmpty()) {
            // Produces "TMDB", "WIKIDATA" or "TMDB+WIKIDATA", and this string seeds the signature.
            val sources = listOfNotNull(
                tmdbFilmography?.let { "TMDB" },
                wikidataFilmography?.let { "WIKIDATA" }
            ).joinToString("+")
            // The id pairs the source prefix with the name stem, not with the resolved Wikidata or
            // TMDB id.
            val idPrefix = if (wikidataFilmography != null) "WIKIDATA" else "TMDB"
            return@coroutineScope Filmography(
                actorEntityId = "$idPrefix:${pCloudActorFileStem(actor)}",
                titles = combinedTitles,
                signature = buildSignature(sources.ifBlank { idPrefix }, combinedTitles)
            )
        }

        // Repli sur pCloud quand ni Wikidata ni TMDB ne renvoient de titres.
        val fallbackPCloudTitles = if (earlyPCloudTitles.isNotEmpty()) {
            earlyPCloudTitles
        } else {
            loadPCloudFilmographyTitles(actor)
        }
        return@coroutineScope buildPCloudOnlyFilmography(actor, fallbackPCloudTitles)
    }

    /**
     * Returns null for an empty set; the id string also seeds the signature, so two actors with
     * identical titles still get different signatures.
     */
    internal fun buildPCloudOnlyFilmography(
        actorName: String,
        titles: Set<FilmTitle>
    ): Filmography? {
        if (titles.isEmpty()) return null
        val idPrefix = "PCLOUD:${pCloudActorFileStem(actorName)}"
        return Filmography(
            actorEntityId = idPrefix,
            titles = titles,
            signature = buildSignature(idPrefix, titles)
        )
    }

    /**
     * Resolves a TMDB person, then fetches combined credits once for each entry in the language
     * list and merges them; a failed fetch only skips that entry.
     */
    internal suspend fun loadTmdbFilmography(
        actorName: String,
        originMovieTmdbId: String?
    ): Filmography? {
        // Returning null here lets loadFilmography continue with the Wikidata titles alone.
        if (!TmdbProxyClient.isAvailable()) {
            Log.d(TAG, "Session application indisponible ; Wikidata reste disponible.")
            return null
        }
        val personId = resolveTmdbPersonIdFromOriginMovie(actorName, originMovieTmdbId)
            ?: resolveTmdbPersonIdByName(actorName)
            ?: return null
        val titles = mutableSetOf<FilmTitle>()
        listOf("", "").forEach { language ->
            val root = executeTmdbJsonRequest(
                path = "person/$personId/combined_credits",
                parameters = mapOf("language" to language)
            ) ?: return@forEach
            titles += extractTmdbCreditTitles(root)
        }
        if (titles.isEmpty()) return null
        Log.d(TAG, "Filmographie TMDB prête acteur=$actorName personne=$personId variantesTitres=${titles.size}")
        return Filmography(
            actorEntityId = "$personId",
            titles = titles,
            signature = buildSignature("$personId", titles)
        )
    }

    /**
     * Looks the actor up among the cast of the given movie, still requiring a name match through
     * selectTmdbPersonId.
     */
    private suspend fun resolveTmdbPersonIdFromOriginMovie(
        actorName: String,
        originMovieTmdbId: String?
    ): Int? {
        val movieId = originMovieTmdbId.orEmpty().trim()
        if (!Regex("").matches(movieId)) return null
        // toIntOrNull rejects values that overflow Int, and takeIf rejects zero.
        val id = movieId.toIntOrNull()?.takeIf { it > 0 } ?: return null
        val root = executeTmdbJsonRequest(
            path = "movie/$id/credits",
            parameters = mapOf("language" to "")
        ) ?: return null
        // A missing cast array becomes empty, which yields null, so the caller falls back to the
        // name search.
        return selectTmdbPersonId(actorName, root.getAsJsonArray("cast") ?: JsonArray())
    }

    /**
     * Tries each language in order and returns the first selected id; failed or unmatched searches
     * move on to the next one.
     */
    private suspend fun resolveTmdbPersonIdByName(actorName: String): Int? {
        listOf("", "").forEach { language ->
            val root = executeTmdbJsonRequest(
                path = "search/person",
                parameters = mapOf(
                    "query" to actorName,
                    "include_adult" to "false",
                    "language" to language,
                    "page" to "1"
                )
            ) ?: return@forEach
            selectTmdbPersonId(actorName, root.getAsJsonArray("results") ?: JsonArray())?.let {
                return it
            }
        }
        return null
    }

    /**
     * Keeps people with a positive id whose name or original name normalizes to the query, then
     * ranks Acting first and higher popularity next; a Directing entry at 50 loses to an Acting
     * entry at 3.
     */
    internal fun selectTmdbPersonId(actorName: String, candidates: JsonArray): Int? {
        val expectedName = normalizePersonName(actorName)
        return candidates
            .mapNotNull { element ->
                val person = element.asJsonObjectOrNull() ?: return@mapNotNull null
                val id = person.intValue("")?.takeIf { it > 0 } ?: return@mapNotNull null
                val names = listOf(person.stringValue("name"), person.stringValue("original_name"))
                if (names.none { normalizePersonName(it) == expectedName }) return@mapNotNull null
                // A missing popularity counts as 0.0; the sort is stable, so ties keep TMDB order.
                Triple(
                    id,
                    person.stringValue("known_for_department").equals("Acting", ignoreCase = true),
                    person.doubleValue("popularity") ?: 0.0
                )
            }
            .sortedWith(compareByDescending<Triple<Int, Boolean, Double>> { it.second }.thenByDescending { it.third })
            .firstOrNull()
            ?.first
    }

    /**
     * Movie credits take title, original_title and release_date; the other accepted media type
     * takes the name fields and the first air date; any other type adds nothing.
     */
    internal fun extractTmdbCreditTitles(root: JsonObject): Set<FilmTitle> {
        return root.getAsJsonArray("cast")
            ?.mapNotNull { element ->
                val credit = element.asJsonObjectOrNull() ?: return@mapNotNull null
                val mediaType = credit.stringValue("media_type")
                val names = when (mediaType) {
                    "movie" -> listOf(credit.stringValue("title"), credit.stringValue("original_title"))
                    "" -> listOf(credit.stringValue("name"), credit.stringValue("original_name"))
                    else -> emptyList()
                }
                val date = when (mediaType) {
                    "movie" -> credit.stringValue("release_date")
                    "" -> credit.stringValue("first_air_date")
                    else -> ""
                }
                // "1999-03-31" gives 1999; a blank, malformed or out-of-range date gives null,
                // which matches any local year.
                val year = date.take(4).toIntOrNull()?.takeIf { it in 1880..2200 }
                names
                    .map { normalizeMovieTitle(it) }
                    .filter { it.isNotBlank() }
                    .map { normalized -> FilmTitle(normalized, year) }
            }
            ?.flatten()
            ?.toCollection(mutableSetOf())
            ?: emptySet()
    }

    /**
     * Up to three attempts; a null response and an exception both count as failures, and the loop
     * stops early once the proxy reports it is unavailable.
     */
    private suspend fun executeTmdbJsonRequest(
        path: String,
        parameters: Map<String, String>
    ): JsonObject? {
        if (!TmdbProxyClient.isAvailable()) return null
        repeat(REQUEST_ATTEMPTS) { attempt ->
            try {
                TmdbProxyClient.getJsonObject(path, parameters)?.let { return it }
            } catch (e: CancellationException) {
                throw e
            } catch (error: Throwable) {
                Log.w(TAG, "Requête TMDB échouée sur $path, tentative ${attempt + 1}/$REQUEST_ATTEMPTS.", error)
            }
            if (!TmdbProxyClient.isAvailable()) return null
            if (attempt < REQUEST_ATTEMPTS - 1) delay(RETRY_DELAY_MS)
        }
        return null
    }

    /**
     * A blank stem returns empty without a request; a non-success status, a blank body or a parse
     * error also yields an empty set, while cancellation is rethrown.
     */
    internal suspend fun loadPCloudFilmographyTitles(actorName: String): Set<FilmTitle> {
        val stem = pCloudActorFileStem(actorName)
        if (stem.isBlank()) return emptySet()
        val request = Request.Builder()
            .url("$PCLOUD_ACTORS_BASE_URL$stem.json")
            .header("Accept", "application/json")
            .get()
            .build()
        return try {
            val call = PCloudHttpClient.client.newCall(request)
            // OkHttp's call timeout covers the whole call, including the body read inside the
            // executeCancellable block.
            call.timeout().timeout(8L, TimeUnit.SECONDS)
            call.executeCancellable { response ->
                val body = if (response.isSuccessful) response.body?.string().orEmpty() else ""
                if (body.isBlank()) {
                    emptySet<FilmTitle>()
                } else {
                    extractPCloudFilmographyTitles(JsonParser.parseString(body))
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            Log.d(TAG, "Filmographie pCloud facultative indisponible pour $actorName.")
            emptySet()
        }
    }

    /**
     * Walks any JSON shape recursively: strings become titles with no year, arrays recurse, and
     * objects add their first non-blank title field and then recurse into the listed container
     * keys.
     */
    internal fun extractPCloudFilmographyTitles(root: JsonElement): Set<FilmTitle> {
        val titles = mutableSetOf<FilmTitle>()
        fun collect(element: JsonElement) {
            when {
                element.isJsonPrimitive && element.asJsonPrimitive.isString -> {
                    normalizeMovieTitle(element.asString)
                        .takeIf { it.isNotBlank() }
                        ?.let { titles += FilmTitle(it, null) }
                }
                element.isJsonArray -> element.asJsonArray.forEach(::collect)
                element.isJsonObject -> {
                    val item = element.asJsonObject
                    val rawTitle = listOf(
                        item.stringValue("title"),
                        item.stringValue("name"),
                        item.stringValue("original_title"),
                        item.stringValue("original_name")
                    ).firstOrNull { it.isNotBlank() }.orEmpty()
                    // For {"name":"X","movies":["A",{"title":"B","year":2001}]} the walk yields X,
                    // A and B, and only B carries a year.
                    rawTitle.takeIf { it.isNotBlank() }?.let { raw ->
                        val normalizedTitle = normalizeMovieTitle(raw)
                        // Checks the numeric year field first, then the first four characters of
                        // each date; the result is kept only inside 1880..2200.
                        val year = item.intValue("year")
                            ?: item.stringValue("release_date").take(4).toIntOrNull()
                            ?: item.stringValue("first_air_date").take(4).toIntOrNull()
                        if (normalizedTitle.isNotBlank()) titles += FilmTitle(normalizedTitle, year?.takeIf { it in 1880..2200 })
                    }
                    listOf("titles", "movies", "films", "series", "", "works", "filmography").forEach { key ->
                        item.get(key)?.let(::collect)
                    }
                }
            }
        }
        collect(root)
        return titles
    }

    /**
     * Gives the lowercase name stem shared by the pCloud file URL and the ids that loadFilmography
     * and buildPCloudOnlyFilmography build.
     */
    private fun pCloudActorFileStem(actorName: String): String {
        val normalized = java.text.Normalizer.normalize(actorName, java.text.Normalizer.Form.NFD)
            .replace(Regex(""), "")
            .lowercase(Locale.ROOT)
            .replace(Regex(""), "-")
            .trim(*charArrayOf())
        return normalized
    }

    /**
     * A second search runs only when the first yields no acceptable candidate; both result lists
     * are merged and deduplicated by id, so hits from either search can be chosen.
     */
    internal suspend fun findActorEntityId(actorName: String): String? {
        val primary = searchActorCandidates(actorName, "")
        chooseBestCandidate(actorName, primary.orEmpty())?.let { return it.id }
        val fallback = searchActorCandidates(actorName, "")
        return chooseBestCandidate(actorName, (primary.orEmpty() + fallback.orEmpty()).distinctBy { it.id })?.id
    }

    /**
     * Returns null when the request fails and an empty list when the response has no search array;
     * callers treat both alike through orEmpty.
     */
    private suspend fun searchActorCandidates(
        actorName: String,
        language: String
    ): List<ActorCandidate>? {
        // maxlag makes Wikidata refuse the request with an error object while the database is
        // lagging; executeJsonRequest treats that as a failed attempt.
        val url = buildApiUrl(
            baseUrl = WIKIDATA_API_URL,
            parameters = mapOf(
                "action" to "wbsearchentities",
                "search" to actorName,
                "language" to language,
                "uselang" to language,
                "type" to "item",
                "limit" to "8",
                "format" to "json",
                "maxlag" to "5"
            )
        )
        val root = executeJsonRequest(url, "application/json") ?: return null
        return root.getAsJsonArray("search")?.mapNotNull { element ->
            val item = element.asJsonObjectOrNull() ?: return@mapNotNull null
            val id = item.stringValue("")
            val label = item.stringValue("label")
            // Hits with a blank label or an id that fails the pattern are dropped.
            if (!id.matches(Regex("")) || label.isBlank()) return@mapNotNull null
            ActorCandidate(id, label, item.stringValue("description"))
        } ?: emptyList()
    }

    /**
     * Only exact normalized label matches are considered, and a performer marker in the
     * description decides between homonyms.
     */
    internal fun chooseBestCandidate(
        actorName: String,
        candidates: List<ActorCandidate>
    ): ActorCandidate? {
        val expected = normalizePersonName(actorName)
        val exactLabels = candidates
            .filter { normalizePersonName(it.label) == expected }
            .distinctBy { it.id }
            .takeIf { it.isNotEmpty() }
            ?: return null

        // The first marked match wins, in search-result order.
        val actorLabelledMatches = exactLabels.filter { candidate ->
            val description = normalizeSearchText(candidate.description)
            ACTOR_DESCRIPTION_MARKERS.any { marker -> description.contains(marker) }
        }
        if (actorLabelledMatches.isNotEmpty()) return actorLabelledMatches.first()

        // Sans description exploitable, seul un résultat unique est retenu ;
        // plusieurs homonymes sans indice métier ne donnent aucune attribution.
        return exactLabels.takeIf { it.size == 1 }?.first()
    }

    /**
     * Queries works linked to the actor through P161, cast member; returns null on request failure
     * and an empty list when nothing is bound.
     */
    internal suspend fun fetchActorWorkIds(actorEntityId: String): List<String>? {
        val query = """
            SELECT DISTINCT ?work WHERE {
              ?work wdt:P161 wd:$actorEntityId .
            }
            LIMIT $MAX_WORKS
        """.trimIndent()
        val url = buildApiUrl(WIKIDATA_SPARQL_URL, mapOf("query" to query, "format" to "json"))
        val root = executeJsonRequest(url, "application/sparql-results+json") ?: return null
        // Each binding's entity URI is cut to its last path segment, so ".../entity/Q123" gives
        // "Q123", which must then pass the id pattern.
        return root.getAsJsonObject("results")?.getAsJsonArray("bindings")
            ?.mapNotNull { item ->
                val value = item.asJsonObjectOrNull()
                    ?.getAsJsonObject("work")
                    ?.stringValue("value")
                    ?.substringAfterLast('/')
                    ?.takeIf { it.matches(Regex("")) }
                value
            }
            ?.distinct()
            ?.take(MAX_WORKS)
            ?: emptyList()
    }

    /**
     * Any failed batch discards the whole result with null, because the return exits the function
     * from inside the inline forEach; a batch with no entities object is skipped.
     */
    internal suspend fun fetchWorkTitles(workIds: List<String>): Set<FilmTitle>? {
        val titles = mutableSetOf<FilmTitle>()
        workIds.chunked(ENTITY_BATCH_SIZE).forEach { batch ->
            val url = buildApiUrl(
                baseUrl = WIKIDATA_API_URL,
                parameters = mapOf(
                    "action" to "wbgetentities",
                    "ids" to batch.joinToString("|"),
                    "props" to "labels|aliases|claims",
                    "languages" to "",
                    "languagefallback" to "1",
                    "format" to "json",
                    "maxlag" to "5"
                )
            )
            val root = executeJsonRequest(url, "application/json") ?: return null
            val entities = root.getAsJsonObject("entities") ?: return@forEach
            // Every label in any returned language, every alias and the text claim values of an
            // entity share that entity's single year.
            entities.entrySet().forEach { (_, value) ->
                val entity = value.asJsonObjectOrNull() ?: return@forEach
                val entityYear = extractEntityYear(entity)
                val candidates = mutableSetOf<String>()
                entity.getAsJsonObject("labels")?.entrySet()?.forEach { (_, label) ->
                    label.asJsonObjectOrNull()?.stringValue("value").orEmpty()
                        .takeIf { it.isNotBlank() }?.let(candidates::add)
                }
                entity.getAsJsonObject("aliases")?.entrySet()?.forEach { (_, aliasArray) ->
                    aliasArray.asJsonArrayOrNull()?.forEach { alias ->
                        alias.asJsonObjectOrNull()?.stringValue("value").orEmpty()
                            .takeIf { it.isNotBlank() }?.let(candidates::add)
                    }
                }
                entity.getAsJsonObject("claims")?.getAsJsonArray("")
                    ?.forEach { claim ->
                        claim.asJsonObjectOrNull()
                            ?.getAsJsonObject("mainsnak")
                            ?.getAsJsonObject("datavalue")
                            ?.get("value")
                            ?.let { datavalue ->
                                when {
                                    // Monolingual-text values are objects carrying "text"; plain
                                    // string values are taken directly.
                                    datavalue.isJsonObject -> datavalue.asJsonObject.stringValue("text")
                                        .takeIf { it.isNotBlank() }
                                        ?.let(candidates::add)
                                    datavalue.isJsonPrimitive -> runCatching { datavalue.asString.trim() }
                                        .getOrDefault("")
                                        .takeIf { it.isNotBlank() }
                                        ?.let(candidates::add)
                                }
                            }
                    }
                candidates.forEach { raw ->
                    val normalized = normalizeMovieTitle(raw)
                    if (normalized.isNotBlank()) titles += FilmTitle(normalized, entityYear)
                }
            }
        }
        return titles
    }

    /**
     * The first claim whose time value gives a year in 1880..2200 wins; claims without one are
     * skipped.
     */
    private fun extractEntityYear(entity: JsonObject): Int? {
        val claims = entity.getAsJsonObject("claims")?.getAsJsonArray("") ?: return null
        return claims.firstNotNullOfOrNull { claim ->
            val time = claim.asJsonObjectOrNull()
                ?.getAsJsonObject("mainsnak")
                ?.getAsJsonObject("datavalue")
                ?.getAsJsonObject("value")
                ?.stringValue("time")
                .orEmpty()
            Regex("").find(time)?.groupValues?.getOrNull(1)?.toIntOrNull()
                ?.takeIf { it in 1880..2200 }
        }
    }

    /**
     * The request is rebuilt on each attempt; a non-success status, a blank or non-object body, or
     * an API error object gives null, which counts as a failed attempt, as does an exception.
     */
    private suspend fun executeJsonRequest(url: String, accept: String): JsonObject? {
        repeat(REQUEST_ATTEMPTS) { attempt ->
            val request = Request.Builder()
                .url(url)
                .header("User-Agent", "")
                .header("Accept", accept)
                .get()
                .build()
            try {
                val call = DomHttpClientProvider.client.newCall(request)
                call.timeout().timeout(REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                val parsedResult = call.executeCancellable { response ->
                    val body = if (response.isSuccessful) response.body?.string().orEmpty() else ""
                    val root = if (body.isBlank()) null else JsonParser.parseString(body).asJsonObjectOrNull()
                    val errorCode = root?.let { wikidataApiErrorCode(it) }
                    if (errorCode != null) {
                        Log.w(TAG, "Erreur API Wikidata $errorCode, tentative ${attempt + 1}/$REQUEST_ATTEMPTS.")
                        null
                    } else {
                        root
                    }
                }
                parsedResult?.let { return it }
            } catch (e: CancellationException) {
                throw e
            } catch (error: Throwable) {
                Log.w(TAG, "Requête Wikidata échouée, tentative ${attempt + 1}/$REQUEST_ATTEMPTS.", error)
            }
            if (attempt < REQUEST_ATTEMPTS - 1) delay(RETRY_DELAY_MS)
        }
        return null
    }

    /**
     * An error object with a blank code still returns "unknown", so the caller treats it as a
     * failure; a missing error object means success.
     */
    internal fun wikidataApiErrorCode(root: JsonObject): String? {
        val error = root.getAsJsonObject("error") ?: return null
        return error.stringValue("code").ifBlank { "unknown" }
    }

    /**
     * Blank input gives an empty string; leading tags are stripped once, then trailing tags and
     * years are stripped over up to eight passes, one layer per pass; after a pass that changes
     * nothing, the later passes leave the value as it is.
     */
    fun normalizeMovieTitle(rawTitle: String): String {
        var value = rawTitle.trim()
        if (value.isBlank()) return ""
        value = LEADING_LANGUAGE_TAG_REGEX.replace(value, "")
        repeat(8) {
            val cleaned = TRAILING_YEAR_REGEX
                .replace(TRAILING_TECHNICAL_TAG_REGEX.replace(value, ""), "")
                .trim()
                .trimEnd(*charArrayOf())
                .trim()
            if (cleaned == value) return@repeat
            value = cleaned
        }
        // Decomposes accents, lowercases and turns '&' into a space, so "Fast & Furious" and "Fast
        // and Furious" still differ by the word "and".
        value = java.text.Normalizer.normalize(value, java.text.Normalizer.Form.NFD)
            .replace(DIACRITIC_MARKS_REGEX, "")
            .lowercase(Locale.ROOT)
            .replace('&', ' ')
            .replace(NON_ALPHANUMERIC_REGEX, " ")
            .replace(MULTIPLE_SPACES_REGEX, " ")
            .trim()
        return value
    }

    /**
     * Uses the last match in the string; if that match falls outside 1880..2200 the result is
     * null, with no fallback to an earlier match.
     */
    fun extractCatalogMovieYear(rawValue: String): Int? {
        return CATALOG_YEAR_REGEX.findAll(rawValue)
            .mapNotNull { it.value.toIntOrNull() }
            .lastOrNull()
            ?.takeIf { it in 1880..2200 }
    }

    /**
     * Sorting by title and then year makes the hash independent of set order; a null year is
     * written as 0, so a null year and a year of 0 hash alike.
     */
    internal fun buildSignature(actorEntityId: String, titles: Set<FilmTitle>): String {
        val canonical = buildString {
            append(actorEntityId)
            append('|')
            titles
                .sortedWith(compareBy({ it.normalizedTitle }, { it.year }))
                .forEach { title ->
                    append(title.normalizedTitle)
                    append('#')
                    append(title.year ?: 0)
                    append('|')
                }
        }
        // The 32 digest bytes are formatted one by one and joined into a single string.
        return MessageDigest.getInstance("SHA-256")
            .digest(canonical.toByteArray(Charsets.UTF_8))
            .joinToString("") { byte -> "".format(byte.toInt() and 0xff) }
    }

    /**
     * addQueryParameter percent-encodes each value, so SPARQL text and names containing spaces or
     * pipes are sent encoded; an invalid base URL throws from toHttpUrl.
     */
    private fun buildApiUrl(baseUrl: String, parameters: Map<String, String>): String {
        val builder = baseUrl.toHttpUrl().newBuilder()
        parameters.forEach { (key, value) -> builder.addQueryParameter(key, value) }
        return builder.build().toString()
    }

    private fun JsonElement.asJsonObjectOrNull(): JsonObject? = if (isJsonObject) asJsonObject else null
    private fun JsonElement.asJsonArrayOrNull(): JsonArray? = if (isJsonArray) asJsonArray else null
    /**
     * Returns an empty string for a missing key, a JSON null, an object or an array; strings are
     * trimmed.
     */
    private fun JsonObject.stringValue(key: String): String {
        val value = get(key) ?: return ""
        if (value.isJsonNull || !value.isJsonPrimitive) return ""
        return runCatching { value.asString.trim() }.getOrDefault("")
    }
    /**
     * Gson parses numeric strings here as well; a value that cannot be read as Int gives null
     * through runCatching.
     */
    private fun JsonObject.intValue(key: String): Int? {
        val value = get(key) ?: return null
        if (value.isJsonNull || !value.isJsonPrimitive) return null
        return runCatching { value.asInt }.getOrNull()
    }
    private fun JsonObject.doubleValue(key: String): Double? {
        val value = get(key) ?: return null
        if (value.isJsonNull || !value.isJsonPrimitive) return null
        return runCatching { value.asDouble }.getOrNull()
    }
    /**
     * Applied to both sides of every name comparison, so the query and the candidate names are
     * reduced the same way.
     */
    private fun normalizePersonName(rawValue: String): String =
        normalizeSearchText(rawValue).replace(NON_ALPHANUMERIC_REGEX, " ").trim()

    private fun normalizeSearchText(rawValue: String): String {
        return java.text.Normalizer.normalize(rawValue, java.text.Normalizer.Form.NFD)
            .replace(Regex(""), "")
            .lowercase(Locale.ROOT)
            .replace(Regex(""), " ")
            .trim()
    }

}
