package com.miberix.miberix

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.unit.Dp

/**
 * Only isFocused is forwarded, so focus held by a child does not count as focused.
 */
private fun notifyFocusChanged(onChanged: (Boolean) -> Unit, focusState: FocusState) {
    onChanged(focusState.isFocused)
}

// Side menu items never move focus left; right goes to the content, and the
// first/last items block moving past the ends of the menu.
private fun setFocusProperties(requester: FocusRequester, hasUp: Boolean, hasDown: Boolean, focusProperties: FocusProperties) {
    focusProperties.left = FocusRequester.Cancel
    focusProperties.right = requester
    // A true flag blocks that direction; a false flag leaves the default focus search in place.
    if (hasUp) focusProperties.up = FocusRequester.Cancel
    if (hasDown) focusProperties.down = FocusRequester.Cancel
}

private fun invokeAction(action: () -> Unit) = action()

private fun readUiState(state: State<RadioScreenUiState>) = state.value

/**
 * Returns the plain number of dp units, not pixels.
 */
private fun readDpValue(state: State<Dp>): Float = state.value.value

private fun setFocusRequesterValue(state: MutableState<FocusRequester>, requester: FocusRequester) {
    state.value = requester
}

/**
 * Passing null clears the stored requester.
 */
private fun setFocusRequesterValue2(state: MutableState<FocusRequester?>, requester: FocusRequester?) {
    state.value = requester
}

private fun setStringValue(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Observers see a change only when a new set is assigned here; the Set type gives no way to change
 * the stored set in place.
 */
private fun setIntSetValue(state: MutableState<Set<Int>>, value: Set<Int>) {
    state.value = value
}

private fun setRadioList(state: MutableState<List<XtreamRadio>>, value: List<XtreamRadio>) {
    state.value = value
}

private fun readRadioList(state: State<List<XtreamRadio>>): List<XtreamRadio> = state.value

private fun setIntOrNull(state: MutableState<Int?>, value: Int?) {
    state.value = value
}

/**
 * Passing null clears the stored session.
 */
private fun setPlaybackSession(state: MutableState<RadioPlaybackSession?>, value: RadioPlaybackSession?) {
    state.value = value
}

private fun setIntOrNull2(state: MutableState<Int?>, value: Int?) {
    state.value = value
}

private fun setStringValue2(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setIntStateValue(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setIntStateValue2(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setIntOrNull3(state: MutableState<Int?>, value: Int?) {
    state.value = value
}

private fun setCategoryType(state: MutableState<RadioCategoryType>, value: RadioCategoryType) {
    state.value = value
}

private fun setIntStateValue3(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setCategoryType2(state: MutableState<RadioCategoryType?>, value: RadioCategoryType?) {
    state.value = value
}

private fun setIntStateValue4(state: MutableIntState, value: Int) {
    state.intValue = value
}
