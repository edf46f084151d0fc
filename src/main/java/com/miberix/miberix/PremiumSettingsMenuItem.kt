/*
 * Wraps SettingsListItem as a settings row whose selected look comes only from its own focus flag.
 * Each gain of focus also calls onFocused, and the focus properties send the up and right arrows
 * to requesters the caller supplies.
 */
package com.miberix.miberix

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color

/**
 * One row of the settings menu, drawn by SettingsListItem. The row is selected while it holds
 * focus; up leaves for upFocusRequester when one is given (the first row), right goes to the detail
 * panel.
 */
@Composable
internal fun PremiumSettingsMenuItem(
    item: SettingsItem,
    accentColor: Color,
    focusColor: Color,
    secondaryAccentColor: Color,
    panelColor: Color,
    borderColor: Color,
    focusRequester: FocusRequester,
    upFocusRequester: FocusRequester?,
    rightFocusRequester: FocusRequester,
    onFocused: () -> Unit,
    onClick: () -> Unit,
) {
    // Kept per row while it stays in composition; it starts false, so the row draws unselected
    // until focus actually arrives.
    var focused by remember { mutableStateOf(false) }
    SettingsListItem(
        item = item,
        isSelected = focused,
        isPaneActive = true,
        neonCyan = accentColor,
        focusWhite = focusColor,
        accentViolet = secondaryAccentColor,
        glassBg = panelColor,
        glassBorder = borderColor,
        modifier = Modifier
            .focusRequester(focusRequester)
            .focusProperties {
                // With a null requester, up is left unset and the default focus search decides
                // where it goes.
                upFocusRequester?.let { up = it }
                // Right is set on every row, so all rows lead to the same target whatever their
                // position.
                right = rightFocusRequester
            },
        onFocusChange = { hasFocus ->
            focused = hasFocus
            if (hasFocus) onFocused()
        },
        onClick = onClick,
    )
}
