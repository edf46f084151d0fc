/*
 * Lists the possible outcomes of checking an entered parental PIN.
 */
package com.miberix.miberix

enum class ParentalPinVerificationStatus {
    VERIFIED,
    INCORRECT,
    RETRY_LATER,
    INVALID_FORMAT,
    STORAGE_ERROR
}
