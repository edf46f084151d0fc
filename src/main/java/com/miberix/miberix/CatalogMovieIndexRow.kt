/*
 * Carries one movie row's ids, title, optional image URL and container extension.
 */
package com.miberix.miberix

data class CatalogMovieIndexRow(
    val itemId: String,
    val categoryId: String,
    val title: String,
    val imageUrl: String?,
    val containerExtension: String
)
