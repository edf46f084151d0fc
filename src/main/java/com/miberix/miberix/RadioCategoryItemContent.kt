/*
 * Renders the body of one IPTV category row in the radio category list. For a given index it reads
 * the category, its count and whether it is the selected IPTV section. It passes these, along with
 * shared colors, focus requesters and callbacks, to RadioIptvCategoryItem. The focus and select
 * callbacks are action objects kept in the composer's cache.
 */
package com.miberix.miberix

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.cache
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color

private class RadioCategoryItemContent(
    private val items: List<XtreamCategory>,
    private val categoryCounts: Map<String, Int>,
    private val activeSection: RadioCategoryType,
    private val selectedCategoryIndex: Int,
    private val themeColor: Color,
    private val focusColor: Color,
    private val restoredCategoryFocusRequester: FocusRequester,
    private val categories: List<XtreamCategory>,
    private val leftMenuFocusRequester: FocusRequester,
    private val rightContentFocusRequester: FocusRequester,
    private val onMoveRightToContent: () -> Unit,
    private val onSectionFocused: (RadioCategoryType, Int) -> Unit,
    private val searchQuery: String,
    private val onSearchQueryChange: (String) -> Unit,
    private val onSectionSelected: (RadioCategoryType, Int) -> Unit,
    private val restoredTargetListIndex: MutableIntState
) : (LazyItemScope.(Int, Composer, Int) -> Unit) {
            /**
             * The lazy list calls this for each shown row, and index must lie within items.
             */
            override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
                val category = items[index]
                val name = category.category_name
                // This is null when categoryCounts has no entry for this category id.
                val count = categoryCounts[category.category_id]
                // A row is selected only while IPTV_CATEGORY is the active section and its index
                // matches, so with ALL active no row is selected.
                val isSelected = activeSection == RadioCategoryType.IPTV_CATEGORY && selectedCategoryIndex == index
                // The restored focus requester is attached only where index plus 3 equals
                // restoredTargetListIndex, so a target of 5 attaches it to items[2]. isLast is
                // checked against categories, not items. Each action is rebuilt only when one of
                // its inputs changed; otherwise the cached object is reused across recompositions.
                RadioIptvCategoryItem(
                    name = name,
                    count = count,
                    isSelected = isSelected,
                    themeColor = themeColor,
                    focusColor = focusColor,
                    focusRequester = if (restoredTargetListIndex.intValue == index + 3) Modifier.focusRequester(restoredCategoryFocusRequester) else Modifier,
                    autoFocus = false,
                    isLast = index == categories.lastIndex,
                    leftMenuFocusRequester = leftMenuFocusRequester,
                    rightContentFocusRequester = rightContentFocusRequester,
                    onMoveRightToContent = onMoveRightToContent,
                    onFocused = composer.cache(composer.changed(onSectionFocused) or composer.changed(index)) { RadioIptvCategoryFocusAction(onSectionFocused, index) },
                    onAction = composer.cache(composer.changed(searchQuery) or composer.changed(onSearchQueryChange) or composer.changed(onSectionSelected) or composer.changed(index)) { RadioIptvCategorySelectAction(index, searchQuery, onSearchQueryChange, onSectionSelected) }
                )
            }
        }
