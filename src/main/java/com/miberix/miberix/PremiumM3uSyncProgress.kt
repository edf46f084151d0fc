/*
 * Holds M3U sync counts for categories and channels, plus a status label.
 */
package com.miberix.miberix

data class PremiumM3uSyncProgress(
    val categories: Int,
    val channels: Int,
    val statusLabel: String,
)
