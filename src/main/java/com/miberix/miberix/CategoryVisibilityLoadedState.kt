/*
 * Pairs the loaded categories with the set of hidden category ids.
 */
package com.miberix.miberix

internal data class CategoryVisibilityLoadedState(
    val hiddenCategoryIds: Set<String>,
    val categories: List<XtreamCategory>
)
