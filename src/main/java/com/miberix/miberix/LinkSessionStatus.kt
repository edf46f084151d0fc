/*
 * Link session status in which only id and status are required, while the timestamps and
 * entitlementType default to null.
 */
package com.miberix.miberix

data class LinkSessionStatus(
    val id: String,
    val status: String,
    val expiresAt: String? = null,
    val activatedAt: String? = null,
    val claimedAt: String? = null,
    val entitlementType: String? = null,
)
