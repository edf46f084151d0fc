/*
 * Waits 90 ms, then requests focus on the given requester, swallowing any exception the request
 * throws.
 */
package com.miberix.miberix

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

internal suspend fun requestCloseFocusAfterDelay(
    closeFocusRequester: FocusRequester,
) {
    delay(90)
    runCatching { closeFocusRequester.requestFocus() }
}
