/*
 * Holds a category's name, item count and sort order for a playlist and section; updatedAtMillis
 * defaults to the time of construction.
 */
package com.miberix.miberix

data class CatalogCategoryEntity(
    val playlistKey: String,
    val section: String,
    val categoryId: String,
    val categoryName: String,
    val itemCount: Int = 0,
    val sortOrder: Int = 0,
    val updatedAtMillis: Long = System.currentTimeMillis()
)
