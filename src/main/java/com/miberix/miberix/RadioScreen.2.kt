package com.miberix.miberix

import androidx.annotation.DrawableRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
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

// Reports false once focus has left the side bar.
private fun RadioSideBarLambda259Lambda258(function: (Boolean) -> Unit, f: FocusState) {
    if (!f.hasFocus) {
        function(false)
    }
}

private fun RadioSideBarLambda292Lambda261Lambda260(function: (FocusRequester) -> Unit, it: FocusRequester) {
    function(it)
}

/**
 * Forwards every focus change to function, but reports only gaining focus to function1; losing
 * focus never reports false to function1 here.
 */
private fun RadioSideBarLambda292Lambda263Lambda262(
    function: (Boolean) -> Unit,
    function1: (Boolean) -> Unit,
    it: Boolean
) {
    function(it)
    if (it) {
        function1(true)
    }
}

private fun RadioSideBarLambda292Lambda265Lambda264(function: (FocusRequester) -> Unit, it: FocusRequester) {
    function(it)
}

private fun RadioSideBarLambda292Lambda267Lambda266(
    function: (Boolean) -> Unit,
    function1: (Boolean) -> Unit,
    it: Boolean
) {
    function(it)
    if (it) {
        function1(true)
    }
}

private fun RadioSideBarLambda292Lambda269Lambda268(function: (FocusRequester) -> Unit, it: FocusRequester) {
    function(it)
}

private fun RadioSideBarLambda292Lambda271Lambda270(
    function: (Boolean) -> Unit,
    function1: (Boolean) -> Unit,
    it: Boolean
) {
    function(it)
    if (it) {
        function1(true)
    }
}

private fun RadioSideBarLambda292Lambda273Lambda272(function: (FocusRequester) -> Unit, it: FocusRequester) {
    function(it)
}

private fun RadioSideBarLambda292Lambda275Lambda274(
    function: (Boolean) -> Unit,
    function1: (Boolean) -> Unit,
    it: Boolean
) {
    function(it)
    if (it) {
        function1(true)
    }
}

private fun RadioSideBarLambda292Lambda277Lambda276(function: (FocusRequester) -> Unit, it: FocusRequester) {
    function(it)
}

private fun RadioSideBarLambda292Lambda279Lambda278(
    function: (Boolean) -> Unit,
    function1: (Boolean) -> Unit,
    it: Boolean
) {
    function(it)
    if (it) {
        function1(true)
    }
}

private fun RadioSideBarLambda292Lambda281Lambda280(function: (FocusRequester) -> Unit, it: FocusRequester) {
    function(it)
}

private fun RadioSideBarLambda292Lambda283Lambda282(
    function: (Boolean) -> Unit,
    function1: (Boolean) -> Unit,
    it: Boolean
) {
    function(it)
    if (it) {
        function1(true)
    }
}

private fun RadioSideBarLambda292Lambda285Lambda284(function: (FocusRequester) -> Unit, it: FocusRequester) {
    function(it)
}

private fun RadioSideBarLambda292Lambda287Lambda286(
    function: (Boolean) -> Unit,
    function1: (Boolean) -> Unit,
    it: Boolean
) {
    function(it)
    if (it) {
        function1(true)
    }
}

private fun RadioSideBarLambda292Lambda289Lambda288(function: (FocusRequester) -> Unit, it: FocusRequester) {
    function(it)
}

private fun RadioSideBarLambda292Lambda291Lambda290(
    function: (Boolean) -> Unit,
    function1: (Boolean) -> Unit,
    it: Boolean
) {
    function(it)
    if (it) {
        function1(true)
    }
}

@Composable
private fun RadioSideMenuItem(
    @DrawableRes iconRes: Int? = null,
    iconVector: ImageVector? = null,
    text: String,
    selected: Boolean,
    menuExpanded: Boolean,
    notificationCount: Int = 0,
    allCategoryFocusRequester: FocusRequester,
    height: Dp,
    focusRequester: FocusRequester? = null,
    cancelUp: Boolean = false,
    cancelDown: Boolean = false,
    onMoveRight: () -> Unit,
    onFocusChanged: (Boolean) -> Unit,
    onClick: () -> Unit
) {
    // Order matters: focusRequester, onFocusChanged, focusProperties and onPreviewKeyEvent sit
    // before focusable(), so they apply to the focus target that focusable() creates.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(height)
            .padding(horizontal = 8.dp)
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .onFocusChanged { RadioSideMenuItemLambda295Lambda294(onFocusChanged, it) }
            .focusProperties {
                RadioSideMenuItemLambda297Lambda296(allCategoryFocusRequester, cancelUp, cancelDown, this)
            }
            // Right moves on when pressed; confirm keys click on release. Both are consumed.
            .onPreviewKeyEvent { event ->
                val isConfirm = event.key == Key.DirectionCenter
                    || event.key == Key.Enter
                    || event.key == Key.NumPadEnter
                // Both key types are consumed for Right and confirm keys, so neither the down nor
                // the up event reaches later handlers. This keeps clickable from also reacting to
                // Enter or centre and firing onClick twice. It also stops the default rightward
                // focus move, so onMoveRight chooses the target.
                when {
                    event.key == Key.DirectionRight -> {
                        // Acting on KeyDown means a held Right key calls onMoveRight again for
                        // each repeated KeyDown.
                        if (event.type == KeyEventType.KeyDown) onMoveRight()
                        true
                    }

                    isConfirm -> {
                        // Acting on KeyUp gives one click per press, even when a held key sends
                        // repeated KeyDown events.
                        if (event.type == KeyEventType.KeyUp) onClick()
                        true
                    }

                    else -> false
                }
            }
            .clickable { RadioSideMenuItemLambda300Lambda299(onClick) }
            .focusable(),
        contentAlignment = Alignment.CenterStart
    ) {
        // iconVector wins when both icons are given; with neither, the item renders an empty box
        // that can still take focus and clicks.
        when {
            iconVector != null -> IPTVMenuIcon(
                iconRes = null,
                iconVector = iconVector,
                text = text,
                isActive = selected,
                expanded = menuExpanded,
                badgeCount = notificationCount
            )

            iconRes != null -> IPTVMenuIcon(
                iconRes = iconRes,
                iconVector = null,
                text = text,
                isActive = selected,
                expanded = menuExpanded,
                badgeCount = notificationCount
            )
        }
    }
}
