/*
 * Calls onAddPlaylistClick after 120 ms unless cancelled during the delay.
 */
package com.miberix.miberix

import kotlinx.coroutines.delay

internal suspend fun addPlaylistAfterDelay(onAddPlaylistClick: () -> Unit) {
    delay(120)
    onAddPlaylistClick()
}
