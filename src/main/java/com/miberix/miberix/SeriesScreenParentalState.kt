/*
 * Reads the stored parental security state through the application context.
 */
package com.miberix.miberix

import android.content.Context

internal suspend fun seriesScreenParentalState(
    context: Context
): ParentalSecurityState {
    return PlaylistStorage.loadParentalSecurityState(context.applicationContext)
}
