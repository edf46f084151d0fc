/*
 * Renders one category row of a visibility list from its index. Whether the category is hidden
 * comes from a shared draft set, not from the item itself. The row's D-pad focus is chained to its
 * neighbours. Clicks toggle the category in the draft, and focusing a row records its index, so
 * every edit stays in the MutableState holders the caller passes in.
 */
package com.miberix.miberix

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color

private class CategoryVisibilityItemContent(
    private val items: List<CategoryVisibilityDialogItem>,
    private val language: DomAppLanguage,
    private val visibleGreen: Color,
    private val hiddenOrange: Color,
    private val categoryFocusRequesters: List<FocusRequester>,
    private val showAllFocusRequester: FocusRequester,
    private val dialogCategories: List<CategoryVisibilityDialogItem>,
    private val cancelFocusRequester: FocusRequester,
    private val validateFocusRequester: FocusRequester,
    private val draftHiddenCategoryIds: MutableState<Set<String>>,
    private val saveFailed: MutableState<Boolean>,
    private val isSaving: MutableState<Boolean>,
    private val lastFocusedCategoryIndex: MutableIntState
) {
    /**
     * The index must be in range for both items and categoryFocusRequesters, because both are read
     * directly without a bounds check.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val hidden = item.categoryId in draftHiddenCategoryIds.value
        // The first row moves up to the show-all control and the last row moves down to cancel.
        // For example, with three rows, row 2 goes down to cancel and row 0 goes up to show-all.
        CategoryVisibilityRow(
            categoryName = item.categoryName,
            statusText = domText(
                language,
                if (hidden) DomTextKey.CATEGORY_VISIBILITY_HIDDEN else DomTextKey.CATEGORY_VISIBILITY_VISIBLE
            ),
            isHidden = hidden,
            visibleColor = visibleGreen,
            hiddenColor = hiddenOrange,
            focusRequester = categoryFocusRequesters[index],
            upFocusRequester = if (index == 0) showAllFocusRequester else categoryFocusRequesters[index - 1],
            downFocusRequester = if (index == dialogCategories.lastIndex) cancelFocusRequester else categoryFocusRequesters[index + 1],
            rightFocusRequester = validateFocusRequester,
            enabled = !isSaving.value,
            onFocused = remember(index) { { lastFocusedCategoryIndex.intValue = index } },
            onClick = remember(draftHiddenCategoryIds, hidden, item, saveFailed) {
                {
                    // Toggles membership in the draft. With draft {a}, clicking visible b gives
                    // {a, b}, and clicking hidden a gives {}.
                    draftHiddenCategoryIds.value = if (hidden) {
                        draftHiddenCategoryIds.value - item.categoryId
                    } else {
                        draftHiddenCategoryIds.value + item.categoryId
                    }
                    // Any edit clears an earlier save failure.
                    saveFailed.value = false
                }
            }
        )
    }
}
