/*
 * Copies each focus change reported to this handler into the given MutableState, so any composable
 * reading that state recomposes with the row's current focus.
 */
package com.miberix.miberix

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class AudioTrackFocusHandler(
    private val isFocused: MutableState<Boolean>
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        setAudioTrackFocused(isFocused, focusState.isFocused)
    }
}

private fun setAudioTrackFocused(isFocused: MutableState<Boolean>, focused: Boolean) {
    isFocused.value = focused
}
