/*
 * Stores the candidate PIN through playlist storage, passing true, and returns its Boolean result.
 */
package com.miberix.miberix

import android.content.Context

internal suspend fun savePin(context: Context, candidate: String): Boolean = PlaylistStorage.saveParentalPin(context, candidate, true)
