/*
 * Holds an API entitlement, defaulting to inactive with state no_entitlement, and maps it to
 * ActivationEntitlement.
 */
package com.miberix.miberix

data class ApiEntitlement(
    val active: Boolean = false,
    val type: String? = null,
    val state: String = "no_entitlement",
    val startedAt: String? = null,
    val expiresAt: String? = null,
    val daysRemaining: Int = 0,
) {
    /**
     * Clamps daysRemaining at zero, so -3 becomes 0.
     */
    fun toDomain(): ActivationEntitlement {
        return ActivationEntitlement(
            active = active,
            type = type,
            state = state,
            startedAt = startedAt,
            expiresAt = expiresAt,
            daysRemaining = daysRemaining.coerceAtLeast(0),
        )
    }
}
