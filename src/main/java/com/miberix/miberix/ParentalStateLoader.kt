/*
 * Reads the parental security state from PlaylistStorage, passing the application context.
 */
package com.miberix.miberix

import android.content.Context

internal fun loadParentalState(
    context: Context
): ParentalSecurityState {
    return PlaylistStorage.loadParentalSecurityState(context.applicationContext)
}
