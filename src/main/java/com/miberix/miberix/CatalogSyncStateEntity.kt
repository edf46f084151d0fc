/*
 * Tracks a playlist section's sync run; defaults give status "idle", zero timestamps and no error
 * message.
 */
package com.miberix.miberix

data class CatalogSyncStateEntity(
    val playlistKey: String,
    val section: String,
    val status: String = "idle",
    val lastStartedAtMillis: Long = 0L,
    val lastFinishedAtMillis: Long = 0L,
    val errorMessage: String? = null
)
