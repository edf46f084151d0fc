/*
 * Pairs a PIN check status with an optional retry delay, zero by default.
 */
package com.miberix.miberix

data class ParentalPinVerificationResult(
    val status: ParentalPinVerificationStatus,
    val retryAfterMillis: Long = 0L,
)
