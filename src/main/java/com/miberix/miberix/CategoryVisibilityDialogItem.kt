package com.miberix.miberix

/**
 * Private, so it is visible only within this file; it pairs a category id with its name.
 */
private data class CategoryVisibilityDialogItem(
    val categoryId: String,
    val categoryName: String
)
