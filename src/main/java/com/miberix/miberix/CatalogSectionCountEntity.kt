/*
 * Stores a playlist section's item total, stamped with construction time when no timestamp is
 * given.
 */
package com.miberix.miberix

data class CatalogSectionCountEntity(
    val playlistKey: String,
    val section: String,
    val totalCount: Int = 0,
    val updatedAtMillis: Long = System.currentTimeMillis()
)
