/*
 * Copies each Compose focus change into a shared boolean state so that a speed option can redraw
 * its highlight.
 */
package com.miberix.miberix

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class PlaybackSpeedFocusListener(private val isFocused: MutableState<Boolean>) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        isFocused.value = focusState.isFocused
    }
}
