/*
 * Checks a submitted PIN against the stored one through PlaylistStorage.
 */
package com.miberix.miberix

import android.content.Context

internal suspend fun verifyPinSafely(
    context: Context,
    submittedPin: String
): ParentalPinVerificationResult {
    return runCatching {
        PlaylistStorage.verifyParentalPin(context, submittedPin)
    }.getOrElse {
        // Any exception during verification becomes a STORAGE_ERROR result, so callers get a
        // status instead of an exception.
        ParentalPinVerificationResult(ParentalPinVerificationStatus.STORAGE_ERROR)
    }
}
