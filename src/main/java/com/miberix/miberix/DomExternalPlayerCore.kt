/*
 * Pure helpers for external playback: a preference key for each playback kind, a stream URI check,
 * and a log-safe descriptor that keeps only the scheme.
 */
package com.miberix.miberix

import java.net.URI
import java.util.Locale

fun externalPlayerPreferenceKey(playbackKind: DomPlaybackKind): String {
    return "preferred_external_player_v1:${playbackKind.storageValue}"
}

/**
 * Checks run in order and the first failure wins, so an over-long string reports TOO_LONG even if
 * it also holds control characters; surrounding whitespace is trimmed first.
 */
fun validateExternalStreamUri(rawUri: String): DomExternalStreamValidation {
    val normalizedUri = rawUri.trim()
    if (normalizedUri.isEmpty()) return DomExternalStreamValidation.EMPTY
    if (normalizedUri.length > 8192) {
        return DomExternalStreamValidation.TOO_LONG
    }
    if (normalizedUri.any { character -> character < ' ' || character == '\u007f' }) {
        return DomExternalStreamValidation.CONTROL_CHARACTER
    }

    val parsed = runCatching { URI(normalizedUri) }.getOrNull()
        ?: return DomExternalStreamValidation.MALFORMED
    val scheme = parsed.scheme.orEmpty().lowercase(Locale.ROOT)
    if (scheme != "http" && scheme != "https") {
        return DomExternalStreamValidation.UNSUPPORTED_SCHEME
    }
    if (parsed.host.isNullOrBlank()) {
        return DomExternalStreamValidation.MISSING_HOST
    }

    return DomExternalStreamValidation.VALID
}

fun redactedExternalStreamDescriptor(rawUri: String): String {
    val scheme = runCatching { URI(rawUri.trim()).scheme.orEmpty().lowercase(Locale.ROOT) }
        .getOrDefault("")
    return if (scheme == "http" || scheme == "https") {
        "$scheme://<redacted>"
    } else {
        "<redacted>"
    }
}
