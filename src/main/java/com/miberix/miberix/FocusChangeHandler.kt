/*
 * Returns a focus listener that mirrors whether the element is focused into the given mutable
 * state.
 */
package com.miberix.miberix

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

// Функция обновления состояния фокуса
internal fun FocusChangeHandler(
    isFocusedState: MutableState<Boolean>
): (FocusState) -> Unit {
    return { focusState ->
        isFocusedState.value = focusState.isFocused
    }
}
