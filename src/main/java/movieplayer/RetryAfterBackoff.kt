package movieplayer

import kotlinx.coroutines.delay

// Relance différée : l'attente croît avec le numéro de tentative.
internal suspend fun VodPlayerViewModel.retryAfterDelay(nextAttempt: Int) {
    // The wait grows linearly, so attempt 3 waits 3600 ms.
    delay(nextAttempt * 1200L)
    performRetry(nextAttempt, false)
}
