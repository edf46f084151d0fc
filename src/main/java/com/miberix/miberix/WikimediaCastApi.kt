/*
 * Fills in missing cast portraits from three sources in a fixed order: a hosted image store probed
 * by URL, Wikidata and Wikimedia Commons searched by name, and a second hosted store probed by
 * URL. Each source only touches members whose imageUrl is still blank, and results are matched
 * back to members through a normalized name key. Commons results, both found and not found, live
 * in portraitCache and are mirrored to a JSON file in app storage; ensureCacheLoaded must read
 * that file before lookups, and persistCacheIfDirty writes it afterwards. The two hosted caches
 * live only in memory and are cleared by refreshHostedPortraits, which also bumps an epoch used to
 * bust image URLs. All Wikimedia API calls are serialized, throttled and retried with backoff.
 */
package com.miberix.miberix

import android.content.Context
import android.text.Html
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import java.io.File
import java.lang.reflect.Type
import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

object WikimediaCastApi {
    /**
     * Sent as User-Agent on every request made here, both the Wikimedia API calls and the hosted
     * portrait probes.
     */
    const val WIKIMEDIA_USER_AGENT = "DFPlayerPro/1.0.0 (contact: contact@app.example) Android"

    private const val CLOUDFLARE_R2_ACTORS_BASE_URL = "https://portraits-api.example/v1/portraits/actors/"
    private const val PCLOUD_ACTORS_BASE_URL = "https://storage.example/portraits/actors/"
    private const val PCLOUD_PORTRAIT_EXTENSION = ".jpg"
    /**
     * With one attempt, the repeat loops in lookupR2Portrait and lookupPCloudPortrait each run
     * their probe exactly once.
     */
    private const val CLOUDFLARE_R2_REQUEST_ATTEMPTS = 1
    private const val PCLOUD_REQUEST_ATTEMPTS = 1

    /**
     * Caps how many distinct names missingActorNames hands to a single lookup stage, so the 21st
     * and later missing actors keep no portrait for that call.
     */
    private const val MAX_CAST_LOOKUPS = 20
    private const val MAX_CONCURRENT_HOSTED_LOOKUPS = 3
    /**
     * A single permit means findBestActorEntityId runs for one actor at a time, on top of the
     * request mutex and throttle inside executeJsonRequest.
     */
    private const val MAX_CONCURRENT_WIKIMEDIA_LOOKUPS = 1
    private const val HOSTED_PORTRAIT_RESOLUTION_MAX_WAIT_MS = 1_500L
    private const val COMMONS_THUMBNAIL_WIDTH = 420
    private const val COMMONS_API_URL = "https://commons.wikimedia.org/w/api.php"
    private const val WIKIDATA_API_URL = "https://www.wikidata.org/w/api.php"

    /**
     * Retry schedule for executeJsonRequest: up to three tries, waiting 1 500 ms and then 3 000 ms
     * (doubling from REQUEST_RETRY_DELAY_MS), or longer if Retry-After asks for it, but never more
     * than MAX_RETRY_DELAY_MS.
     */
    private const val REQUEST_ATTEMPTS = 3
    private const val REQUEST_RETRY_DELAY_MS = 1_500L
    private const val MAX_RETRY_DELAY_MS = 15_000L
    private const val MIN_REQUEST_INTERVAL_MS = 500L
    /**
     * Commons cache lifetimes: a found portrait stays valid for 30 days and a recorded miss for
     * one day; both limits are checked in resolvePortraits and again when the file is loaded.
     */
    private const val POSITIVE_CACHE_TTL_MS = 30L * 24L * 60L * 60L * 1_000L
    private const val NEGATIVE_CACHE_TTL_MS = 24L * 60L * 60L * 1_000L
    /**
     * This five-minute lifetime applies to negative entries of both hosted caches in
     * resolveHostedPortraits; positive hosted entries carry no expiry.
     */
    private const val PCLOUD_NEGATIVE_CACHE_TTL_MS = 5L * 60L * 1_000L
    private const val CACHE_FILE_NAME = "wikimedia_portrait_cache.json"
    private const val TAG = "DF_WIKIMEDIA_CAST"

    /**
     * One resolved Commons image with the attribution shown next to it; author and license are
     * plain text once cleanMetadataText has run.
     */
    internal data class WikimediaPortrait(
        val imageUrl: String,
        val sourcePageUrl: String,
        val author: String,
        val license: String
    )

    /**
     * Flat form of a PortraitCacheEntry as written to the JSON file by Gson; rows with found=false
     * keep empty strings in the four text fields and are rebuilt as a null portrait on load.
     */
    internal data class PersistedPortraitEntry(
        val found: Boolean,
        val imageUrl: String = "",
        val sourcePageUrl: String = "",
        val author: String = "",
        val license: String = "",
        val cachedAtMillis: Long
    )

    /**
     * In-memory Commons cache value; a null portrait records that the actor was looked up and
     * nothing usable was found, which suppresses new lookups until NEGATIVE_CACHE_TTL_MS has
     * passed.
     */
    internal data class PortraitCacheEntry(
        val portrait: WikimediaPortrait?,
        val cachedAtMillis: Long
    )

    /**
     * Value type of r2PortraitCache and pCloudPortraitCache; a null imageUrl marks a confirmed
     * 404, timed by cachedAtMillis.
     */
    internal data class HostedPortraitCacheEntry(
        val imageUrl: String?,
        val cachedAtMillis: Long
    )

    /**
     * Three outcomes, so that callers can cache NotFound but leave NetworkFailure uncached for a
     * later retry.
     */
    internal sealed interface HostedPortraitLookupResult {
        data class Found(val imageUrl: String) : HostedPortraitLookupResult
        object NotFound : HostedPortraitLookupResult
        object NetworkFailure : HostedPortraitLookupResult
    }

    /**
     * Same split as the hosted result: resolvePortraits writes a negative cache entry only for
     * NotFound.
     */
    internal sealed interface EntityLookupResult {
        data class Found(val id: String) : EntityLookupResult
        object NotFound : EntityLookupResult
        object NetworkFailure : EntityLookupResult
    }

    private data class WikidataSearchCandidate(
        val id: String,
        val label: String,
        val description: String
    )

