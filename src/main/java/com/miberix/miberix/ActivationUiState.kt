/*
 * Activation screen state whose defaults describe the first load: loading, status "initializing",
 * INFO tone, no link code or QR, and entry blocked.
 */
package com.miberix.miberix

/**
 * As a data class, updates go through copy, which keeps the unchanged fields.
 */
data class ActivationUiState(
    val isLoading: Boolean = true,
    val isBusy: Boolean = false,
    val isStartupCheck: Boolean = false,
    val linkCode: String? = null,
    val qrUrl: String? = null,
    val linkStatus: String = "initializing",
    val statusLabel: String = "Connexion au serveur...",
    val statusTone: ActivationTone = ActivationTone.INFO,
    val entitlement: ActivationEntitlement = ActivationEntitlement(),
    val canEnterApp: Boolean = false,
    val showCelebration: Boolean = false,
    val message: String? = null,
    val pollAfterSeconds: Int = 5,
)
