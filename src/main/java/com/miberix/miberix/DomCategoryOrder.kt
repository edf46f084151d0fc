/*
 * Builds the category menu by removing hidden categories with visibleCategoryMenu and then
 * applying the saved order ids.
 */
package com.miberix.miberix

fun visibleOrderedCategoryMenu(
    categories: List<XtreamCategory>,
    hiddenCategoryIds: Set<String>,
    orderIds: List<String>
): List<XtreamCategory> {
    return DomCategoryOrderStorage.orderedCategories(visibleCategoryMenu(categories, hiddenCategoryIds), orderIds)
}
