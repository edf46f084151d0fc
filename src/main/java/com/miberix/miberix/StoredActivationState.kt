/*
 * Keeps an app token and link session fields together; pollAfterSeconds defaults to 5 and
 * successAcknowledged to false.
 */
package com.miberix.miberix

data class StoredActivationState(
    val appToken: String,
    val deviceId: String? = null,
    val linkSessionId: String,
    val linkCode: String? = null,
    val qrUrl: String? = null,
    val linkExpiresAt: String? = null,
    val pollAfterSeconds: Int = 5,
    val successAcknowledged: Boolean = false,
)
