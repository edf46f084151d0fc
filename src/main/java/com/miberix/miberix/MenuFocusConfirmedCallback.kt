/*
 * Focus-change callback for one settings menu row: gaining focus stores the row index, marks menu
 * focus as confirmed and makes MENU the active pane, while losing focus changes nothing.
 */
package com.miberix.miberix

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private class MenuFocusConfirmedCallback(
    private val index: Int,
    private val settingsMenuFocusConfirmed: MutableState<Boolean>,
    private val focusedIndex: MutableIntState,
    private val activePane: MutableState<SettingsPane>
) : (Boolean) -> Unit {
    override fun invoke(focused: Boolean) {
        if (focused) {
            settingsMenuFocusConfirmed.value = true
            focusedIndex.intValue = index
            activePane.value = SettingsPane.MENU
        }
    }

}
