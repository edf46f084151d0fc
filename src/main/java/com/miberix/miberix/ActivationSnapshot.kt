/*
 * Immutable activation state: app token, device link session with optional code, QR URL and
 * expiry, poll interval, entitlement and entry flags.
 */
package com.miberix.miberix

data class ActivationSnapshot(
    val appToken: String,
    val deviceId: String?,
    val linkSessionId: String,
    val linkCode: String?,
    val qrUrl: String?,
    val linkStatus: String,
    val linkExpiresAt: String?,
    val pollAfterSeconds: Int,
    val entitlement: ActivationEntitlement,
    val canEnterApp: Boolean,
    val showActivationSuccess: Boolean,
    val successAcknowledged: Boolean,
)
