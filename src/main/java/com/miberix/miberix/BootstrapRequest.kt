/*
 * Carries the device fingerprint, recall id, platform, model and app version; fingerprintVersion
 * defaults to 1.
 */
package com.miberix.miberix

data class BootstrapRequest(
    val deviceFingerprint: String,
    val deviceRecallId: String,
    val fingerprintVersion: Int = 1,
    val platform: String,
    val model: String,
    val appVersion: String,
)
