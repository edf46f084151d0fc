/*
 * Focus callback for a settings overlay row: it copies the row's focus into shared state and
 * reports the row's index to the caller whenever the row gains focus.
 */
package com.miberix.miberix

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class TvSettingsOverlayItemFocusListener(private val onSettingIndexChanged: (Int) -> Unit, private val index: Int, private val isItemFocused: MutableState<Boolean>) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        isItemFocused.value = focusState.isFocused
        if (focusState.isFocused) {
            onSettingIndexChanged(index)
        }
    }
}
