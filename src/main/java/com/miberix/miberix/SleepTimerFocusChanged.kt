/*
 * Copies each FocusState's isFocused into the MutableState, so composables reading it recompose on
 * focus changes.
 */
package com.miberix.miberix

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class SleepTimerFocusChanged(
    private val isFocused: MutableState<Boolean>
) : Function1<FocusState, Unit> {
    override fun invoke(focusState: FocusState) {
        isFocused.value = focusState.isFocused
    }
}
