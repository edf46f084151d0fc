/*
 * Deletes the stored parental PIN, returning PlaylistStorage's Boolean result unchanged.
 */
package com.miberix.miberix

import android.content.Context

internal suspend fun clearParentalPin(context: Context): Boolean {
    return PlaylistStorage.deleteParentalPin(context)
}