    /**
     * Keyed by personCacheKey; it is read by hydrateCachedPortraits and resolvePortraits and is
     * the only cache that is persisted to disk.
     */
    internal val portraitCache = ConcurrentHashMap<String, PortraitCacheEntry>()
    private val r2PortraitCache = ConcurrentHashMap<String, HostedPortraitCacheEntry>()
    private val pCloudPortraitCache = ConcurrentHashMap<String, HostedPortraitCacheEntry>()
    /**
     * Guards the read-modify-write of the epoch, so two concurrent refreshes cannot both compute
     * the same next value.
     */
    private val hostedPortraitRefreshLock = Any()
    /**
     * Starts at the wall-clock time, so URLs built in a new process differ from those built by an
     * earlier one.
     */
    private val _hostedPortraitRefreshEpoch = MutableStateFlow(System.currentTimeMillis())
    internal val hostedPortraitRefreshEpoch: StateFlow<Long> = _hostedPortraitRefreshEpoch.asStateFlow()
    private val gson = Gson()
    /**
     * Serializes loading and saving of the cache file, so a save cannot run while the first load
     * is still filling portraitCache.
     */
    private val cacheIoMutex = Mutex()
    /**
     * Held for the whole Wikimedia HTTP call, so at most one such request is in flight at any
     * moment across all coroutines.
     */
    private val requestExecutionMutex = Mutex()
    private val requestThrottle = Mutex()
    private val DIACRITICS_REGEX = "\\p{Mn}+".toRegex()

    /**
     * Read without the mutex on the fast path of ensureCacheLoaded, which is why it must be
     * volatile.
     */
    @Volatile
    private var cacheLoaded = false

    /**
     * Set after each change to portraitCache that should reach disk, and cleared by
     * persistCacheIfDirty.
     */
    @Volatile
    private var cacheDirty = false

    @Volatile
    private var cacheFile: File? = null

    private var lastRequestAtMillis = 0L

    /**
     * Drops every hosted result, positive and negative, so the next enrichment probes again. The
     * new epoch is at least one above the old one: an old epoch of 5000 with the clock reading
     * 4990 gives 5001, so observers of hostedPortraitRefreshEpoch always see a change.
     */
    internal fun refreshHostedPortraits() {
        r2PortraitCache.clear()
        pCloudPortraitCache.clear()
        synchronized(hostedPortraitRefreshLock) {
            _hostedPortraitRefreshEpoch.value = maxOf(
                System.currentTimeMillis(),
                _hostedPortraitRefreshEpoch.value + 1L
            )
        }
    }

    /**
     * Adds a df_r2 query parameter only to URLs under the R2 base, so an image loader treats them
     * as new after a refresh. For example, the base plus "zoe-dupre.jpg" with epoch 42 ends in
     * "zoe-dupre.jpg?df_r2=42", and a URL that already holds "?" gets "&df_r2=42". Other URLs are
     * returned trimmed and otherwise unchanged.
     */
    internal fun hostedPortraitDisplayUrl(imageUrl: String, refreshEpoch: Long): String {
        val url = imageUrl.trim()
        if (!url.startsWith(CLOUDFLARE_R2_ACTORS_BASE_URL)) return url
        val separator = if (url.contains("?")) "&" else "?"
        return "$url${separator}df_r2=$refreshEpoch"
    }

    /**
     * Offline pass that copies cached Commons portraits and their attribution onto members without
     * an image, with no network request. Expired rows were dropped when the file was loaded, but
     * entries already in memory are not checked for age again here.
     */
    suspend fun hydrateCachedPortraits(
        context: Context,
        cast: List<CastMember>
    ): List<CastMember> = withContext(Dispatchers.IO) {
        ensureCacheLoaded(context)
        cast.map { member ->
            if (member.imageUrl.isNotBlank()) return@map member
            // Negative entries have a null portrait, so members with a recorded miss are returned
            // unchanged.
            val portrait = portraitCache[personCacheKey(member.realName)]?.portrait ?: return@map member
            member.copy(
                imageUrl = portrait.imageUrl,
                imageSourceUrl = portrait.sourcePageUrl,
                imageAuthor = portrait.author,
                imageLicense = portrait.license
            )
        }
    }

    private suspend fun enrichMissingPortraitsFromR2(
        cast: List<CastMember>
    ): List<CastMember> {
        return enrichMissingPortraitsFromHostedSource(
            cast = cast,
            portraitCache = r2PortraitCache,
            sourceLabel = "R2",
            lookupPortrait = ::lookupR2Portrait
        )
    }

    private suspend fun enrichMissingPortraitsFromPCloud(
        cast: List<CastMember>
    ): List<CastMember> {
        return enrichMissingPortraitsFromHostedSource(
            cast = cast,
            portraitCache = pCloudPortraitCache,
            sourceLabel = "pCloud",
            lookupPortrait = ::lookupPCloudPortraitForActor
        )
    }

    /**
     * Shared body of the two hosted stages. It only sets imageUrl and leaves source, author and
     * license as they were.
     */
    private suspend fun enrichMissingPortraitsFromHostedSource(
        cast: List<CastMember>,
        portraitCache: ConcurrentHashMap<String, HostedPortraitCacheEntry>,
        sourceLabel: String,
        lookupPortrait: suspend (String) -> HostedPortraitLookupResult
    ): List<CastMember> = withContext(Dispatchers.IO) {
        val actorNames = missingActorNames(cast)
        if (actorNames.isEmpty()) return@withContext cast
        val imageUrlsByName = resolveHostedPortraits(
            actorNames = actorNames,
            portraitCache = portraitCache,
            sourceLabel = sourceLabel,
            lookupPortrait = lookupPortrait
        )
        // Looks up by personCacheKey rather than by the raw name, so two members whose names
        // differ only in case or accents both receive the single result.
        cast.map { member ->
            val imageUrl = imageUrlsByName[personCacheKey(member.realName)]
            if (member.imageUrl.isBlank() && imageUrl != null) member.copy(imageUrl = imageUrl) else member
        }
    }

    /**
     * Order matters: R2 is tried first, Commons only for names still blank after it, and pCloud
     * last for whatever remains. Each stage recomputes the missing names from the list it
     * receives.
     */
    suspend fun enrichMissingPortraits(
        context: Context,
        cast: List<CastMember>
    ): List<CastMember> = withContext(Dispatchers.IO) {
        val withR2 = enrichMissingPortraitsFromR2(cast)
        val withWikimedia = enrichMissingPortraitsFromWikimedia(context, withR2)
        enrichMissingPortraitsFromPCloud(withWikimedia)
    }

