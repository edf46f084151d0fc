/*
 * Waits nextAttempt × 1.2 s, then runs an automatic retry.
 */
package elvitor

import kotlinx.coroutines.delay

internal suspend fun ElviTorViewModel.retryAfterDelay(nextAttempt: Int) {
    delay(nextAttempt * 1_200L)
    performRetry(nextAttempt, false)
}
