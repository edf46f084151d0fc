/*
 * Loads the parental security state through the application context.
 */
package com.miberix.miberix

import android.content.Context

internal suspend fun parentalState(context: Context): ParentalSecurityState {
    return PlaylistStorage.loadParentalSecurityState(context.applicationContext)
}