    /**
     * Any error other than cancellation is logged and the input list is returned unchanged, so a
     * Commons failure never stops the pCloud stage that follows.
     */
    private suspend fun enrichMissingPortraitsFromWikimedia(
        context: Context,
        cast: List<CastMember>
    ): List<CastMember> {
        return try {
            ensureCacheLoaded(context)
            val actorsMissingPortrait = missingActorNames(cast)
            if (actorsMissingPortrait.isEmpty()) return cast

            val portraitsByName = resolvePortraits(actorsMissingPortrait)
            // Saved after each resolution pass; persistCacheIfDirty returns at once when nothing
            // changed.
            persistCacheIfDirty()
            cast.map { member ->
                if (member.imageUrl.isNotBlank()) {
                    member
                } else {
                    val portrait = portraitsByName[personCacheKey(member.realName)]
                    if (portrait == null) {
                        member
                    } else {
                        member.copy(
                            imageUrl = portrait.imageUrl,
                            imageSourceUrl = portrait.sourcePageUrl,
                            imageAuthor = portrait.author,
                            imageLicense = portrait.license
                        )
                    }
                }
            }
        } catch (error: CancellationException) {
            // The imported CancellationException is the JVM class that coroutine cancellation
            // uses, so this rethrow keeps cancellation from being swallowed by the general catch
            // below.
            throw error
        } catch (error: Exception) {
            Log.w(TAG, "Wikimedia portrait lookup failed; pCloud fallback remains available.", error)
            cast
        }
    }

    /**
     * Returns the trimmed names of members without an image, deduplicated by personCacheKey and
     * capped at MAX_CAST_LOOKUPS. For example, "Zoë Dupré" and " zoe dupre" give the single entry
     * "Zoë Dupré", keeping the first spelling seen. Members with a blank realName are skipped.
     */
    internal fun missingActorNames(cast: List<CastMember>): List<String> =
        cast.asSequence()
            .filter { it.imageUrl.isBlank() && it.realName.isNotBlank() }
            .map { it.realName.trim() }
            .distinctBy { personCacheKey(it) }
            .take(MAX_CAST_LOOKUPS)
            .toList()

    /**
     * Returns image URLs keyed by personCacheKey. Names with a fresh negative entry are neither
     * returned nor looked up, and lookups run with at most MAX_CONCURRENT_HOSTED_LOOKUPS in
     * parallel.
     */
    internal suspend fun resolveHostedPortraits(
        actorNames: List<String>,
        portraitCache: ConcurrentHashMap<String, HostedPortraitCacheEntry>,
        sourceLabel: String,
        lookupPortrait: suspend (String) -> HostedPortraitLookupResult
    ): Map<String, String> {
        if (actorNames.isEmpty()) return emptyMap()

        val result = LinkedHashMap<String, String>()
        val lookupCandidates = mutableListOf<String>()
        val now = System.currentTimeMillis()

        actorNames.forEach { name ->
            val key = personCacheKey(name)
            val cached = portraitCache[key]
            // Three cases: with no entry the name is looked up; a cached URL is reused with no age
            // check; a null URL older than five minutes is evicted and looked up again. A younger
            // null URL matches no branch, so the name is skipped.
            when {
                cached == null -> lookupCandidates += name
                cached.imageUrl != null -> result[key] = cached.imageUrl
                now - cached.cachedAtMillis >= PCLOUD_NEGATIVE_CACHE_TTL_MS -> {
                    portraitCache.remove(key)
                    lookupCandidates += name
                }
            }
        }

        if (lookupCandidates.isEmpty()) return result
        Log.d(TAG, "Recherche $sourceLabel des portraits pour ${lookupCandidates.size} acteur(s).")
        val semaphore = Semaphore(MAX_CONCURRENT_HOSTED_LOOKUPS)

        // coroutineScope waits for every lookup and cancels the rest if one throws; the results
        // keep the order of lookupCandidates.
        val lookups = coroutineScope {
            lookupCandidates.map { name ->
                async {
                    semaphore.withPermit {
                        name to lookupPortrait(name)
                    }
                }
            }.awaitAll()
        }

        lookups.forEach { (name, lookup) ->
            val key = personCacheKey(name)
            when (lookup) {
                is HostedPortraitLookupResult.Found -> {
                    portraitCache[key] = HostedPortraitCacheEntry(
                        imageUrl = lookup.imageUrl,
                        cachedAtMillis = System.currentTimeMillis()
                    )
                    result[key] = lookup.imageUrl
                    Log.d(TAG, "Portrait $sourceLabel trouvé pour \"$name\".")
                }
                HostedPortraitLookupResult.NotFound -> {
                    portraitCache[key] = HostedPortraitCacheEntry(
                        imageUrl = null,
                        cachedAtMillis = System.currentTimeMillis()
                    )
                }
                HostedPortraitLookupResult.NetworkFailure -> {
                    // Pas de mise en cache : une erreur temporaire ne doit pas
                    // masquer un portrait lors d'une prochaine recherche.
                    Log.d(TAG, "Recherche de portrait $sourceLabel indisponible pour \"$name\" (erreur réseau temporaire).")
                }
            }
        }

        return result
    }

    /**
     * Probes only the first candidate URL, the one under the R2 base; a blank file stem yields
     * NotFound without any request.
     */
    internal suspend fun lookupR2Portrait(actorName: String): HostedPortraitLookupResult {
        val candidates = hostedPortraitCandidateUrls(actorName)
        if (candidates.isEmpty()) return HostedPortraitLookupResult.NotFound
        val imageUrl = candidates.firstOrNull() ?: return HostedPortraitLookupResult.NotFound

        repeat(CLOUDFLARE_R2_REQUEST_ATTEMPTS) { attempt ->
            when (val result = executeHostedPortraitProbe(imageUrl)) {
                is HostedPortraitLookupResult.Found -> return result
                HostedPortraitLookupResult.NotFound -> return HostedPortraitLookupResult.NotFound
                HostedPortraitLookupResult.NetworkFailure -> {
                    // Only the first failed attempt is logged; with CLOUDFLARE_R2_REQUEST_ATTEMPTS
                    // at 1 the loop ends after it and NetworkFailure is returned.
                    if (attempt == 0) {
                        Log.d(TAG, "R2 indisponible pour \"$actorName\".")
                    }
                }
            }
        }
        return HostedPortraitLookupResult.NetworkFailure
    }

    /**
     * Uses the second candidate, the one under the pCloud base; getOrNull(1) is null when the stem
     * is blank, and lookupPCloudPortrait turns that into NotFound.
     */
    internal suspend fun lookupPCloudPortraitForActor(actorName: String): HostedPortraitLookupResult =
        lookupPCloudPortrait(hostedPortraitCandidateUrls(actorName).getOrNull(1))

