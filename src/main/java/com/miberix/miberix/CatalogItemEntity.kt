/*
 * Immutable record of one catalog entry under a playlist key, section and category, plus optional
 * metadata.
 */
package com.miberix.miberix

/**
 * copy() keeps the old updatedAtMillis unless a new one is passed.
 */
data class CatalogItemEntity(
    val playlistKey: String,
    val section: String,
    val itemId: String,
    val categoryId: String,
    val title: String,
    val imageUrl: String? = null,
    val streamUrl: String = "",
    val containerExtension: String = "",
    val rating: String? = null,
    val year: String? = null,
    val genre: String? = null,
    val duration: String? = null,
    val sortOrder: Int = 0,
    val updatedAtMillis: Long = System.currentTimeMillis()
)
