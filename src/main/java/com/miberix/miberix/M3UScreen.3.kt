package com.miberix.miberix

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.platform.SoftwareKeyboardController

// Small state readers and writers, no-op callbacks and focus and keyboard handlers used by the
// M3U screen and its text field.

private fun m3uTvTextFieldNoOp() {
    return
}

private fun m3uTvTextFieldNoOp2() {
    return
}

private fun m3uTvTextFieldNoOp3() {
    return
}

private fun m3uTvTextFieldNoOp4() {
    return
}

private fun m3uTvTextFieldNoOp5() {
    return
}

private fun m3uTvTextFieldShown(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setM3uTvTextFieldShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun m3uTvTextFieldActive(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setM3uTvTextFieldActive(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Ends text input and hides the on-screen keyboard.
private fun closeM3uTvKeyboard(
    controller: SoftwareKeyboardController?,
    inputActive: MutableState<Boolean>
) {
    setM3uTvTextFieldActive(inputActive, false)
    // With no keyboard controller, hiding is skipped but input is still marked ended.
    controller?.hide()
}

private fun onM3uTvFocusChanged(
    fieldShown: MutableState<Boolean>,
    inputActive: MutableState<Boolean>,
    it: FocusState
) {
    // The field is shown exactly while it holds focus, and hidden again as soon as focus leaves.
    fieldShown.value = it.isFocused
    // Gaining focus does not start input by itself; losing focus ends it, so an unfocused field
    // does not stay in input mode.
    if (!it.isFocused) inputActive.value = false
}

// IME action: ends text input, hides the keyboard, then runs the given action.
private fun KeyboardActionScope.onM3uTvImeAction(
    controller: SoftwareKeyboardController?,
    onAction: () -> Unit,
    inputActive: MutableState<Boolean>
) {
    setM3uTvTextFieldActive(inputActive, false)
    controller?.hide()
    // The action runs only after input is ended and the keyboard hide is requested, so it sees the
    // field inactive.
    onAction()
}

private fun m3UScreenFlag(state: State<Boolean>): Boolean {
    return state.value
}

private fun setM3UScreenText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun m3UScreenLanguage(state: State<DomAppLanguage>): DomAppLanguage {
    return state.value
}

private fun setM3UScreenSecondText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun m3UScreenFloat(state: State<Float>): Float {
    return state.value
}

private fun setM3UScreenThirdText(state: MutableState<String>, value: String) {
    state.value = value
}
