/*
 * Pairs a category id with the number of items counted in it.
 */
package com.miberix.miberix

data class CatalogCategoryCount(
    val categoryId: String,
    val itemCount: Int
)
