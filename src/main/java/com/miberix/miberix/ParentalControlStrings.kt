package com.miberix.miberix

/**
 * Every text is required and has no default, so each caller must supply all of them. Being a data
 * class, two instances are equal only when every field matches.
 */
data class ParentalControlStrings(
    val title: String,
    val configured: String,
    val notConfigured: String,
    val enabled: String,
    val disabled: String,
    val createPin: String,
    val enableProtection: String,
    val disableProtection: String,
    val changePin: String,
    val deletePin: String,
    val close: String,
    val currentPinTitle: String,
    val currentPinDescription: String,
    val newPinTitle: String,
    val newPinDescription: String,
    val confirmPinTitle: String,
    val confirmPinDescription: String,
    val deleteKey: String,
    val validate: String,
    val cancel: String,
    val invalidPin: String,
    val incorrectPin: String,
    val pinMismatch: String,
    val saveError: String,
    val storageError: String,
    val retryLater: String,
    val pinCreated: String,
    val pinChanged: String,
    val pinDeleted: String,
    val protectionEnabled: String,
    val protectionDisabled: String,
)
