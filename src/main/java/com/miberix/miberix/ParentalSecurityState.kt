/*
 * Holds four immutable flags that together describe the parental PIN setup.
 */
package com.miberix.miberix

data class ParentalSecurityState(
    val hasPin: Boolean,
    val isLocked: Boolean,
    val isStorageAvailable: Boolean,
    val isRecoveryRequired: Boolean
)