    private suspend fun lookupPCloudPortrait(imageUrl: String?): HostedPortraitLookupResult {
        if (imageUrl.isNullOrBlank()) return HostedPortraitLookupResult.NotFound

        repeat(PCLOUD_REQUEST_ATTEMPTS) {
            when (val result = executeHostedPortraitProbe(imageUrl)) {
                is HostedPortraitLookupResult.Found -> return result
                HostedPortraitLookupResult.NotFound -> return result
                HostedPortraitLookupResult.NetworkFailure -> Unit
            }
        }
        return HostedPortraitLookupResult.NetworkFailure
    }

    /**
     * Both hosts share one file name built from the stem, so "Zoë Dupré" gives "zoe-dupre.jpg"
     * under each base. A name with no ASCII letters or digits leaves a blank stem and an empty
     * list.
     */
    internal fun hostedPortraitCandidateUrls(actorName: String): List<String> {
        val fileStem = hostedPortraitFileStem(actorName)
        if (fileStem.isBlank()) return emptyList()
        val fileName = fileStem + PCLOUD_PORTRAIT_EXTENSION
        return listOf(
            CLOUDFLARE_R2_ACTORS_BASE_URL + fileName,
            PCLOUD_ACTORS_BASE_URL + fileName
        )
    }

    /**
     * For HEAD, a 2xx status gives Found and 404 gives NotFound, while any other status or an
     * exception yields null, which sends control to the GET after the elvis operator. For GET,
     * every status that is neither 2xx nor 404, and any exception, is a NetworkFailure. A 206
     * answer to the range request counts as 2xx and so as Found.
     */
    private suspend fun executeHostedPortraitProbe(imageUrl: String): HostedPortraitLookupResult {
        // Vérification HEAD d'abord ; sans réponse exploitable, requête GET
        // limitée au premier octet.
        return try {
            val headRequest = Request.Builder()
                .url(imageUrl)
                .header("User-Agent", WIKIMEDIA_USER_AGENT)
                .header("Accept", "image/*")
                .head()
                .build()
            val headCall = PCloudHttpClient.client.newCall(headRequest)
            headCall.executeCancellable { response ->
                when {
                    response.isSuccessful -> HostedPortraitLookupResult.Found(imageUrl)
                    response.code == 404 -> HostedPortraitLookupResult.NotFound
                    else -> null
                }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Log.d(TAG, "Verification HEAD de portrait indisponible : ${error.javaClass.simpleName}")
            null
        } ?: try {
            val getRequest = Request.Builder()
                .url(imageUrl)
                .header("User-Agent", WIKIMEDIA_USER_AGENT)
                .header("Accept", "image/*")
                .header("Range", "bytes=0-0")
                .get()
                .build()
            val call = PCloudHttpClient.client.newCall(getRequest)
            call.executeCancellable { response ->
                when {
                    response.isSuccessful -> HostedPortraitLookupResult.Found(imageUrl)
                    response.code == 404 -> HostedPortraitLookupResult.NotFound
                    else -> HostedPortraitLookupResult.NetworkFailure
                }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Log.d(TAG, "Verification GET de portrait indisponible : ${error.javaClass.simpleName}")
            HostedPortraitLookupResult.NetworkFailure
        }
    }

    /**
     * Decomposes accents, strips the marks, lowercases, turns each run of characters outside
     * a-z0-9 into one hyphen and trims hyphens at the ends; for example, "Jean-Luc  O'Brien" gives
     * "jean-luc-o-brien".
     */
    private fun hostedPortraitFileStem(actorName: String): String {
        val normalized = Normalizer.normalize(actorName, Normalizer.Form.NFD)
        return normalized
            .replace(DIACRITICS_REGEX, "")
            .lowercase(Locale.ROOT)
            .replace(NON_ALPHANUMERIC_REGEX, "-")
            .trim('-')
    }

    /**
     * Returns portraits keyed by personCacheKey. Fresh cache entries are used directly. Stale or
     * absent ones go through three network steps: a Wikidata search per name, wbgetentities calls
     * for the P18 image claims of all matched ids, and Commons imageinfo calls for the files.
     */
    private suspend fun resolvePortraits(actorNames: List<String>): Map<String, WikimediaPortrait> {
        val result = LinkedHashMap<String, WikimediaPortrait>()
        val lookupCandidates = mutableListOf<String>()
        val now = System.currentTimeMillis()

        actorNames.forEach { name ->
            val cacheKey = personCacheKey(name)
            val cached = portraitCache[cacheKey]
            // Freshness depends on the kind of entry: a found portrait stays fresh for
            // POSITIVE_CACHE_TTL_MS, a recorded miss only for NEGATIVE_CACHE_TTL_MS.
            val isFresh = cached != null && when {
                cached.portrait != null -> now - cached.cachedAtMillis < POSITIVE_CACHE_TTL_MS
                else -> now - cached.cachedAtMillis < NEGATIVE_CACHE_TTL_MS
            }

            if (cached == null || !isFresh) {
                if (cached != null) portraitCache.remove(cacheKey)
                lookupCandidates += name
                return@forEach
            }

            // A fresh negative entry adds nothing and triggers no lookup.
            cached.portrait?.let { result[cacheKey] = it }
        }

        if (lookupCandidates.isEmpty()) return result
        Log.d(TAG, "Recherche Wikimedia pour ${lookupCandidates.size} acteur(s).")

        val semaphore = Semaphore(MAX_CONCURRENT_WIKIMEDIA_LOOKUPS)
        val entityLookups = coroutineScope {
            lookupCandidates.map { actorName ->
                async {
                    semaphore.withPermit {
                        actorName to findBestActorEntityId(actorName)
                    }
                }
            }.awaitAll()
        }
        // Keyed by entity id, so the id list sent to wbgetentities has no duplicates; if two names
        // resolve to the same id, only the last name seen stays mapped to it.
        val entityIdsByActor = LinkedHashMap<String, String>()

        entityLookups.forEach { (actorName, lookupResult) ->
            val cacheKey = personCacheKey(actorName)
            when (lookupResult) {
                is EntityLookupResult.Found -> {
                    entityIdsByActor[lookupResult.id] = actorName
                    Log.d(TAG, "Correspondance Wikidata \"$actorName\" -> ${lookupResult.id}.")
                }
                EntityLookupResult.NotFound -> {
                    portraitCache[cacheKey] = PortraitCacheEntry(
                        portrait = null,
                        cachedAtMillis = System.currentTimeMillis()
                    )
                    cacheDirty = true
                    Log.d(TAG, "Aucune correspondance Wikidata sure pour \"$actorName\".")
                }
                // Not cached, so the next call searches again for this actor.
                EntityLookupResult.NetworkFailure -> {
                    Log.d(TAG, "Recherche Wikidata indisponible pour \"$actorName\" (erreur réseau temporaire).")
                }
            }
        }

        if (entityIdsByActor.isEmpty()) return result

        // Null here means at least one batch failed; returning without touching the cache leaves
        // every matched actor eligible for a retry on the next call.
        val fileNamesByEntity = fetchWikidataPortraitFileNames(entityIdsByActor.keys.toList())
            ?: run {
                Log.w(TAG, "Requete wbgetentities en echec ; portraits non caches, nouvelle tentative possible.")
                return result
            }
        val portraitsByFileName = fetchCommonsPortraits(fileNamesByEntity.values.distinct())
            ?: run {
                Log.w(TAG, "Requete Commons imageinfo en echec ; portraits non caches, nouvelle tentative possible.")
                return result
            }

        // Each matched actor gets an entry, with a null portrait when the entity has no P18 image
        // or Commons returned nothing usable for it, for example because its license was refused.
        // Such misses last NEGATIVE_CACHE_TTL_MS.
        entityIdsByActor.forEach { (entityId, actorName) ->
            val fileName = fileNamesByEntity[entityId]
            // P18 values are bare file names, while the map keys come from Commons titles.
            // fileCacheKey drops the "File:" prefix, swaps spaces for underscores and lowercases,
            // so "Zoe Dupre.jpg" and "File:Zoe_Dupre.jpg" both become "zoe_dupre.jpg".
            val portrait = fileName?.let { portraitsByFileName[fileCacheKey(it)] }
            val cacheKey = personCacheKey(actorName)

            portraitCache[cacheKey] = PortraitCacheEntry(
                portrait = portrait,
                cachedAtMillis = System.currentTimeMillis()
            )
            cacheDirty = true

            if (portrait != null) {
                result[cacheKey] = portrait
                Log.d(TAG, "Portrait Wikimedia trouve pour \"$actorName\".")
            } else {
                Log.d(TAG, "Aucun portrait Commons reutilisable pour \"$actorName\".")
            }
        }

        return result
    }

    /**
     * Searches in French first and returns at once on an unambiguous exact match. Otherwise the
     * English results are added. If both searches answered, no match means NotFound, which gets
     * cached. If either search failed, a match among whatever did arrive still counts, but no
     * match is reported as NetworkFailure so the miss is not cached.
     */
    internal suspend fun findBestActorEntityId(actorName: String): EntityLookupResult {
        val frenchLookup = searchWikidataEntities(actorName, "fr")
        frenchLookup?.let { candidates ->
            chooseBestExactCandidate(actorName, candidates)?.let {
                return EntityLookupResult.Found(it.id)
            }
        }

        val englishLookup = searchWikidataEntities(actorName, "en")
        if (frenchLookup != null && englishLookup != null) {
            val candidates = (frenchLookup + englishLookup).distinctBy { it.id }
            return chooseBestExactCandidate(actorName, candidates)
                ?.let { EntityLookupResult.Found(it.id) }
                ?: EntityLookupResult.NotFound
        }

        val fallbackCandidates = ((frenchLookup.orEmpty()) + (englishLookup.orEmpty()))
            .distinctBy { it.id }
        return chooseBestExactCandidate(actorName, fallbackCandidates)
            ?.let { EntityLookupResult.Found(it.id) }
            ?: EntityLookupResult.NetworkFailure
    }

    /**
     * Returns null when the request failed after its retries, and an empty list when the response
     * has no "search" array. Candidates lacking an id or a label are dropped, and at most seven
     * results are requested.
     */
    private suspend fun searchWikidataEntities(
        actorName: String,
        language: String
    ): List<WikidataSearchCandidate>? {
        val url = buildApiUrl(
            WIKIDATA_API_URL,
            mapOf(
                "action" to "wbsearchentities",
                "search" to actorName,
                "language" to language,
                "uselang" to language,
                "type" to "item",
                "limit" to "7",
                "format" to "json"
            )
        )

        val root = executeJsonRequest(url) ?: return null
        val candidates = root.getAsJsonArray("search") ?: return emptyList()

        return candidates.mapNotNull { element ->
            if (!element.isJsonObject) return@mapNotNull null
            val item = element.asJsonObject
            val id = item.stringValue("id")
            val label = item.stringValue("label")
            if (id.isBlank() || label.isBlank()) return@mapNotNull null

            WikidataSearchCandidate(
                id = id,
                label = label,
                description = item.stringValue("description")
            )
        }
    }

    /**
     * Keeps only labels equal to the actor name after normalizedPersonName, then decides. Exactly
     * one match with an actor-like description wins; if none is actor-like, a sole exact match
     * wins; otherwise the result is null. For example, two exact matches described as "French
     * actress" and "politician" give the actress, while two both described as actors give null.
     */
    private fun chooseBestExactCandidate(
        actorName: String,
        candidates: List<WikidataSearchCandidate>
    ): WikidataSearchCandidate? {
        val expectedName = normalizedPersonName(actorName)
        val exactMatches = candidates
            .filter { normalizedPersonName(it.label) == expectedName }
            .distinctBy { it.id }
        if (exactMatches.isEmpty()) return null

        val likelyActors = exactMatches.filter { descriptionLooksLikeActor(it.description) }
        return when {
            likelyActors.size == 1 -> likelyActors.first()
            likelyActors.isEmpty() && exactMatches.size == 1 -> exactMatches.first()
            else -> null
        }
    }

    /**
     * Descriptions are lowercased with accents removed before the substring test, so "comédienne"
     * matches the marker "comedienne"; blank descriptions never count.
     */
    private fun descriptionLooksLikeActor(rawDescription: String): Boolean {
        val description = normalizedSearchText(rawDescription)
        if (description.isBlank()) return false
        return ACTOR_DESCRIPTION_MARKERS.any { marker -> description.contains(marker) }
    }

    /**
     * Requests claims in batches of 40 ids and keeps the first non-blank P18 file name for each
     * entity. One failed batch makes the whole result null even if the others succeeded, whereas a
     * response lacking "entities" is simply skipped.
     */
    private suspend fun fetchWikidataPortraitFileNames(entityIds: List<String>): Map<String, String>? {
        if (entityIds.isEmpty()) return emptyMap()
        val fileNamesByEntity = LinkedHashMap<String, String>()
        var hasFailure = false

        entityIds.chunked(40).forEach { batch ->
            val url = buildApiUrl(
                WIKIDATA_API_URL,
                mapOf(
                    "action" to "wbgetentities",
                    "ids" to batch.joinToString("|"),
                    "props" to "claims",
                    "format" to "json"
                )
            )
            val root = executeJsonRequest(url) ?: run {
                hasFailure = true
                return@forEach
            }
            val entities = root.getAsJsonObject("entities") ?: return@forEach

            entities.entrySet().forEach { (entityId, entityElement) ->
                if (!entityElement.isJsonObject) return@forEach
                val entity = entityElement.asJsonObject
                val claims = entity.getAsJsonObject("claims") ?: return@forEach
                val image = claims.getAsJsonArray("P18") ?: return@forEach
                val fileName = image.asSequence().mapNotNull(::wikidataFileNameFromClaim).firstOrNull()
                if (!fileName.isNullOrBlank()) {
                    fileNamesByEntity[entityId] = fileName
                }
            }
        }

        return if (hasFailure) null else fileNamesByEntity
    }

    /**
     * Reads mainsnak.datavalue.value and returns it trimmed. A claim whose value is absent or not
     * a primitive, such as a snak without a datavalue, returns null and is passed over by
     * mapNotNull.
     */
    private fun wikidataFileNameFromClaim(claim: JsonElement): String? {
        if (!claim.isJsonObject) return null
        val mainsnak = claim.asJsonObject.getAsJsonObject("mainsnak") ?: return null
        val datavalue = mainsnak.getAsJsonObject("datavalue") ?: return null
        val value = datavalue.get("value") ?: return null
        if (!value.isJsonPrimitive) return null
        return value.asString.trim().takeIf { it.isNotBlank() }
    }

    /**
     * Queries Commons imageinfo with redirects followed and returns portraits keyed by
     * fileCacheKey under every title that led to them, so callers can look up by the name Wikidata
     * gave. As in fetchWikidataPortraitFileNames, one failed batch turns the whole result into
     * null.
     */
    private suspend fun fetchCommonsPortraits(fileNames: List<String>): Map<String, WikimediaPortrait>? {
        if (fileNames.isEmpty()) return emptyMap()
        val portraitsByFileName = LinkedHashMap<String, WikimediaPortrait>()
        var hasFailure = false

        // Sends 20 titles per request; Commons titles need the "File:" namespace, and names that
        // already carry it, in any case, are sent unchanged.
        fileNames.chunked(20).forEach { batch ->
            val commonsTitles = batch.map { fileName ->
                if (fileName.startsWith("File:", ignoreCase = true)) fileName else "File:$fileName"
            }

            // Regroupe les alias de titre (demandé, normalisé, redirigé) sous la
            // clé du titre final renvoyé par Commons.
            val aliases = LinkedHashMap<String, MutableSet<String>>()
            commonsTitles.forEach { title ->
                val key = fileCacheKey(title)
                // Each requested title starts as an alias group that holds only itself.
                aliases.getOrPut(key) { linkedSetOf() }.add(key)
            }
            val url = buildApiUrl(
                COMMONS_API_URL,
                mapOf(
                    "action" to "query",
                    "titles" to commonsTitles.joinToString("|"),
                    "redirects" to "1",
                    "prop" to "imageinfo",
                    "iiprop" to "url|extmetadata",
                    "iiurlwidth" to COMMONS_THUMBNAIL_WIDTH.toString(),
                    "iiextmetadatalanguage" to "en",
                    "format" to "json"
                )
            )
            val root = executeJsonRequest(url) ?: run {
                hasFailure = true
                return@forEach
            }
            val query = root.getAsJsonObject("query") ?: return@forEach

            // Normalized and redirect mappings chain: a title normalized from A to B and then
            // redirected from B to C ends with A, B and C all in C's group, because mergeAlias
            // moves the whole source group.
            query.getAsJsonArray("normalized")?.forEach { element ->
                if (!element.isJsonObject) return@forEach
                val mapping = element.asJsonObject
                mergeAlias(aliases, mapping.stringValue("from"), mapping.stringValue("to"))
            }
            query.getAsJsonArray("redirects")?.forEach { element ->
                if (!element.isJsonObject) return@forEach
                val mapping = element.asJsonObject
                mergeAlias(aliases, mapping.stringValue("from"), mapping.stringValue("to"))
            }

            val pages = query.getAsJsonObject("pages") ?: return@forEach

            pages.entrySet().forEach { (_, pageElement) ->
                if (!pageElement.isJsonObject) return@forEach
                val page = pageElement.asJsonObject
                val canonicalTitle = page.stringValue("title")
                // Pages without imageinfo, such as missing files, are skipped and produce no
                // portrait.
                val imageInfo = page.getAsJsonArray("imageinfo")?.firstOrNull()
                    ?.takeIf { it.isJsonObject }?.asJsonObject ?: return@forEach
                val metadata = imageInfo.getAsJsonObject("extmetadata") ?: return@forEach

                val shortLicense = metadata.metadataValue("LicenseShortName")
                val licenseCode = metadata.metadataValue("License")
                val usageTerms = metadata.metadataValue("UsageTerms")
                // Refused files get no entry in the map, so resolvePortraits later records a
                // cached miss for their actor.
                if (!isCommerciallyReusableLicense(shortLicense, licenseCode, usageTerms)) {
                    Log.d(TAG, "Image Commons refusee pour licence non compatible : $canonicalTitle.")
                    return@forEach
                }

                // The thumbnail scaled to COMMONS_THUMBNAIL_WIDTH is preferred; the full-size url
                // is the fallback when no thumbnail comes back.
                val imageUrl = imageInfo.stringValue("thumburl").ifBlank { imageInfo.stringValue("url") }
                val sourcePageUrl = imageInfo.stringValue("descriptionurl")
                if (imageUrl.isBlank() || sourcePageUrl.isBlank()) return@forEach

                // Attribution falls back in order: the license comes from the short name, then the
                // usage terms, then the license code; the author comes from Artist, then Credit,
                // then Attribution.
                val license = firstNonBlank(shortLicense, usageTerms, licenseCode)
                val author = firstNonBlank(
                    metadata.metadataValue("Artist"),
                    metadata.metadataValue("Credit"),
                    metadata.metadataValue("Attribution")
                )
                val portrait = WikimediaPortrait(
                    imageUrl = imageUrl,
                    sourcePageUrl = sourcePageUrl,
                    author = author.cleanMetadataText(),
                    license = license.cleanMetadataText()
                )

                // Stores the same portrait under the canonical title and under each of its
                // aliases.
                val canonicalKey = fileCacheKey(canonicalTitle)
                (aliases[canonicalKey].orEmpty() + canonicalKey).forEach { alias ->
                    portraitsByFileName[alias] = portrait
                }
            }
        }

        return if (hasFailure) null else portraitsByFileName
    }

    /**
     * Moves the group stored under from into the group under to, creating either one if absent, so
     * the final title's group collects every earlier spelling.
     */
    private fun mergeAlias(
        aliases: LinkedHashMap<String, MutableSet<String>>,
        from: String,
        to: String
    ) {
        val fromKey = fileCacheKey(from)
        val toKey = fileCacheKey(to)
        val sourceAliases = aliases.remove(fromKey) ?: linkedSetOf(fromKey)
        aliases.getOrPut(toKey) { linkedSetOf(toKey) }.apply {
            add(fromKey)
            addAll(sourceAliases)
        }
    }

    /**
     * Rejection markers are checked before acceptance because "CC BY-NC-SA 2.0" also contains the
     * accepted "CC BY". For example, "CC BY-SA 4.0" is accepted, "CC BY-NC 3.0" is refused, and
     * text that is blank or matches neither list is refused.
     */
    private fun isCommerciallyReusableLicense(
        licenseShortName: String,
        licenseCode: String,
        usageTerms: String
    ): Boolean {
        val joined = normalizedSearchText(
            listOf(licenseShortName, licenseCode, usageTerms).joinToString(" ")
        ).uppercase(Locale.ROOT)
        if (joined.isBlank()) return false

        val rejectedMarkers = listOf(
            "NONCOMMERCIAL",
            "NON COMMERCIAL",
            "CC BY NC",
            "CC BY-NC",
            "CC-BY-NC",
            "NO DERIVATIVES",
            "CC BY ND",
            "CC BY-ND",
            "CC-BY-ND"
        )
        if (rejectedMarkers.any(joined::contains)) return false

        val acceptedMarkers = listOf(
            "CC0",
            "PUBLIC DOMAIN",
            "PDM",
            "CC BY",
            "CC-BY"
        )
        return acceptedMarkers.any(joined::contains)
    }

    /**
     * Returns the parsed object or null. A 429 or 5xx answer is retried while attempts remain;
     * other failed statuses and empty bodies stop at once, marked through httpWillNotRecover.
     * Exceptions that reach this method are logged and retried.
     */
    private suspend fun executeJsonRequest(url: String): JsonObject? {
        repeat(REQUEST_ATTEMPTS) { attempt ->
            val retryAfterMillis = Ref.ObjectRef<Long?>()
            val httpWillNotRecover = Ref.BooleanRef()
            try {
                // The throttle runs inside the execution lock, so the 500 ms spacing is measured
                // between requests that really go out one after another.
                val root = requestExecutionMutex.withLock {
                    throttleRequests()
                    val request = Request.Builder()
                        .url(url)
                        .header("User-Agent", WIKIMEDIA_USER_AGENT)
                        .header("Accept", "application/json")
                        .get()
                        .build()

                    val call = DomHttpClientProvider.client.newCall(request)
                    call.executeCancellable { response ->
                        val shouldRetry = response.code == 429 || response.code >= 500
                        // On the last attempt a 429 or 5xx is not retried; it falls through to the
                        // failure branch below and ends the loop.
                        if (shouldRetry && attempt < REQUEST_ATTEMPTS - 1) {
                            // Retry-After is read only in its seconds form, so "10" gives 10 000
                            // ms; an HTTP-date value fails toLongOrNull and leaves no override.
                            retryAfterMillis.element = response.header("Retry-After")
                                ?.trim()
                                ?.toLongOrNull()
                                ?.times(1_000L)
                            Log.w(TAG, "Wikimedia HTTP ${response.code}, nouvelle tentative.")
                            return@executeCancellable null
                        }
                        if (!response.isSuccessful) {
                            httpWillNotRecover.element = true
                            Log.w(TAG, "Wikimedia HTTP ${response.code} ; aucune nouvelle tentative utile.")
                            return@executeCancellable null
                        }

                        val body = response.body?.string().orEmpty()
                        if (body.isBlank()) {
                            httpWillNotRecover.element = true
                            return@executeCancellable null
                        }
                        JsonParser.parseString(body).asJsonObject
                    }
                }
                // A null root with httpWillNotRecover unset means a retryable status, so control
                // falls through to the delay.
                if (root != null || httpWillNotRecover.element) return root
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                Log.w(TAG, "Wikimedia request failed, tentative ${attempt + 1}/$REQUEST_ATTEMPTS.", error)
            }

            // The backoff happens outside the lock, so other requests can proceed meanwhile.
            // Attempt 0 waits the larger of 1 500 ms and Retry-After, attempt 1 the larger of 3
            // 000 ms and Retry-After, and both are capped at 15 000 ms; a Retry-After of 20 s
            // therefore gives 15 000 ms.
            if (attempt < REQUEST_ATTEMPTS - 1) {
                val exponentialMillis = REQUEST_RETRY_DELAY_MS * (1L shl attempt)
                delay(maxOf(exponentialMillis, retryAfterMillis.element ?: 0L).coerceAtMost(MAX_RETRY_DELAY_MS))
            }
        }
        return null
    }

    /**
     * Loads the persisted cache once per process with double-checked locking and discards expired
     * rows on the way in. A read or parse error is logged but still marks the cache as loaded, so
     * the next save overwrites the file and no reload is attempted.
     */
    internal suspend fun ensureCacheLoaded(context: Context) {
        if (cacheLoaded) return

        cacheIoMutex.withLock {
            if (cacheLoaded) return

            val targetFile = File(context.applicationContext.filesDir, CACHE_FILE_NAME)
            // Recorded before reading, so persistCacheIfDirty has a target even when the read
            // fails.
            cacheFile = targetFile

            runCatching {
                if (targetFile.exists()) {
                    val type: Type = object : TypeToken<MutableMap<String, PersistedPortraitEntry>>() {}.type
                    // orEmpty covers a file whose JSON content is null, for which Gson returns
                    // null.
                    val persisted = gson.fromJson<MutableMap<String, PersistedPortraitEntry>>(
                        targetFile.readText(),
                        type
                    ).orEmpty()

                    val now = System.currentTimeMillis()
                    var loadedEntries = 0
                    persisted.forEach { (key, value) ->
                        val ttl = if (value.found) POSITIVE_CACHE_TTL_MS else NEGATIVE_CACHE_TTL_MS
                        if (now - value.cachedAtMillis >= ttl) return@forEach
                        // Keeps the stored timestamp, so entries gain no lifetime by being
                        // reloaded.
                        portraitCache[key] = PortraitCacheEntry(
                            portrait = if (value.found) {
                                WikimediaPortrait(
                                    imageUrl = value.imageUrl,
                                    sourcePageUrl = value.sourcePageUrl,
                                    author = value.author,
                                    license = value.license
                                )
                            } else {
                                null
                            },
                            cachedAtMillis = value.cachedAtMillis
                        )
                        loadedEntries += 1
                    }
                    Log.d(TAG, "Cache persistant charge : $loadedEntries entree(s) valide(s).")
                }
            }.onFailure { error ->
                Log.w(TAG, "Lecture du cache persistant impossible ; il sera reconstruit.", error)
            }
            cacheLoaded = true
        }
    }

    /**
     * Does nothing until ensureCacheLoaded has set cacheFile. Each save writes all of
     * portraitCache, negative entries included, and a failed write sets the dirty flag again so
     * the next call retries.
     */
    private suspend fun persistCacheIfDirty() {
        if (!cacheDirty) return
        val targetFile = cacheFile ?: return

        cacheIoMutex.withLock {
            if (!cacheDirty) return
            // Cleared before the snapshot is taken, so a change that another coroutine makes
            // during the write sets the flag again and is saved next time.
            cacheDirty = false

            runCatching {
                val persistent = portraitCache.mapValues { (_, entry) ->
                    PersistedPortraitEntry(
                        found = entry.portrait != null,
                        imageUrl = entry.portrait?.imageUrl.orEmpty(),
                        sourcePageUrl = entry.portrait?.sourcePageUrl.orEmpty(),
                        author = entry.portrait?.author.orEmpty(),
                        license = entry.portrait?.license.orEmpty(),
                        cachedAtMillis = entry.cachedAtMillis
                    )
                }

                // Writing a temporary file and then renaming it keeps a crash during the write
                // from leaving a truncated cache; when the rename fails, copying over the target
                // is the fallback.
                val temporaryFile = File(targetFile.parentFile, "$CACHE_FILE_NAME.tmp")
                temporaryFile.writeText(gson.toJson(persistent))
                if (!temporaryFile.renameTo(targetFile)) {
                    temporaryFile.copyTo(targetFile, overwrite = true)
                    temporaryFile.delete()
                }
                Log.d(TAG, "Cache persistant ecrit : ${persistent.size} entree(s).")
            }.onFailure { error ->
                cacheDirty = true
                Log.w(TAG, "Ecriture du cache persistant impossible.", error)
            }
        }
    }

    /**
     * Spaces request starts at least MIN_REQUEST_INTERVAL_MS apart, so a request made 200 ms after
     * the previous one waits 300 ms. The timestamp is taken after the wait, so the next interval
     * starts from the actual send.
     */
    private suspend fun throttleRequests() {
        requestThrottle.withLock {
            val nextAllowedAt = lastRequestAtMillis + MIN_REQUEST_INTERVAL_MS
            val waitMillis = nextAllowedAt - System.currentTimeMillis()
            if (waitMillis > 0L) delay(waitMillis)
            lastRequestAtMillis = System.currentTimeMillis()
        }
    }

    /**
     * OkHttp percent-encodes each value, so names with spaces or accents and the "|" separators in
     * ids and titles reach the API intact.
     */
    private fun buildApiUrl(baseUrl: String, parameters: Map<String, String>): String {
        val builder = baseUrl.toHttpUrl().newBuilder()
        parameters.forEach { (key, value) -> builder.addQueryParameter(key, value) }
        return builder.build().toString()
    }

    /**
     * Returns "" for a missing key, JSON null, an object or an array, and otherwise the trimmed
     * string form.
     */
    internal fun JsonObject.stringValue(key: String): String {
        val element = get(key) ?: return ""
        if (element.isJsonNull || !element.isJsonPrimitive) return ""
        return element.runCatching { asString }.getOrDefault("").trim()
    }

    /**
     * Commons extmetadata wraps each field in an object with a "value" member, and that member is
     * what this reads.
     */
    private fun JsonObject.metadataValue(key: String): String {
        val metadata = getAsJsonObject(key) ?: return ""
        return metadata.stringValue("value")
    }

    /**
     * Metadata values may hold HTML; fromHtml reduces markup such as a link to its visible text,
     * and whitespace runs, line breaks included, collapse to single spaces.
     */
    private fun String.cleanMetadataText(): String {
        if (isBlank()) return ""
        val withoutHtml = Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY).toString()
        return withoutHtml.replace(WHITESPACE_REGEX, " ").trim()
    }

    private fun firstNonBlank(vararg values: String): String = values.firstOrNull { it.isNotBlank() }.orEmpty()

    /**
     * Produces lowercase, accent-free text with each run of characters that are neither letters
     * nor digits turned into one space, so "Jean-Luc  O'Brien" gives "jean luc o brien". Changing
     * this invalidates every key already in the persisted cache.
     */
    internal fun personCacheKey(actorName: String): String = normalizedPersonName(actorName)

    private fun fileCacheKey(fileName: String): String =
        Normalizer
            .normalize(fileName.trim().substringAfter(':', fileName.trim()), Normalizer.Form.NFC)
            .replace(' ', '_')
            .lowercase(Locale.ROOT)

    /**
     * Unlike hostedPortraitFileStem, this keeps letters of any script, so names written in
     * non-Latin scripts still produce a key.
     */
    private fun normalizedPersonName(rawValue: String): String =
        normalizedSearchText(rawValue)
            .replace(PERSON_NAME_NON_ALPHANUMERIC_REGEX, " ")
            .trim()

    /**
     * Used on its own for descriptions and license text, where punctuation such as the hyphen in
     * "CC BY-NC" must survive.
     */
    private fun normalizedSearchText(rawValue: String): String =
        Normalizer
            .normalize(rawValue, Normalizer.Form.NFD)
            .replace(DIACRITICS_REGEX, "")
            .lowercase(Locale.ROOT)
            .replace(WHITESPACE_REGEX, " ")
            .trim()

    private val NON_ALPHANUMERIC_REGEX = "[^a-z0-9]+".toRegex()
    private val PERSON_NAME_NON_ALPHANUMERIC_REGEX = "[^\\p{L}\\p{N}]+".toRegex()
    private val WHITESPACE_REGEX = "\\s+".toRegex()

    /**
     * Matched as substrings of normalized descriptions, so the markers are written without
     * accents, and "actor" also matches inside "actors".
     */
    private val ACTOR_DESCRIPTION_MARKERS = listOf(
        "actor", "actress", "acteur", "actrice", "comedien", "comedienne",
        "film performer", "television performer", "voice performer", "stage performer",
        "voice artist", "recording artist", "singer", "dancer", "musician",
        "entertainer", "chanteur", "danseur", "musicien"
    )
}
