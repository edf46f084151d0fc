/*
 * Loads the parental security state from playlist storage, suspending until the read completes.
 */
package com.miberix.miberix

import android.content.Context

internal suspend fun loadParentalSecurityState(context: Context): ParentalSecurityState = PlaylistStorage.loadParentalSecurityState(context)
