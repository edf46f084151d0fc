/*
 * Decides whether a playlist source can be added by turning single validation attempts into a
 * final verdict, with retries between them. Xtream account responses and M3U content probes are
 * each classified into a PlaylistValidationAttempt. validateWithRetry maps every outcome straight
 * to a PlaylistValidationResult except RETRYABLE_FAILURE, which is retried while delays remain. An
 * M3U playlist with an embedded Xtream account is checked as an account first, and falls back to
 * the content check on content or connection failures.
 */
package com.miberix.miberix

import com.google.gson.Gson
import java.net.URI
import kotlinx.coroutines.delay
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

const val VALIDATION_CALL_TIMEOUT_SECONDS = 25L

private const val VALIDATION_RETRY_DELAY_MILLIS = 400L
/**
 * Three delays give four attempts in total.
 */
private val XTREAM_VALIDATION_RETRY_DELAYS_MILLIS = listOf(700L, 1_600L, 3_200L)
private val playlistValidationGson = Gson()
/**
 * Caps on how much of a playlist the probe reads before giving up on finding a header or entry.
 */
private const val MAX_M3U_PROBE_LINES = 10_000
private const val MAX_M3U_PROBE_CHARACTERS = 1_048_576

suspend fun validateWithSingleRetry(
    retryDelayMillis: Long = VALIDATION_RETRY_DELAY_MILLIS,
    validationAttempt: suspend () -> PlaylistValidationAttempt,
): PlaylistValidationResult {
    return validateWithRetry(
        retryDelaysMillis = listOf(retryDelayMillis),
        validationAttempt = validationAttempt,
    )
}

suspend fun validateXtreamWithRetry(
    validationAttempt: suspend () -> PlaylistValidationAttempt,
): PlaylistValidationResult {
    return validateWithRetry(
        retryDelaysMillis = XTREAM_VALIDATION_RETRY_DELAYS_MILLIS,
        validationAttempt = validationAttempt,
    )
}

suspend fun validateWithRetry(
    retryDelaysMillis: List<Long>,
    validationAttempt: suspend () -> PlaylistValidationAttempt,
): PlaylistValidationResult {
    // One attempt more than there are delays. With the Xtream list, the fourth retryable failure
    // finds no delay at index 3 and returns CONNECTION_FAILURE.
    val attemptCount = retryDelaysMillis.size + 1

    repeat(attemptCount) { attemptIndex ->
        when (validationAttempt()) {
            PlaylistValidationAttempt.VALID -> return PlaylistValidationResult.VALID
            PlaylistValidationAttempt.EXPIRED_SUBSCRIPTION -> return PlaylistValidationResult.EXPIRED_SUBSCRIPTION
            PlaylistValidationAttempt.INVALID_CREDENTIALS -> return PlaylistValidationResult.INVALID_CREDENTIALS
            PlaylistValidationAttempt.INVALID_CONTENT -> return PlaylistValidationResult.INVALID_CONTENT
            PlaylistValidationAttempt.CONNECTION_FAILURE -> return PlaylistValidationResult.CONNECTION_FAILURE
            PlaylistValidationAttempt.RETRYABLE_FAILURE -> {
                val delayMillis = retryDelaysMillis.getOrNull(attemptIndex)
                    ?: return PlaylistValidationResult.CONNECTION_FAILURE
                // A zero or negative delay retries immediately.
                if (delayMillis > 0L) delay(delayMillis)
            }
        }
    }

    return PlaylistValidationResult.CONNECTION_FAILURE
}

internal fun normalizeXtreamServerUrlOrNull(rawValue: String): String? {
    var normalized = rawValue.trim()
    if (normalized.isBlank()) return null

    if (!normalized.startsWith("http://", ignoreCase = true) &&
        !normalized.startsWith("https://", ignoreCase = true)
    ) {
        if (normalized.contains("://")) return null
        normalized = "http://$normalized"
    }

    val parsedUrl = normalized.toHttpUrlOrNull() ?: return null
    val finalEndpointIndex = parsedUrl.pathSegments.indexOfLast { it.isNotBlank() }
    val normalizedUrl = parsedUrl.newBuilder()
        .query(null)
        .fragment(null)
        .apply {
            if (finalEndpointIndex >= 0 &&
                parsedUrl.pathSegments[finalEndpointIndex].trim().lowercase() in setOf(
                    "get.php",
                    "player_api.php",
                )
            ) {
                removePathSegment(finalEndpointIndex)
            }
        }
        .build()
        .toString()
        .trimEnd('/')

    return normalizedUrl.takeIf { it.isNotBlank() }
}

