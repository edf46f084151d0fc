package com.miberix.miberix

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.onFocusChanged

private fun isPremiumPanelFocused(state: MutableState<Boolean>): Boolean = state.value
private fun setPremiumPanelFocused(state: MutableState<Boolean>, focused: Boolean) { state.value = focused }

// Focus can leave the panel only to the left or up; down and right are blocked.
private fun Modifier.premiumFocusProperties(
    canFocus: Boolean,
    left: FocusRequester,
    up: FocusRequester
): Modifier = focusProperties {
    // When false, this node cannot take focus and directional search passes over it.
    this.canFocus = canFocus
    this.left = left
    this.up = up
    this.down = FocusRequester.Cancel
    this.right = FocusRequester.Cancel
}

/**
 * Uses isFocused, not hasFocus, so the flag is true only while this node itself holds focus. A
 * focused child inside the panel leaves it false.
 */
private fun Modifier.premiumFocusCapture(
    state: MutableState<Boolean>,
    onFocusChanged: (Boolean) -> Unit
): Modifier = onFocusChanged { focusState ->
    setPremiumPanelFocused(state, focusState.isFocused)
    // Runs after the shared state is written, so a callback that reads isPremiumPanelFocused
    // already sees the new value.
    onFocusChanged(focusState.isFocused)
}
/**
 * Writing intValue stores the Int without boxing.
 */
private fun setPaneIndex(state: MutableIntState, index: Int) { state.intValue = index }
private fun setSubtitleStyle(state: MutableState<DomSubtitleStyleSettings>, settings: DomSubtitleStyleSettings) { state.value = settings }
private fun setPendingAction(state: MutableState<SettingsAction>, action: SettingsAction) { state.value = action }
private fun setLastAction(state: MutableState<SettingsAction>, action: SettingsAction) { state.value = action }
private fun setSelectedAction(state: MutableState<SettingsAction>, action: SettingsAction) { state.value = action }
private fun setCategories(state: MutableState<List<XtreamCategory>>, categories: List<XtreamCategory>) { state.value = categories }
private fun setSelectedIds(state: MutableState<Set<String>>, ids: Set<String>) { state.value = ids }
private fun setVisibilityStates(
    state: MutableState<Map<DomCategoryVisibilitySection, CategoryVisibilityLoadedState>>,
    states: Map<DomCategoryVisibilitySection, CategoryVisibilityLoadedState>
) { state.value = states }
private fun setExternalPlayerSelections(
    state: MutableState<DomExternalPlayerSelections>,
    selections: DomExternalPlayerSelections
) { state.value = selections }
private fun setInstalledPlayers(
    state: MutableState<List<DomInstalledExternalPlayer>>,
    players: List<DomInstalledExternalPlayer>
) { state.value = players }
private fun setPane(state: MutableState<SettingsPane>, pane: SettingsPane) { state.value = pane }
private fun setTabIndex(state: MutableIntState, index: Int) { state.intValue = index }
/**
 * Reading .value from a composable subscribes that caller, so any change to these states triggers
 * its recomposition.
 */
private fun readLegacyItemEnabled(state: State<Boolean>): Boolean = state.value
private fun readLegacyItemAlpha(state: State<Float>): Float = state.value
private fun readItemChecked(state: State<Boolean>): Boolean = state.value
private fun readPremiumEnabled(state: State<Boolean>): Boolean = state.value
private fun readPremiumAlpha(state: State<Float>): Float = state.value
