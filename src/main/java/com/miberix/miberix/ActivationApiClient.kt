/*
 * Wraps the activation and device-playlist HTTP API in suspend functions that each build one
 * OkHttp request and return the decoded payload. Every public method switches to Dispatchers.IO
 * and builds a Request with JSON Accept and User-Agent headers. All but bootstrap also send a
 * Bearer token, and path values go through encodePathSegment. The request then goes to execute,
 * which either throws an ActivationApiException for a non-2xx status or uses Gson to decode the
 * body into an envelope class. The caller then unwraps the envelope's data field and turns a
 * missing payload into an IOException, so callers never receive null.
 */
package com.miberix.miberix

import com.google.gson.Gson
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * All collaborators are constructor parameters, so another host, Gson instance or client can be
 * injected. In the default client, callTimeout caps the whole call at 25 seconds, covering
 * connecting, writing, reading and any retry that retryOnConnectionFailure triggers.
 */
class ActivationApiClient(
    private val baseUrl: String = "https://api.media-activation.example",
    private val gson: Gson = Gson(),
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .callTimeout(25, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()
) {
    /**
     * Shared by every method that sends a body, so all payloads are labelled as UTF-8 JSON.
     */
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * The only call here without an Authorization header. The serialized request is posted, and a
     * response whose envelope has no data fails with IOException instead of returning null.
     */
    suspend fun bootstrap(body: BootstrapRequest): BootstrapData = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(url("/v1/bootstrap"))
            .post(gson.toJson(body).toRequestBody(jsonMediaType))
            .header("Accept", "application/json")
            .header("User-Agent", "DF-PLAYER-PRO-TV-TEST/1.0.5")
            .build()

        execute(request, BootstrapEnvelope::class.java).data
            ?: throw IOException("Réponse bootstrap incomplète.")
    }

    /**
     * Posts an empty JSON object because the endpoint needs no fields beyond the token. The result
     * sits two levels deep, and it throws if either data or data.linkSession is null.
     */
    suspend fun createLinkSession(appToken: String): LinkSessionWithCode = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(url("/v1/link-sessions"))
            .post("{}".toRequestBody(jsonMediaType))
            .header("Authorization", "Bearer $appToken")
            .header("Accept", "application/json")
            .header("User-Agent", "DF-PLAYER-PRO-TV-TEST/1.0.5")
            .build()

        execute(request, LinkCreateEnvelope::class.java).data?.linkSession
            ?: throw IOException("Réponse de liaison incomplète.")
    }

    /**
     * The session id is encoded as a single path segment, so a value such as "a b/c" becomes
     * "a%20b%2Fc" and cannot change the route.
     */
    suspend fun getLinkSession(appToken: String, sessionId: String): LinkStatusData = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(url("/v1/link-sessions/${encodePathSegment(sessionId)}"))
            .get()
            .header("Authorization", "Bearer $appToken")
            .header("Accept", "application/json")
            .header("User-Agent", "DF-PLAYER-PRO-TV-TEST/1.0.5")
            .build()

        execute(request, LinkStatusEnvelope::class.java).data
            ?: throw IOException("État de liaison incomplet.")
    }

    /**
     * Returns the same DevicePlaylistSyncData type as the create, update and delete calls below,
     * all of which share the sync path prefix.
     */
    suspend fun getDevicePlaylists(appToken: String): DevicePlaylistSyncData = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(url("/v1/device-playlists/sync"))
            .get()
            .header("Authorization", "Bearer $appToken")
            .header("Accept", "application/json")
            .header("User-Agent", "DF-PLAYER-PRO-TV-TEST/1.0.5")
            .build()

        execute(request, DevicePlaylistSyncEnvelope::class.java).data
            ?: throw IOException("Réponse de synchronisation des listes incomplète.")
    }

    /**
     * Creation posts to the collection path, while update and delete address one playlist by its
     * encoded id under that path.
     */
    suspend fun createDevicePlaylist(appToken: String, body: DevicePlaylistWriteRequest): DevicePlaylistSyncData = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(url("/v1/device-playlists/sync"))
            .post(gson.toJson(body).toRequestBody(jsonMediaType))
            .header("Authorization", "Bearer $appToken")
            .header("Accept", "application/json")
            .header("User-Agent", "DF-PLAYER-PRO-TV-TEST/1.0.5")
            .build()

        execute(request, DevicePlaylistSyncEnvelope::class.java).data
            ?: throw IOException("Réponse d'ajout de liste incomplète.")
    }

    /**
     * Uses PUT with the full write body on the playlist's own path, reusing the same request type
     * as creation.
     */
    suspend fun updateDevicePlaylist(appToken: String, playlistId: String, body: DevicePlaylistWriteRequest): DevicePlaylistSyncData = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(url("/v1/device-playlists/sync/${encodePathSegment(playlistId)}"))
            .put(gson.toJson(body).toRequestBody(jsonMediaType))
            .header("Authorization", "Bearer $appToken")
            .header("Accept", "application/json")
            .header("User-Agent", "DF-PLAYER-PRO-TV-TEST/1.0.5")
            .build()

        execute(request, DevicePlaylistSyncEnvelope::class.java).data
            ?: throw IOException("Réponse de modification de liste incomplète.")
    }

    /**
     * Sends a JSON body with DELETE, which OkHttp's delete(RequestBody) overload allows.
     */
    suspend fun deleteDevicePlaylist(appToken: String, playlistId: String, body: DevicePlaylistDeleteRequest): DevicePlaylistSyncData = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(url("/v1/device-playlists/sync/${encodePathSegment(playlistId)}"))
            .delete(gson.toJson(body).toRequestBody(jsonMediaType))
            .header("Authorization", "Bearer $appToken")
            .header("Accept", "application/json")
            .header("User-Agent", "DF-PLAYER-PRO-TV-TEST/1.0.5")
            .build()

        execute(request, DevicePlaylistSyncEnvelope::class.java).data
            ?: throw IOException("Réponse de suppression de liste incomplète.")
    }

    /**
     * Posts the serialized status report and returns the server's DevicePlaylistRuntimeStatusData,
     * failing with IOException when data is absent.
     */
    suspend fun reportDevicePlaylistRuntimeStatus(appToken: String, body: DevicePlaylistRuntimeStatusRequest): DevicePlaylistRuntimeStatusData = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(url("/v1/device-playlists/runtime-status"))
            .post(gson.toJson(body).toRequestBody(jsonMediaType))
            .header("Authorization", "Bearer $appToken")
            .header("Accept", "application/json")
            .header("User-Agent", "DF-PLAYER-PRO-TV-TEST/1.0.5")
            .build()

        execute(request, DevicePlaylistRuntimeStatusEnvelope::class.java).data
            ?: throw IOException("Réponse de statut des listes incomplète.")
    }

    /**
     * This call and the decision call below send a User-Agent string without the TEST suffix that
     * the playlist sync calls use.
     */
    suspend fun getPendingPlaylistPinReset(appToken: String): PlaylistPinResetData = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(url("/v1/device-playlists/pin-reset-requests/pending"))
            .get()
            .header("Authorization", "Bearer $appToken")
            .header("Accept", "application/json")
            .header("User-Agent", "DF-PLAYER-PRO-TV/1.0.5")
            .build()

        execute(request, PlaylistPinResetEnvelope::class.java).data
            ?: throw IOException("Réponse de réinitialisation PIN incomplète.")
    }

    /**
     * The body is built from a one-entry map, so Gson emits {"decision":"confirm"} when confirm is
     * true and {"decision":"reject"} otherwise.
     */
    suspend fun decidePlaylistPinReset(appToken: String, resetId: String, confirm: Boolean): PlaylistPinResetData = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(url("/v1/device-playlists/pin-reset-requests/${encodePathSegment(resetId)}/decision"))
            .post(gson.toJson(mapOf("decision" to if (confirm) "confirm" else "reject")).toRequestBody(jsonMediaType))
            .header("Authorization", "Bearer $appToken")
            .header("Accept", "application/json")
            .header("User-Agent", "DF-PLAYER-PRO-TV/1.0.5")
            .build()

        execute(request, PlaylistPinResetEnvelope::class.java).data
            ?: throw IOException("Décision de réinitialisation PIN incomplète.")
    }

    /**
     * Playlist id and section are encoded separately into two path segments, so a slash in either
     * value stays inside its own segment.
     */
    suspend fun saveDevicePlaylistCategoryCustomization(
        appToken: String,
        playlistId: String,
        section: String,
        body: DevicePlaylistCategoryCustomizationRequest
    ): DevicePlaylistCategoryCustomizationData = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(url("/v1/device-playlists/category-customizations/sync/${encodePathSegment(playlistId)}/${encodePathSegment(section)}"))
            .put(gson.toJson(body).toRequestBody(jsonMediaType))
            .header("Authorization", "Bearer $appToken")
            .header("Accept", "application/json")
            .header("User-Agent", "DF-PLAYER-PRO/1.0.5")
            .build()

        execute(request, DevicePlaylistCategoryCustomizationEnvelope::class.java).data
            ?: throw IOException("Réponse de synchronisation des catégories incomplète.")
    }

    /**
     * Uses the same path as the save call but sends a bodiless DELETE.
     */
    suspend fun resetDevicePlaylistCategoryCustomization(
        appToken: String,
        playlistId: String,
        section: String
    ): DevicePlaylistCategoryCustomizationData = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(url("/v1/device-playlists/category-customizations/sync/${encodePathSegment(playlistId)}/${encodePathSegment(section)}"))
            .delete()
            .header("Authorization", "Bearer $appToken")
            .header("Accept", "application/json")
            .header("User-Agent", "DF-PLAYER-PRO/1.0.5")
            .build()

        execute(request, DevicePlaylistCategoryCustomizationEnvelope::class.java).data
            ?: throw IOException("Réponse de réinitialisation des catégories incomplète.")
    }

    /**
     * Makes a blocking call, so it relies on every caller having already moved to Dispatchers.IO.
     * The use block closes the response on every path, including throws, and the body is read once
     * as a string before any branch.
     */
    private fun <T> execute(request: Request, responseClass: Class<T>): T {
        client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            // isSuccessful covers status codes 200 to 299; anything else, redirects left
            // unfollowed included, becomes an ActivationApiException.
            if (!response.isSuccessful) {
                // runCatching absorbs Gson's exception on non-JSON bodies such as HTML error
                // pages. A blank body makes fromJson return null, and both cases leave apiError
                // null.
                val apiError = runCatching { gson.fromJson(body, ApiErrorEnvelope::class.java) }.getOrNull()?.error
                // Each field falls back independently: for a 503 with an unparseable body, apiCode
                // is "http_503" and the message embeds 503. A body that parses but lacks a code
                // keeps its message and still gets "http_503".
                throw ActivationApiException(
                    httpStatus = response.code,
                    apiCode = apiError?.code ?: "http_${response.code}",
                    message = apiError?.message ?: "Le serveur a refusé la requête (${response.code}).",
                    details = apiError?.details
                )
            }
            // A successful response with no content, such as a 204, is treated as a failure
            // because every caller needs an envelope.
            if (body.isBlank()) throw IOException("Réponse vide du serveur.")
            // Absent JSON fields decode to null, which the public methods then turn into their
            // specific IOException. Malformed JSON propagates as Gson's own exception.
            return gson.fromJson(body, responseClass)
        }
    }

    /**
     * Trailing slashes are stripped so a base ending in "/" joined with a path starting with "/"
     * yields one separator. Every path passed in here starts with "/".
     */
    private fun url(path: String): String = baseUrl.trimEnd('/') + path

    // URLEncoder uses form encoding, so spaces become '+' and must be turned into %20 for a path segment.
    private fun encodePathSegment(value: String): String = URLEncoder.encode(value, Charsets.UTF_8.name()).replace("+", "%20")
}
