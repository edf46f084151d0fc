/*
 * Sends read-only TMDB requests through a proxy with the device's stored app token as a Bearer
 * header, and returns the data object from a successful JSON envelope. getJsonObject first checks
 * the shared cooldown timestamp and that a context is set. It then loads the token on the IO
 * dispatcher and validates the path and parameters with the top-level allow-list functions, and
 * only then builds the request. Failures push the cooldown forward by a length chosen per error
 * class, while a valid envelope clears it. initialize must run before any request can succeed.
 */
package com.miberix.miberix

import android.content.Context
import android.util.Log
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

/**
 * Liest TMDB über den authentifizierten Proxy. Das App-Token des Geräts
 * wird dabei als Bearer-Token mitgeschickt.
 */
internal object TmdbProxyClient {
    private const val TAG = "TmdbProxyClient"
    /**
     * Cooldown lengths are ten minutes after auth rejections, thirty seconds after network
     * exceptions, and one minute after rate limiting or server errors.
     */
    private const val AUTH_COOLDOWN_MILLIS = 600_000L
    private const val NETWORK_COOLDOWN_MILLIS = 30_000L
    private const val SERVER_COOLDOWN_MILLIS = 60_000L

    private val proxyBaseUrl = "https://proxy-api.example".trimEnd(*charArrayOf()).plus("").toHttpUrl()

    @Volatile
    private var applicationContext: Context? = null
    /**
     * Epoch milliseconds before which isAvailable reports false; 0 means no cooldown is active.
     */
    private val unavailableUntilMillis = AtomicLong(0L)

    /**
     * Built lazily from the shared client, so it keeps that client's setup while applying tighter
     * timeouts for metadata lookups.
     */
    private val metadataClient by lazy {
        DomHttpClientProvider.client.newBuilder()
            .connectTimeout(4, TimeUnit.SECONDS)
            .readTimeout(6, TimeUnit.SECONDS)
            .writeTimeout(6, TimeUnit.SECONDS)
            .callTimeout(8, TimeUnit.SECONDS)
            // Keine automatischen Wiederholungen durch OkHttp.
            .retryOnConnectionFailure(false)
            .build()
    }

    fun initialize(context: Context) {
        applicationContext = context.applicationContext
    }

    fun isAvailable(): Boolean =
        applicationContext != null &&
            System.currentTimeMillis() >= unavailableUntilMillis.get()

    suspend fun getJsonObject(path: String, parameters: Map<String, String> = emptyMap()): JsonObject? {
        if (!isAvailable()) return null
        val token = withContext(Dispatchers.IO) {
            // Yields null when no context is set, nothing is stored, or the token is blank after
            // trimming, and any of these makes the whole call return null.
            applicationContext?.let(::ActivationSecureStorage)?.load()?.appToken?.trim()?.takeIf { it.isNotBlank() }
        } ?: return null
        val cleanPath = normalizeTmdbProxyPath(path) ?: return null
        // Nur freigegebene Lesepfade und Parameter werden lokal zugelassen,
        // bevor das Token das Gerät verlässt.
        if (!tmdbProxyRequestIsSupported(cleanPath, parameters)) return null
        val url = proxyBaseUrl.newBuilder().addPathSegments(cleanPath).apply {
            // Sorting the keys yields the same URL for equal maps, whatever their iteration order.
            parameters.toSortedMap().forEach { (key, value) -> addQueryParameter(key, value) }
        }.build()
        val request = Request.Builder().url(url)
            .header("Accept", "application/json")
            .header("Authorization", "Bearer $token")
            .header("X-DFP-App-Version", "1.0.5")
            .header("User-Agent", "com.dfplayerpro.player/1.0.5")
            .get().build()
        return try {
            metadataClient.newCall(request).executeCancellable { response ->
                if (!response.isSuccessful) {
                    // Only auth, rate-limit and server status codes start a cooldown; other
                    // failures such as 404 just return null.
                    when (response.code) {
                        401, 403 -> markUnavailable(AUTH_COOLDOWN_MILLIS)
                        429 -> markUnavailable(SERVER_COOLDOWN_MILLIS)
                        in 500..599 -> markUnavailable(SERVER_COOLDOWN_MILLIS)
                    }
                    Log.w(TAG, "Proxy TMDB HTTP ${response.code}" + "" + url.encodedPath)
                    return@executeCancellable null
                }
                val body = response.body?.string()?.takeIf(String::isNotBlank) ?: return@executeCancellable null
                val envelope = JsonParser.parseString(body)?.takeIf { it.isJsonObject }?.asJsonObject ?: return@executeCancellable null
                if (envelope.get("")?.asBoolean != true) return@executeCancellable null
                // A valid envelope ends any active cooldown, so the next call goes out at once.
                unavailableUntilMillis.set(0L)
                envelope.get("data")?.takeIf { it.isJsonObject }?.asJsonObject
            }
        } catch (cancelled: CancellationException) {
            // Rethrown so that coroutine cancellation is not treated as a network failure and does
            // not start a cooldown.
            throw cancelled
        } catch (exception: Exception) {
            markUnavailable(NETWORK_COOLDOWN_MILLIS)
            Log.w(TAG, "" + url.encodedPath, exception)
            null
        }
    }

