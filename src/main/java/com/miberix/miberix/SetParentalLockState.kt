/*
 * Persists the parental lock's on/off state and returns PlaylistStorage's Boolean result.
 */
package com.miberix.miberix

import android.content.Context

internal suspend fun setParentalLockState(
    context: Context,
    newEnabledState: Boolean
): Boolean {
    return PlaylistStorage.saveParentalLockState(context, newEnabledState)
}
