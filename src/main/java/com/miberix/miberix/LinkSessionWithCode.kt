/*
 * Newly created link session with its code and qrUrl, where pollAfterSeconds defaults to 5.
 */
package com.miberix.miberix

data class LinkSessionWithCode(
    val id: String,
    val code: String,
    val qrUrl: String,
    val status: String,
    val expiresAt: String? = null,
    val pollAfterSeconds: Int = 5,
)
