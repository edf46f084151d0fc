/*
 * Carries one series row; image, rating, genre and duration may be null, unlike ids and title.
 */
package com.miberix.miberix

data class CatalogSeriesIndexRow(
    val itemId: String,
    val categoryId: String,
    val title: String,
    val imageUrl: String?,
    val rating: String?,
    val genre: String?,
    val duration: String?
)
