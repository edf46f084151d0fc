/*
 * Filters a category list against a set of hidden ids and translates a selected position between
 * the full list and the filtered menu. Positions are matched by trimmed category id, while
 * blank-id categories are matched by identity and then by their n-th equal occurrence. A key
 * builder gives the preferences key for the hidden ids.
 */
package com.miberix.miberix

/**
 * Drops nulls and blanks after trimming, keeping first-seen order in a linked set.
 */
fun normalizeHiddenCategoryIds(categoryIds: Iterable<String?>): Set<String> =
    categoryIds.mapNotNullTo(linkedSetOf()) { it?.trim()?.takeIf(String::isNotEmpty) }

fun visibleCategoryMenu(
    categories: List<XtreamCategory>,
    hiddenCategoryIds: Set<String>
): List<XtreamCategory> {
    val hidden = normalizeHiddenCategoryIds(hiddenCategoryIds)
    val seen = mutableSetOf<String>()
    return categories.filter { category ->
        val id = category.category_id.trim()
        // Blank-id categories always stay visible. Among the rest, hidden ids are dropped and only
        // the first category for each id is kept.
        id.isEmpty() || (id !in hidden && seen.add(id))
    }
}

fun rawCategoryIndexForMenuIndex(
    categories: List<XtreamCategory>,
    menuCategories: List<XtreamCategory>,
    menuIndex: Int
): Int {
    // Returns -1 for an out-of-range menu index or when nothing matches.
    val selected = menuCategories.getOrNull(menuIndex) ?: return -1
    val selectedId = selected.category_id.trim()
    categories.indexOfFirst { category ->
        if (selectedId.isNotEmpty()) category.category_id.trim() == selectedId else category === selected
    }.takeIf { it >= 0 }?.let { return it }

    if (selectedId.isEmpty()) {
        // Without an id, match by the n-th equal occurrence in the other list.
        val occurrence = menuCategories.take(menuIndex + 1).count { it == selected } - 1
        var matches = -1
        categories.forEachIndexed { index, category ->
            if (category == selected) {
                matches++
                if (matches == occurrence) return index
            }
        }
    }
    return -1
}

fun menuCategoryIndexForRawIndex(
    categories: List<XtreamCategory>,
    menuCategories: List<XtreamCategory>,
    rawIndex: Int
): Int {
    // Mirror of rawCategoryIndexForMenuIndex with the two lists swapped, with the same -1 cases.
    val selected = categories.getOrNull(rawIndex) ?: return -1
    val selectedId = selected.category_id.trim()
    menuCategories.indexOfFirst { category ->
        if (selectedId.isNotEmpty()) category.category_id.trim() == selectedId else category === selected
    }.takeIf { it >= 0 }?.let { return it }

    if (selectedId.isEmpty()) {
        // Without an id, match by the n-th equal occurrence in the other list.
        val occurrence = categories.take(rawIndex + 1).count { it == selected } - 1
        var matches = -1
        menuCategories.forEachIndexed { index, category ->
            if (category == selected) {
                matches++
                if (matches == occurrence) return index
            }
        }
    }
    return -1
}

/**
 * A blank cache key maps to "default_playlist", as in the order storage keys.
 */
fun categoryVisibilityPreferenceKey(
    playlistCacheKey: String,
    section: DomCategoryVisibilitySection
): String = "hidden_category_ids_v1:${section.storageValue}:${playlistCacheKey.trim().ifBlank { "default_playlist" }}"
