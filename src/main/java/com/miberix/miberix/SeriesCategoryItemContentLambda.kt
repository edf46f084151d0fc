/*
 * Renders one IPTV category row of a lazy list. invoke looks up the category at the given index
 * and reads its count by category_id. It passes selection state, focus requesters and callbacks to
 * SeriesIptvCategoryItem. The focus and select callbacks report the section as IPTV_CATEGORY
 * together with the row index.
 */
package com.miberix.miberix

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color

class SeriesCategoryItemContentLambda(
    private val items: List<XtreamCategory>,
    private val categoryCounts: Map<String, Int>,
    private val activeSection: SeriesCategoryType,
    private val selectedCategoryIndex: Int,
    private val themeColor: Color,
    private val focusColor: Color,
    private val restoredCategoryFocusRequester: FocusRequester,
    private val categories: List<XtreamCategory>,
    private val leftMenuFocusRequester: FocusRequester,
    private val rightContentFocusRequester: FocusRequester,
    private val onMoveRightToContent: () -> Unit,
    private val onSectionFocused: (SeriesCategoryType, Int) -> Unit,
    private val searchQuery: String,
    private val onSearchQueryChange: (String) -> Unit,
    private val onSectionSelected: (SeriesCategoryType, Int) -> Unit,
    private val restoredTargetListIndex: MutableIntState,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // Indexes items directly, so index must be within the bounds of items.
        val item = items[index]
        SeriesIptvCategoryItem(
            title = item.category_name,
            count = categoryCounts[item.category_id],
            isSelected = activeSection == SeriesCategoryType.IPTV_CATEGORY && selectedCategoryIndex == index,
            themeColor = themeColor,
            focusColor = focusColor,
            modifier = if (restoredTargetListIndex.intValue == (index + 3)) {
                Modifier.focusRequester(restoredCategoryFocusRequester)
            } else {
                Modifier
            },
            blockUp = false,
            blockDown = index == categories.lastIndex,
            leftMenuFocusRequester = leftMenuFocusRequester,
            rightContentFocusRequester = rightContentFocusRequester,
            onMoveRightToContent = onMoveRightToContent,
            onFocused = remember(onSectionFocused, index) { {
                onSectionFocused(SeriesCategoryType.IPTV_CATEGORY, index)
            } },
            onSelect = remember(index, searchQuery, onSearchQueryChange, onSectionSelected) { {
                selectCategory(
                    searchQuery = searchQuery,
                    onSearchQueryChange = onSearchQueryChange,
                    onSectionSelected = onSectionSelected,
                    type = SeriesCategoryType.IPTV_CATEGORY,
                    index = index,
                )
            } },
        )
    }
}
