/*
 * Saves a parental PIN together with whether protection should be enabled.
 */
package com.miberix.miberix

import android.content.Context

internal suspend fun savePinSafely(
    context: Context,
    pinToSave: String,
    shouldEnableProtection: Boolean
): Boolean {
    // Any exception thrown by storage is caught and reported as false, so it never reaches the
    // caller.
    return runCatching {
        PlaylistStorage.saveParentalPin(context, pinToSave, shouldEnableProtection)
    }.getOrDefault(false)
}
