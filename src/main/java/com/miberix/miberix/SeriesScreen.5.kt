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

// Left navigation sidebar of the series screen; each entry moves focus right to the content on demand.
@Composable
private fun SeriesSideBar(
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
    isParentalLocked: Boolean,
    onParentalClick: () -> Unit,
    onMoveRight: (FocusRequester) -> Unit,
    onNavigateHome: () -> Unit,
    onNavigateLive: () -> Unit,
    onNavigateMovies: () -> Unit,
    onNavigateSeries: () -> Unit,
    onNavigateRadios: () -> Unit,
    onNavigateSettings: () -> Unit,
    onExitRequest: () -> Unit,
) {
    // Labels are resolved from the language in the composition local, so a language change
    // recomposes every entry's text.
    val language = LocalDomLanguageController.current.language
    // The column-level focus listener is what collapses the menu: it stays expanded while any
    // entry holds focus and collapses only once focus leaves the whole sidebar. Content alignment
    // follows that state.
    Column(
        modifier = Modifier
            .width(sidebarWidth)
            .fillMaxHeight()
            .background(
                color = Color(0xD9050A15),
                shape = RoundedCornerShape(
                    topStart = 0.dp,
                    topEnd = 12.dp,
                    bottomEnd = 12.dp,
                    bottomStart = 0.dp
                )
            )
            .padding(vertical = 8.dp)
            .onFocusChanged { state -> onMenuExpandedChange(state.hasFocus) },
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = if (menuExpanded) Alignment.Start else Alignment.CenterHorizontally
    ) {
        // Empty fixed-height box that takes the first slot of SpaceBetween, so the first entry
        // always starts 78dp below the top padding.
        Box(modifier = Modifier.height(78.dp).fillMaxWidth())
        // Each entry passes its own requester to onMoveRight, so the handler can tell which
        // sidebar entry focus is leaving from.
        SeriesSideMenuItem(
            iconRes = R.drawable.ic_accueil,
            label = domText(language, DomTextKey.HOME_MENU),
            selected = homeFocused,
            expanded = menuExpanded,
            allCategoryFocusRequester = allCategoryFocusRequester,
            width = 44.dp,
            requester = sidebarHomeFocusRequester,
            onClick = onNavigateHome,
            onMoveRight = { onMoveRight(sidebarHomeFocusRequester) },
            onFocusChanged = { focused ->
                onHomeFocusChanged(focused).also {
                    // Gaining focus forces the menu open, but losing focus never collapses it
                    // here. Collapsing is left to the column's hasFocus check, so moving between
                    // entries keeps the menu expanded.
                    if (focused) onMenuExpandedChange(true)
                }
            }
        )
        // This entry is drawn 38dp wide while every other entry is 44dp.
        SeriesSideMenuItem(
            imageVector = cyberLiveOutline,
            label = domText(language, DomTextKey.LIVE_MENU),
            selected = liveFocused,
            expanded = menuExpanded,
            allCategoryFocusRequester = allCategoryFocusRequester,
            width = 38.dp,
            requester = sidebarLiveFocusRequester,
            onClick = onNavigateLive,
            onMoveRight = { onMoveRight(sidebarLiveFocusRequester) },
            onFocusChanged = { focused ->
                onLiveFocusChanged(focused).also {
                    if (focused) onMenuExpandedChange(true)
                }
            }
        )
        SeriesSideMenuItem(
            imageVector = cyberFilmsOutline,
            label = domText(language, DomTextKey.MOVIES_MENU),
            selected = moviesFocused,
            expanded = menuExpanded,
            allCategoryFocusRequester = allCategoryFocusRequester,
            width = 44.dp,
            requester = sidebarMoviesFocusRequester,
            onClick = onNavigateMovies,
            onMoveRight = { onMoveRight(sidebarMoviesFocusRequester) },
            onFocusChanged = { focused ->
                onMoviesFocusChanged(focused).also {
                    if (focused) onMenuExpandedChange(true)
                }
            }
        )
        SeriesSideMenuItem(
            imageVector = cyberSeriesOutline,
            label = domText(language, DomTextKey.SERIES_MENU),
            selected = seriesFocused,
            expanded = menuExpanded,
            allCategoryFocusRequester = allCategoryFocusRequester,
            width = 44.dp,
            requester = sidebarSeriesFocusRequester,
            onClick = onNavigateSeries,
            onMoveRight = { onMoveRight(sidebarSeriesFocusRequester) },
            onFocusChanged = { focused ->
                onSeriesFocusChanged(focused).also {
                    if (focused) onMenuExpandedChange(true)
                }
            }
        )
        SeriesSideMenuItem(
            imageVector = cyberRadioOutline,
            label = domText(language, DomTextKey.RADIOS_MENU),
            selected = radiosFocused,
            expanded = menuExpanded,
            allCategoryFocusRequester = allCategoryFocusRequester,
            width = 44.dp,
            requester = sidebarRadiosFocusRequester,
            onClick = onNavigateRadios,
            onMoveRight = { onMoveRight(sidebarRadiosFocusRequester) },
            onFocusChanged = { focused ->
                onRadiosFocusChanged(focused).also {
                    if (focused) onMenuExpandedChange(true)
                }
            }
        )
        // The label reflects the current lock state: it reads as the unlock action while
        // isParentalLocked is true, and as the lock action otherwise. The click goes to
        // onParentalClick either way.
        SeriesSideMenuItem(
            iconRes = R.drawable.ic_verrouiller,
            label = if (isParentalLocked) domText(language, DomTextKey.UNLOCK_ACTION) else domText(language, DomTextKey.LOCK_ACTION),
            selected = lockFocused,
            expanded = menuExpanded,
            allCategoryFocusRequester = allCategoryFocusRequester,
            width = 44.dp,
            requester = sidebarLockFocusRequester,
            onClick = onParentalClick,
            onMoveRight = { onMoveRight(sidebarLockFocusRequester) },
            onFocusChanged = { focused ->
                onLockFocusChanged(focused).also {
                    if (focused) onMenuExpandedChange(true)
                }
            }
        )
        SeriesSideMenuItem(
            imageVector = cyberSettingsOutline,
            label = domText(language, DomTextKey.SETTINGS_MENU),
            selected = settingsFocused,
            expanded = menuExpanded,
            allCategoryFocusRequester = allCategoryFocusRequester,
            width = 44.dp,
            requester = sidebarSettingsFocusRequester,
            onClick = onNavigateSettings,
            onMoveRight = { onMoveRight(sidebarSettingsFocusRequester) },
            onFocusChanged = { focused ->
                onSettingsFocusChanged(focused).also {
                    if (focused) onMenuExpandedChange(true)
                }
            }
        )
        // Exit is the only entry flagged as destructive.
        SeriesSideMenuItem(
            iconRes = R.drawable.ic_quitter,
            label = domText(language, DomTextKey.QUIT_MENU),
            selected = exitFocused,
            expanded = menuExpanded,
            allCategoryFocusRequester = allCategoryFocusRequester,
            width = 44.dp,
            requester = sidebarExitFocusRequester,
            isDestructive = true,
            onClick = onExitRequest,
            onMoveRight = { onMoveRight(sidebarExitFocusRequester) },
            onFocusChanged = { focused ->
                onExitFocusChanged(focused).also {
                    if (focused) onMenuExpandedChange(true)
                }
            }
        )
    }
}
