package com.miberix.miberix

/**
 * Pairs a category id with its name for the rows of CategoryVisibilityDialog.
 */
internal data class CategoryVisibilityDialogItem(
    val categoryId: String,
    val categoryName: String
)
