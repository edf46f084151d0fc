package com.miberix.miberix

import android.content.Context

/**
 * Storage receives the application context, never the caller's own context.
 */
private suspend fun loadParentalState(context: Context): ParentalSecurityState =
    PlaylistStorage.loadParentalSecurityState(context.applicationContext)