internal fun classifyXtreamAccountResponse(
    httpCode: Int,
    responseBody: String,
    nowEpochSeconds: Long = System.currentTimeMillis() / 1000L,
): PlaylistValidationAttempt {
    // Malformed JSON yields a null account instead of throwing.
    val accountInfo = responseBody
        .takeIf { it.isNotBlank() }
        ?.let { runCatching { playlistValidationGson.fromJson(it, XtreamAccountInfo::class.java) }.getOrNull() }
    val userInfo = accountInfo?.user_info
    if (httpCode == 401 || httpCode == 403) {
        // Auth errors only count as bad credentials when the body confirms it
        val rejectedStatus = userInfo?.status.orEmpty().trim().lowercase()
        return if (userInfo?.auth == 0 ||
            rejectedStatus in setOf("disabled", "banned", "inactive", "invalid")
        ) {
            PlaylistValidationAttempt.INVALID_CREDENTIALS
        } else {
            PlaylistValidationAttempt.RETRYABLE_FAILURE
        }
    }
    // Covers 408, 425, 429 and any 5xx.
    if (isRetryableValidationHttpCode(httpCode)) return PlaylistValidationAttempt.RETRYABLE_FAILURE
    if (httpCode !in 200..299) return PlaylistValidationAttempt.CONNECTION_FAILURE
    // A successful status without a parsable user_info is treated as transient.
    if (responseBody.isBlank() || userInfo == null) return PlaylistValidationAttempt.RETRYABLE_FAILURE

    val status = userInfo.status.orEmpty().trim().lowercase()
    // A missing or non-numeric exp_date becomes 0, which never counts as expired. With now = 2000,
    // an exp_date of 1000 or 2000 is expired and 2001 is not.
    val expirationEpochSeconds = userInfo.exp_date?.trim()?.toLongOrNull() ?: 0L
    val expired = status == "expired" || expirationEpochSeconds in 1..nowEpochSeconds
    // Expiry is checked before the rejected statuses, so an expired account reports
    // EXPIRED_SUBSCRIPTION even if its status is also "disabled".
    if (expired) return PlaylistValidationAttempt.EXPIRED_SUBSCRIPTION
    if (status in setOf("disabled", "banned", "inactive", "invalid")) {
        return PlaylistValidationAttempt.INVALID_CREDENTIALS
    }

    // A null auth, or any value other than 0 or 1, is retried.
    return when (userInfo.auth) {
        1 -> PlaylistValidationAttempt.VALID
        0 -> PlaylistValidationAttempt.INVALID_CREDENTIALS
        else -> PlaylistValidationAttempt.RETRYABLE_FAILURE
    }
}

internal fun parseM3uHttpUrlOrNull(value: String): HttpUrl? {
    return value.trim().toHttpUrlOrNull()
        ?.takeIf { it.scheme.equals("http", true) || it.scheme.equals("https", true) }
}

internal suspend fun validateM3uPlaylistForAddition(
    playlist: Playlist,
    validateContent: suspend (String) -> PlaylistValidationResult = M3uPlaylistValidator::validate,
    validateXtream: suspend (Playlist) -> PlaylistValidationResult = XtreamApi::validateAccountForAddition,
): PlaylistValidationResult {
    val apiPlaylist = embeddedXtreamApiPlaylistOrNull(playlist)
    if (apiPlaylist == null) return validateContent(playlist.server)

    // Account-level verdicts are final. Content or connection problems on the Xtream side still
    // let the raw playlist URL be checked.
    return when (val xtreamResult = validateXtream(apiPlaylist)) {
        PlaylistValidationResult.VALID,
        PlaylistValidationResult.EXPIRED_SUBSCRIPTION,
        PlaylistValidationResult.INVALID_CREDENTIALS,
            -> xtreamResult

        PlaylistValidationResult.INVALID_CONTENT,
        PlaylistValidationResult.CONNECTION_FAILURE,
            -> validateContent(playlist.server)
    }
}

/**
 * Scans lines until the first meaningful one decides. Any line starting with #EXTM3U, or a
 * plausible media location, is accepted.
 */
internal fun classifyM3uProbe(
    lines: Sequence<String>,
    playlistUrl: HttpUrl,
): PlaylistValidationAttempt {
    var sawAdditionalDirective = false
    var probedCharacters = 0

    lines.forEachIndexed { index, line ->
        probedCharacters += line.length
        // The index includes blank and directive lines, and the character count excludes line
        // breaks. Both limits apply before a line is inspected.
        if (index >= MAX_M3U_PROBE_LINES || probedCharacters > MAX_M3U_PROBE_CHARACTERS) {
            return PlaylistValidationAttempt.INVALID_CONTENT
        }
        // Strips a byte-order mark so a header at the start of a file is still recognised.
        val accepted = line.trim().removePrefix("\uFEFF").trim()
        if (accepted.isBlank()) return@forEachIndexed
        if (accepted.startsWith("#EXTM3U", ignoreCase = true)) {
            return PlaylistValidationAttempt.VALID
        }
        // Other directives before a header are skipped but remembered.
        if (accepted.startsWith("#")) {
            sawAdditionalDirective = true
            return@forEachIndexed
        }
        return if (isPlausibleM3uMediaLocation(accepted, playlistUrl)) {
            PlaylistValidationAttempt.VALID
        } else {
            PlaylistValidationAttempt.INVALID_CONTENT
        }
    }

    // Input that held only directives is rejected. Empty or all-blank input may be a transient
    // short read, so it is retried.
    return if (sawAdditionalDirective) PlaylistValidationAttempt.INVALID_CONTENT
    else PlaylistValidationAttempt.RETRYABLE_FAILURE
}

internal fun isPlausibleM3uMediaLocation(value: String, playlistUrl: HttpUrl): Boolean {
    // Overlong values and characters typical of HTML or binary responses are rejected before any
    // parsing.
    if (value.length > 4_096 || value.any { it == '<' || it == '>' || it == '\u0000' }) {
        return false
    }
    if (value.toHttpUrlOrNull() != null) return true

    // URI throws on invalid syntax, which becomes a null scheme here.
    val scheme = runCatching { URI(value).scheme?.lowercase() }.getOrNull()
    if (scheme in setOf("rtmp", "rtmps", "rtsp", "rtsps", "udp", "rtp", "mms", "mmsh")) {
        return true
    }
    // A bare word such as "hello" is rejected. A value like "stream.ts" passes if it resolves
    // against the playlist URL.
    if (!value.any { it == '/' || it == '.' || it == '?' }) return false
    return playlistUrl.resolve(value) != null
}

internal fun isRetryableValidationHttpCode(code: Int): Boolean {
    return code == 408 || code == 425 || code == 429 || code in 500..599
}
