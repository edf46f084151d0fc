/*
 * Groups the hashed device identifiers with the platform, model and app version.
 */
package com.miberix.miberix

data class ActivationDeviceIdentity(
    val deviceFingerprint: String,
    val deviceRecallId: String,
    val platform: String,
    val model: String,
    val appVersion: String,
)
