/*
 * Immutable snapshot of a section preparation's display state.
 */
package com.miberix.miberix

internal data class DomSectionPreparationUiState(
    val title: String,
    val statusLabel: String,
    val itemCount: Int = 0,
    val itemLabel: String = "",
    val isSuccess: Boolean = false,
    val isError: Boolean = false,
    val isWaitingForBackgroundSync: Boolean = false,
    val isSubscriptionExpired: Boolean = false
)
