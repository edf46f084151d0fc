package com.miberix.miberix

import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Only reports losing focus. hasFocus stays true while any child is focused, so moving between
 * items does not clear the flag.
 */
internal fun Modifier.sideBarFocusChanged(onSideBarFocusChanged: (Boolean) -> Unit): Modifier =
    this.onFocusChanged { if (!it.hasFocus) onSideBarFocusChanged(false) }

internal fun sideBarItemRequester(setSideBarItemRequester: (FocusRequester) -> Unit): (FocusRequester) -> Unit =
    setSideBarItemRequester

/**
 * The side-bar flag is only ever set to true here. Clearing it is left to sideBarFocusChanged.
 */
internal fun sideBarItemFocus(setSideBarFocused: (Boolean) -> Unit, setSideBarFocusedItem: (Boolean) -> Unit): (Boolean) -> Unit = { focused ->
    setSideBarFocusedItem(focused)
    if (focused) setSideBarFocused(true)
}

@Composable
private fun SeriesSideMenuItem(
    iconRes: Int? = null,
    iconVector: ImageVector? = null,
    text: String,
    selected: Boolean,
    menuExpanded: Boolean,
    notificationCount: Int = 0,
    allCategoryFocusRequester: FocusRequester,
    height: Dp,
    focusRequester: FocusRequester? = null,
    /** Quando true, Down vira Cancel (o foco não desce a partir deste item). */
    cancelDown: Boolean = false,
    onMoveRight: () -> Unit,
    onFocusChanged: (isFocused: Boolean) -> Unit,
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(height)
            .padding(horizontal = 8.dp)
            .then(
                if (focusRequester != null)
                    Modifier.focusRequester(focusRequester)
                else
                    Modifier
            )
            .onFocusChanged { focusState ->
                onFocusChanged(focusState.isFocused)
            }
            .focusProperties {
                // Left is cancelled because nothing is focusable to the left of the side menu.
                // Right always goes to allCategoryFocusRequester, but the preview handler above
                // consumes Right first.
                left = FocusRequester.Cancel
                right = allCategoryFocusRequester
                if (cancelDown) down = FocusRequester.Cancel
            }
            .onPreviewKeyEvent { keyEvent ->
                when {
                    // Both key-down and key-up of Right are consumed, so the focus system never
                    // moves right by itself. onMoveRight runs once per press, on key-down.
                    keyEvent.key == Key.DirectionRight -> {
                        if (keyEvent.type == KeyEventType.KeyDown) onMoveRight()
                        true
                    }
                    // The click fires on key-up, and both events are consumed. This stops
                    // clickable from also reacting to the same Center/Enter press, so there is no
                    // double click.
                    keyEvent.key == Key.DirectionCenter || keyEvent.key == Key.Enter ||
                        keyEvent.key == Key.NumPadEnter -> {
                        if (keyEvent.type == KeyEventType.KeyUp) onClick()
                        true
                    }
                    else -> false
                }
            }
            .clickable { onClick() }
            .focusable()
            ,
        contentAlignment = Alignment.CenterStart
    ) {
        // iconVector wins over iconRes. If both are null, the box stays empty but still focusable.
        when {
            iconVector != null -> IPTVMenuIcon(
                icon = null,
                iconVector = iconVector,
                text = text,
                isSelected = selected,
                isExpanded = menuExpanded,
                notificationCount = notificationCount
            )
            iconRes != null -> IPTVMenuIcon(
                icon = iconRes,
                text = text,
                isSelected = selected,
                isExpanded = menuExpanded,
                notificationCount = notificationCount
            )
        }
    }
}

private fun readUiState(state: State<SeriesScreenUiState>): SeriesScreenUiState = state.value

private fun readSideBarWidth(state: State<Dp>): Dp = state.value

private fun writeSearchQuery(state: MutableState<String>, value: String) { state.value = value }

private fun writeFocusRequesterA(state: MutableState<FocusRequester>, value: FocusRequester) { state.value = value }

private fun writeFocusRequesterB(state: MutableState<FocusRequester>, value: FocusRequester) { state.value = value }
