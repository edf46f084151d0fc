/*
 * Forwards a category visibility save for one playlist section to DomCategoryVisibilityStorage and
 * returns its Boolean result unchanged.
 */
package com.miberix.miberix

import android.content.Context

internal suspend fun saveCategoryVisibility(
    context: Context,
    playlist: Playlist,
    currentCategoryVisibilitySection: DomCategoryVisibilitySection,
    hiddenCategoryIds: Set<String>
): Boolean {
    return DomCategoryVisibilityStorage.save(
        context,
        playlist,
        currentCategoryVisibilitySection,
        hiddenCategoryIds
    )
}
