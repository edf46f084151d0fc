/*
 * Sets one settings row's focus links: left is cancelled, right goes to the detail pane, and up
 * and down follow the neighbouring rows.
 */
package com.miberix.miberix

import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester

private class SettingsItemFocusLinks(
    private val detailFocusRequester: FocusRequester,
    private val index: Int,
    private val backFocusRequester: FocusRequester,
    private val itemFocusRequesters: Map<SettingsAction, FocusRequester>,
    private val settingsItems: List<SettingsItem>,
    private val item: SettingsItem
) : (FocusProperties) -> Unit {
    override fun invoke(linkedFocusProperties: FocusProperties) {
        linkedFocusProperties.left = FocusRequester.Cancel
        linkedFocusProperties.right = detailFocusRequester
        linkedFocusProperties.up = if (index == 0) {
            backFocusRequester
        } else {
            // getValue throws if an action has no requester, so the map must hold an entry for
            // every action in settingsItems.
            itemFocusRequesters.getValue(settingsItems[index - 1].action)
        }
        linkedFocusProperties.down = if (index == settingsItems.lastIndex) {
            // On the last row, down points to the row's own requester, so focus stays put; with
            // three rows, for example, index 2 links down to itself.
            itemFocusRequesters.getValue(item.action)
        } else {
            itemFocusRequesters.getValue(settingsItems[index + 1].action)
        }
    }

}
