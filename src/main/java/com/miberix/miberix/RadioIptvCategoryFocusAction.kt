/*
 * Reports focus on an IPTV category row by calling onSectionFocused with IPTV_CATEGORY and this
 * row's index.
 */
package com.miberix.miberix

private class RadioIptvCategoryFocusAction(
    private val onSectionFocused: (RadioCategoryType, Int) -> Unit,
    private val index: Int
) : (() -> Unit) {
            override fun invoke() = onSectionFocused(RadioCategoryType.IPTV_CATEGORY, index)
        }
