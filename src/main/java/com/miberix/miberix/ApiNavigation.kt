/*
 * Carries two navigation flags from the API, both defaulting to false.
 */
package com.miberix.miberix

data class ApiNavigation(
    val canEnterApp: Boolean = false,
    val showActivationSuccess: Boolean = false,
)
