/*
 * Runs a suspending sync block, then logs and swallows any Exception it throws, with a type label
 * derived from key.
 */
package com.miberix.miberix

import android.util.Log
import java.util.concurrent.CancellationException

internal suspend fun runPremiumSync(
    block: suspend () -> Unit,
    key: String,
) {
    try {
        block()
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation still propagates.
        throw e
    } catch (e: Exception) {
        Log.e(
            "DOM_PREMIUM_SYNC",
            "Synchronisation premium echouee (${DomPremiumBackgroundSync.syncTypeLabel(key)}): ${e.message}",
            e,
        )
    }
}