    private fun markUnavailable(durationMillis: Long) {
        // Only ever extends the cooldown: at time 1000, an auth pause ends at 601000, and a later
        // network failure gives 31000, which is ignored.
        val candidate = System.currentTimeMillis() + durationMillis
        if (candidate > unavailableUntilMillis.get()) unavailableUntilMillis.set(candidate)
    }
}

/**
 * Each pattern must match the whole path; IDs start with a nonzero digit, so movie/0 or movie/012
 * fail, while season 0 is allowed.
 */
private val TMDB_PROXY_SUPPORTED_PATHS = listOf(
    Regex("""search/(?:tv|movie|person)"""),
    Regex(""),
    Regex(""),
    Regex("""tv/[1-9]\d*/alternative_titles"""),
    Regex("""tv/[1-9]\d*/season/(?:0|[1-9]\d*)"""),
    Regex("""tv/[1-9]\d*/aggregate_credits"""),
    Regex("""movie/[1-9]\d*"""),
    Regex("""movie/[1-9]\d*/credits"""),
    Regex("""person/[1-9]\d*/combined_credits"""),
)

/**
 * A parameter key outside this set rejects the whole request.
 */
private val TMDB_PROXY_QUERY_KEYS = setOf(
    "query",
    "first_air_date_year",
    "year",
    "language",
    "include_adult",
    "page",
    "external_source",
)

private val TMDB_PROXY_CONTROL_CHARACTER = Regex("")

fun normalizeTmdbProxyPath(path: String): String? {
    return path.trim().trim(*charArrayOf()).takeIf { it.isNotBlank() }
}

/**
 * Checks the path against the allow list, then each parameter's key, a non-blank value of at most
 * 160 characters, and then the per-path rules.
 */
fun tmdbProxyRequestIsSupported(path: String, parameters: Map<String, String>): Boolean {
    val cleanPath = normalizeTmdbProxyPath(path) ?: return false
    if (TMDB_PROXY_SUPPORTED_PATHS.none { it.matches(cleanPath) }) return false
    if (parameters.any { (key, value) ->
            key !in TMDB_PROXY_QUERY_KEYS || value.isBlank() || value.length > 160 || TMDB_PROXY_CONTROL_CHARACTER.containsMatchIn(value)
        }
    ) return false
    // Search paths need a non-blank query, so search/tv without one is rejected.
    if (cleanPath.startsWith("search/") && parameters["query"].isNullOrBlank()) return false
    if (cleanPath.startsWith("find/") && parameters["external_source"] != "") return false
    // external_source is accepted only on find/ paths.
    if (!cleanPath.startsWith("find/") && parameters.containsKey("external_source")) return false
    listOf("year", "first_air_date_year").forEach { key ->
        parameters[key]?.let { if (!Regex("").matches(it)) return false }
    }
    if (parameters["language"]?.let { Regex("").matches(it) } == false) return false
    val page = parameters["page"]?.toIntOrNull()
    // A page that is not a number gives null, which lies outside 1..5 like page=6, so both are
    // rejected.
    if (parameters.containsKey("page") && page !in 1..5) return false
    // include_adult may be absent or exactly "false"; "true" rejects the request.
    return !parameters.containsKey("include_adult") || parameters["include_adult"] == "false"
}
