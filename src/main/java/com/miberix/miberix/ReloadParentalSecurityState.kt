/*
 * Loads the parental security state again through the same storage call as the initial load.
 */
package com.miberix.miberix

import android.content.Context

internal suspend fun reloadParentalSecurityState(context: Context): ParentalSecurityState = PlaylistStorage.loadParentalSecurityState(context)
