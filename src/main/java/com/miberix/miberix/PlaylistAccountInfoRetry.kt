/*
 * Calls an account-info loader up to four times with growing waits between attempts.
 */
package com.miberix.miberix

import kotlinx.coroutines.delay

// The same waits as the Xtream account validation: four attempts, at most 5.5 s of waiting.
private val PLAYLIST_ACCOUNT_INFO_RETRY_DELAYS_MILLIS = listOf(700L, 1_600L, 3_200L)

/**
 * Runs block until it gives an account, waiting between attempts; null when every attempt gave
 * none. getAccountInfo reports every failure as null, so null is what is retried.
 */
suspend fun loadPlaylistAccountInfoWithRetry(
    block: suspend () -> XtreamAccountInfo?,
): XtreamAccountInfo? {
    repeat(PLAYLIST_ACCOUNT_INFO_RETRY_DELAYS_MILLIS.size + 1) { attemptIndex ->
        block()?.let { return it }
        // After the fourth attempt getOrNull(3) is null, so it returns without a last wait: 700,
        // 1,600 and 3,200 ms in all.
        val delayMillis = PLAYLIST_ACCOUNT_INFO_RETRY_DELAYS_MILLIS.getOrNull(attemptIndex) ?: return null
        delay(delayMillis)
    }
    return null
}
