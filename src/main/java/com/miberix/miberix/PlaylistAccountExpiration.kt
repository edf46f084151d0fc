/*
 * Keeps each playlist's last known account expiration and expired flag in SharedPreferences, and
 * decides from these values and fresh provider answers whether the account has expired and which
 * PlaylistAccountState it has. The keys are a prefix plus domCacheKey(playlist), so playlists with
 * the same cache key share entries. Writes go through apply, which queues them, so a read straight
 * after a save sees the new value in memory. The two checks treat an expiration of 0 as unknown.
 */
package com.miberix.miberix

import android.content.Context

// The IPTV account's last known expiration (Unix seconds, 0 = unknown) and whether the provider
// reported it expired, kept per playlist so a section can be blocked without a new account check.
private const val ACCOUNT_PREFS_NAME = "dom_player_pro"
/**
 * The stored key is this prefix followed by domCacheKey of the playlist.
 */
private const val ACCOUNT_EXPIRATION_PREFIX = "account_expiration_"
private const val ACCOUNT_EXPIRED_PREFIX = "account_expired_"

/**
 * Statuses the provider gives an account that can no longer be used, as PlaylistValidation reads
 * them.
 */
private val refusedAccountStatuses = setOf("disabled", "banned", "inactive", "invalid")

private fun accountPreferences(context: Context) =
    context.applicationContext.getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE)

/**
 * Returns 0 when nothing is stored, the same as an unknown expiration.
 */
fun loadPersistedAccountExpiration(context: Context, playlist: Playlist): Long =
    accountPreferences(context).getLong(ACCOUNT_EXPIRATION_PREFIX + domCacheKey(playlist), 0L)

/**
 * A check that returned no expiration stores 0, so an older date is not kept for it.
 */
fun savePersistedAccountExpiration(context: Context, playlist: Playlist, expirationTimestamp: Long) {
    // A negative timestamp is stored as 0. For example, -5 is saved as 0 and reads back as
    // unknown.
    accountPreferences(context).edit()
        .putLong(ACCOUNT_EXPIRATION_PREFIX + domCacheKey(playlist), expirationTimestamp.coerceAtLeast(0L))
        .apply()
}

/**
 * Defaults to false, so a playlist that was never checked is not blocked.
 */
fun loadPersistedExpiredStatus(context: Context, playlist: Playlist): Boolean =
    accountPreferences(context).getBoolean(ACCOUNT_EXPIRED_PREFIX + domCacheKey(playlist), false)

fun savePersistedExpiredStatus(context: Context, playlist: Playlist, expired: Boolean) {
    accountPreferences(context).edit()
        .putBoolean(ACCOUNT_EXPIRED_PREFIX + domCacheKey(playlist), expired)
        .apply()
}

/**
 * Expired when the provider says so or when a known expiration (1..now) has passed; 0 means none.
 */
fun isPlaylistAccountExpired(
    status: String?,
    expirationTimestamp: Long,
    nowSeconds: Long = System.currentTimeMillis() / 1000L
): Boolean {
    // The status is trimmed and compared without case, so " EXPIRED " counts. An expiration equal
    // to the current second also counts as passed.
    return status.orEmpty().trim().equals("expired", ignoreCase = true) ||
        expirationTimestamp in 1..nowSeconds
}

/**
 * A section stays closed while the stored flag says expired, or the current status or expiration
 * does.
 */
fun shouldBlockSectionAccessForExpiration(
    persistedExpired: Boolean,
    currentStatus: String?,
    currentExpiration: Long,
    nowSeconds: Long
): Boolean {
    // A stored true blocks the section even when the current status is fine; only saving false
    // lifts it.
    return persistedExpired || isPlaylistAccountExpired(currentStatus, currentExpiration, nowSeconds)
}

/**
 * Only an Xtream account has a state to read. Expiry wins over the other answers; an account the
 * provider refuses is OFFLINE, and one not (yet) answered for is UNAVAILABLE.
 */
fun resolvePlaylistAccountState(
    isXtream: Boolean,
    authenticated: Int,
    accountStatus: String?,
    expirationTimestamp: Long,
    hasServerExpiredMarker: Boolean
): PlaylistAccountState {
    if (!isXtream) return PlaylistAccountState.UNAVAILABLE
    // This check uses the default current time.
    if (hasServerExpiredMarker || isPlaylistAccountExpired(accountStatus, expirationTimestamp)) {
        return PlaylistAccountState.EXPIRED
    }
    val status = accountStatus.orEmpty().trim().lowercase()
    return when {
        // Refusal is checked before authentication. authenticated 1 with status "Banned" gives
        // OFFLINE, and any value other than 0 or 1 with an accepted status gives UNAVAILABLE.
        authenticated == 0 || status in refusedAccountStatuses -> PlaylistAccountState.OFFLINE
        authenticated == 1 -> PlaylistAccountState.VALID
        else -> PlaylistAccountState.UNAVAILABLE
    }
}
