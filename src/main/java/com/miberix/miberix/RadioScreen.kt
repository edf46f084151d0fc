package com.miberix.miberix

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Sidebar for the radio screen. Focus and expansion state are held by the caller and reported back
 * through the callbacks, so this composable keeps no state of its own.
 */
@Composable
private fun RadioSideBar(
    sidebarWidth: Dp,
    menuExpanded: Boolean,
    onMenuExpandedChange: (Boolean) -> Unit,
    sidebarHomeFocusRequester: FocusRequester,
    sidebarLiveFocusRequester: FocusRequester,
    sidebarMoviesFocusRequester: FocusRequester,
    sidebarSeriesFocusRequester: FocusRequester,
    sidebarRadiosFocusRequester: FocusRequester,
    sidebarLockFocusRequester: FocusRequester,
    sidebarSettingsFocusRequester: FocusRequester,
    sidebarExitFocusRequester: FocusRequester,
    allCategoryFocusRequester: FocusRequester,
    homeFocused: Boolean,
    liveFocused: Boolean,
    moviesFocused: Boolean,
    seriesFocused: Boolean,
    radiosFocused: Boolean,
    lockFocused: Boolean,
    isParentalLocked: Boolean,
    settingsFocused: Boolean,
    exitFocused: Boolean,
    onHomeFocusChanged: (Boolean) -> Unit,
    onLiveFocusChanged: (Boolean) -> Unit,
    onMoviesFocusChanged: (Boolean) -> Unit,
    onSeriesFocusChanged: (Boolean) -> Unit,
    onRadiosFocusChanged: (Boolean) -> Unit,
    onLockFocusChanged: (Boolean) -> Unit,
    onSettingsFocusChanged: (Boolean) -> Unit,
    onExitFocusChanged: (Boolean) -> Unit,
    onMoveRight: (FocusRequester) -> Unit,
    onParentalClick: () -> Unit,
    onNavigateHome: () -> Unit,
    onNavigateLive: () -> Unit,
    onNavigateMovies: () -> Unit,
    onNavigateSeries: () -> Unit,
    onNavigateRadios: () -> Unit,
    onNavigateSettings: () -> Unit,
    onExitRequest: () -> Unit
) {
    // Every label below is resolved against this one language value.
    val language = LocalDomLanguageController.current.language
    // The column's onFocusChanged is the only place menuExpanded is set back to false: hasFocus
    // stays true while any item inside is focused and drops once focus leaves every item. The
    // per-item onFocus handlers only ever pass true.
    Column(
        modifier = Modifier
            .width(sidebarWidth)
            .fillMaxHeight()
            .background(
                color = Color(0xD9050A15),
                shape = RoundedCornerShape(topStart = 0.dp, topEnd = 12.dp, bottomStart = 0.dp, bottomEnd = 12.dp)
            )
            .padding(vertical = 8.dp, horizontal = 0.dp)
            .onFocusChanged { onMenuExpandedChange(it.hasFocus) },
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = if (menuExpanded) Alignment.Start else Alignment.CenterHorizontally
    ) {
        // With Arrangement.SpaceBetween this fixed 78dp box counts as the first child. It holds
        // the top slot, and the leftover height is spread between it and the menu items.
        Box(modifier = Modifier.fillMaxWidth().height(78.dp))
        // Home is the only item given requestInitialFocus = true, so it is the entry meant to take
        // focus first.
        RadioSideMenuItem(
            iconRes = R.drawable.ic_accueil,
            label = domText(language, DomTextKey.HOME_MENU),
            selected = homeFocused,
            expanded = menuExpanded,
            width = 44.dp,
            allCategoryFocusRequester = allCategoryFocusRequester,
            focusRequester = sidebarHomeFocusRequester,
            requestInitialFocus = true,
            onMoveRight = { onMoveRight(sidebarHomeFocusRequester) },
            onFocus = { focused ->
                onHomeFocusChanged(focused)
                if (focused) onMenuExpandedChange(true)
            },
            onClick = onNavigateHome
        )
        // Every item passes its own requester to onMoveRight, so the callback can tell which entry
        // focus left from when moving right.
        RadioSideMenuItem(
            imageVector = cyberLiveOutline,
            label = domText(language, DomTextKey.LIVE_MENU),
            selected = liveFocused,
            expanded = menuExpanded,
            width = 38.dp,
            allCategoryFocusRequester = allCategoryFocusRequester,
            focusRequester = sidebarLiveFocusRequester,
            onMoveRight = { onMoveRight(sidebarLiveFocusRequester) },
            onFocus = { focused ->
                onLiveFocusChanged(focused)
                if (focused) onMenuExpandedChange(true)
            },
            onClick = onNavigateLive
        )
        RadioSideMenuItem(
            imageVector = cyberFilmsOutline,
            label = domText(language, DomTextKey.MOVIES_MENU),
            selected = moviesFocused,
            expanded = menuExpanded,
            width = 44.dp,
            allCategoryFocusRequester = allCategoryFocusRequester,
            focusRequester = sidebarMoviesFocusRequester,
            onMoveRight = { onMoveRight(sidebarMoviesFocusRequester) },
            onFocus = { focused ->
                onMoviesFocusChanged(focused)
                if (focused) onMenuExpandedChange(true)
            },
            onClick = onNavigateMovies
        )
        RadioSideMenuItem(
            imageVector = cyberSeriesOutline,
            label = domText(language, DomTextKey.SERIES_MENU),
            selected = seriesFocused,
            expanded = menuExpanded,
            width = 44.dp,
            allCategoryFocusRequester = allCategoryFocusRequester,
            focusRequester = sidebarSeriesFocusRequester,
            onMoveRight = { onMoveRight(sidebarSeriesFocusRequester) },
            onFocus = { focused ->
                onSeriesFocusChanged(focused)
                if (focused) onMenuExpandedChange(true)
            },
            onClick = onNavigateSeries
        )
        RadioSideMenuItem(
            imageVector = cyberRadioOutline,
            label = domText(language, DomTextKey.RADIOS_MENU),
            selected = radiosFocused,
            expanded = menuExpanded,
            width = 44.dp,
            allCategoryFocusRequester = allCategoryFocusRequester,
            focusRequester = sidebarRadiosFocusRequester,
            onMoveRight = { onMoveRight(sidebarRadiosFocusRequester) },
            onFocus = { focused ->
                onRadiosFocusChanged(focused)
                if (focused) onMenuExpandedChange(true)
            },
            onClick = onNavigateRadios
        )
        // The label switches between the unlock and lock text with isParentalLocked, but both
        // states call the same onParentalClick.
        RadioSideMenuItem(
            iconRes = R.drawable.ic_verrouiller,
            label = if (isParentalLocked) domText(language, DomTextKey.UNLOCK_ACTION) else domText(language, DomTextKey.LOCK_ACTION),
            selected = lockFocused,
            expanded = menuExpanded,
            width = 44.dp,
            allCategoryFocusRequester = allCategoryFocusRequester,
            focusRequester = sidebarLockFocusRequester,
            onMoveRight = { onMoveRight(sidebarLockFocusRequester) },
            onFocus = { focused ->
                onLockFocusChanged(focused)
                if (focused) onMenuExpandedChange(true)
            },
            onClick = onParentalClick
        )
        // Color(0xD9050A15) on the column is ARGB, so alpha 0xD9 = 217/255 makes the bar about 85%
        // opaque. Only the right corners are rounded, since the bar sits against the left edge.
        RadioSideMenuItem(
            imageVector = cyberSettingsOutline,
            label = domText(language, DomTextKey.SETTINGS_MENU),
            selected = settingsFocused,
            expanded = menuExpanded,
            width = 44.dp,
            allCategoryFocusRequester = allCategoryFocusRequester,
            focusRequester = sidebarSettingsFocusRequester,
            onMoveRight = { onMoveRight(sidebarSettingsFocusRequester) },
            onFocus = { focused ->
                onSettingsFocusChanged(focused)
                if (focused) onMenuExpandedChange(true)
            },
            onClick = onNavigateSettings
        )
        // Exit is the only item marked isLast, so it must stay the final child if items are
        // reordered or added.
        RadioSideMenuItem(
            iconRes = R.drawable.ic_quitter,
            label = domText(language, DomTextKey.QUIT_MENU),
            selected = exitFocused,
            expanded = menuExpanded,
            width = 44.dp,
            allCategoryFocusRequester = allCategoryFocusRequester,
            focusRequester = sidebarExitFocusRequester,
            isLast = true,
            onMoveRight = { onMoveRight(sidebarExitFocusRequester) },
            onFocus = { focused ->
                onExitFocusChanged(focused)
                if (focused) onMenuExpandedChange(true)
            },
            onClick = onExitRequest
        )
    }
}
