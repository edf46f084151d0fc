/*
 * Checks a candidate PIN against storage and returns the verification result as given.
 */
package com.miberix.miberix

import android.content.Context

internal suspend fun verifyPin(context: Context, candidate: String): ParentalPinVerificationResult = PlaylistStorage.verifyParentalPin(context, candidate)
