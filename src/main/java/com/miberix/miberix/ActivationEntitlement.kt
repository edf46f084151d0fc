/*
 * Holds entitlement status; its defaults mean inactive, "no_entitlement", no dates and zero days.
 */
package com.miberix.miberix

data class ActivationEntitlement(
    val active: Boolean = false,
    val type: String? = null,
    val state: String = "no_entitlement",
    val startedAt: String? = null,
    val expiresAt: String? = null,
    val daysRemaining: Int = 0,
)
