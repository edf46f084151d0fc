/*
 * Saves the new parental lock flag and returns the storage call's Boolean result.
 */
package com.miberix.miberix

import android.content.Context

internal suspend fun saveLockState(context: Context, newLockState: Boolean): Boolean = PlaylistStorage.saveParentalLockState(context, newLockState)
