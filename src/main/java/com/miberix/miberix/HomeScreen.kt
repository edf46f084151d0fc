package com.miberix.miberix

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.paint
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The four catalogue sections of home, in card order: the home focus key each card stands for,
 * the catalog section its count is read from, and its title and subtitle.
 */
private data class HomeSectionCard(
    val homeFocus: String,
    val section: String,
    val title: DomTextKey,
    val subtitle: DomTextKey,
    val accent: Color,
)

private val homeSectionCards = listOf(
    HomeSectionCard("en_direct", "live", DomTextKey.LIVE_HOME_TITLE, DomTextKey.LIVE_HOME_SUBTITLE, Color(0xFFFF3B4D)),
    HomeSectionCard("films", "movies", DomTextKey.MOVIES_HOME_TITLE, DomTextKey.MOVIES_HOME_SUBTITLE, Color(0xFF0A84FF)),
    HomeSectionCard("series", "series", DomTextKey.SERIES_HOME_TITLE, DomTextKey.SERIES_HOME_SUBTITLE, Color(0xFF9B4DFF)),
    HomeSectionCard("radios", "radios", DomTextKey.RADIOS_HOME_TITLE, DomTextKey.RADIOS_HOME_SUBTITLE, Color(0xFF00C7A0)),
)

/**
 * Home: the side menu (Live, Films, Series, Radios, Account, Lock, Settings, Exit), the action row
 * (Refresh, Language, Announcements, Info, Quit), the four section cards with their catalogue
 * counts and the connected playlist. Focus starts on the card of homeFocus.
 */
@Composable
internal fun HomeScreen(
    homeFocus: String,
    sectionCounts: Map<String, Int>,
    playlistName: String?,
    unreadMessages: Int,
    isParentalLocked: Boolean,
    onHomeFocusChange: (String) -> Unit,
    onOpenSection: (String) -> Unit,
    onOpenPlaylists: () -> Unit,
    onOpenAccount: () -> Unit,
    onParentalClick: () -> Unit,
    onOpenSettings: () -> Unit,
    onRefresh: () -> Unit,
    onLanguage: () -> Unit,
    onAnnouncements: () -> Unit,
    onInfo: () -> Unit,
    onExitRequest: () -> Unit,
) {
    val language = LocalDomLanguageController.current.language
    val cardFocusRequesters = remember { homeSectionCards.associate { it.homeFocus to FocusRequester() } }
    LaunchedEffect(Unit) {
        runCatching { (cardFocusRequesters[homeFocus] ?: cardFocusRequesters.getValue("en_direct")).requestFocus() }
    }

    Row(
        modifier = Modifier
            .fillMaxSize()
            .paint(painterResource(R.drawable.background), contentScale = ContentScale.Crop)
            .background(Color(0xB3050A15)),
    ) {
        HomeSideMenu(
            isParentalLocked = isParentalLocked,
            onOpenSection = onOpenSection,
            onOpenAccount = onOpenAccount,
            onParentalClick = onParentalClick,
            onOpenSettings = onOpenSettings,
            onExitRequest = onExitRequest,
        )
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .padding(horizontal = 28.dp, vertical = 20.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                DfPlayerProLogo(
                    contentDescription = domText(language, DomTextKey.LOGO_DESCRIPTION),
                    modifier = Modifier.size(width = 84.dp, height = 48.dp),
                )
                Spacer(Modifier.width(14.dp))
                Text(
                    text = domText(language, DomTextKey.WELCOME),
                    color = Color.White,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
                Spacer(Modifier.weight(1f))
                HomePlaylistChip(playlistName = playlistName, onClick = onOpenPlaylists)
            }
            Spacer(Modifier.height(14.dp))
            Row(modifier = Modifier.fillMaxWidth()) {
                HomeAction(DomTextKey.REFRESH_ACTION, DomTextKey.REFRESH_ACTION_DESCRIPTION, onClick = onRefresh)
                HomeAction(DomTextKey.LANGUAGE_ACTION, DomTextKey.LANGUAGE_ACTION_DESCRIPTION, onClick = onLanguage)
                HomeAction(DomTextKey.ANNOUNCEMENTS_ACTION, DomTextKey.ANNOUNCEMENTS_ACTION_DESCRIPTION, unreadMessages, weight = 1.4f, onClick = onAnnouncements)
                HomeAction(DomTextKey.INFO_ACTION, DomTextKey.INFO_ACTION_DESCRIPTION, onClick = onInfo)
                HomeAction(DomTextKey.QUIT_ACTION, DomTextKey.QUIT_ACTION_DESCRIPTION, onClick = onExitRequest)
            }
            Spacer(Modifier.height(22.dp))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                homeSectionCards.forEach { card ->
                    HomeSectionTile(
                        card = card,
                        count = sectionCounts[card.section],
                        modifier = Modifier
                            .weight(1f)
                            .focusRequester(cardFocusRequesters.getValue(card.homeFocus)),
                        onFocused = { onHomeFocusChange(card.homeFocus) },
                        onClick = { onOpenSection(card.homeFocus) },
                    )
                }
            }
        }
    }
}

@Composable
private fun HomeSideMenu(
    isParentalLocked: Boolean,
    onOpenSection: (String) -> Unit,
    onOpenAccount: () -> Unit,
    onParentalClick: () -> Unit,
    onOpenSettings: () -> Unit,
    onExitRequest: () -> Unit,
) {
    val language = LocalDomLanguageController.current.language
    // The menu widens to show its labels while any of its items holds focus.
    var menuExpanded by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier
            .width(if (menuExpanded) 200.dp else 64.dp)
            .fillMaxHeight()
            .background(Color(0xD9050A15), RoundedCornerShape(topEnd = 12.dp, bottomEnd = 12.dp))
            .onFocusChanged { menuExpanded = it.hasFocus }
            .padding(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterVertically),
    ) {
        HomeMenuItem(iconVector = cyberLiveOutline, text = domText(language, DomTextKey.LIVE_MENU), menuExpanded = menuExpanded, onClick = { onOpenSection("en_direct") })
        HomeMenuItem(iconVector = cyberFilmsOutline, text = domText(language, DomTextKey.MOVIES_MENU), menuExpanded = menuExpanded, onClick = { onOpenSection("films") })
        HomeMenuItem(iconVector = cyberSeriesOutline, text = domText(language, DomTextKey.SERIES_MENU), menuExpanded = menuExpanded, onClick = { onOpenSection("series") })
        HomeMenuItem(iconVector = cyberRadioOutline, text = domText(language, DomTextKey.RADIOS_MENU), menuExpanded = menuExpanded, onClick = { onOpenSection("radios") })
        HomeMenuItem(iconRes = R.drawable.ic_compte, text = domText(language, DomTextKey.ACCOUNT), menuExpanded = menuExpanded, onClick = onOpenAccount)
        HomeMenuItem(
            iconRes = R.drawable.ic_verrouiller,
            text = domText(language, if (isParentalLocked) DomTextKey.UNLOCK_ACTION else DomTextKey.LOCK_ACTION),
            menuExpanded = menuExpanded,
            onClick = onParentalClick,
        )
        HomeMenuItem(iconVector = cyberSettingsOutline, text = domText(language, DomTextKey.SETTINGS_MENU), menuExpanded = menuExpanded, onClick = onOpenSettings)
        HomeMenuItem(iconRes = R.drawable.ic_quitter, text = domText(language, DomTextKey.QUIT_MENU), menuExpanded = menuExpanded, onClick = onExitRequest)
    }
}

@Composable
private fun HomeMenuItem(
    @DrawableRes iconRes: Int? = null,
    iconVector: ImageVector? = null,
    text: String,
    menuExpanded: Boolean,
    onClick: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp)
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick),
    ) {
        IPTVMenuIcon(iconRes = iconRes, iconVector = iconVector, text = text, selected = focused, menuExpanded = menuExpanded)
    }
}

@Composable
private fun RowScope.HomeAction(
    label: DomTextKey,
    description: DomTextKey,
    notificationCount: Int = 0,
    weight: Float = 1f,
    onClick: () -> Unit,
) {
    val language = LocalDomLanguageController.current.language
    var focused by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier
            .weight(weight)
            .padding(horizontal = 4.dp)
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        IPTVMenuIcon(text = domText(language, label), selected = focused, menuExpanded = true, notificationCount = notificationCount)
        Text(
            text = domText(language, description),
            color = Color.White.copy(alpha = 0.6f),
            fontSize = 11.sp,
            maxLines = 1,
        )
    }
}

@Composable
private fun HomeSectionTile(
    card: HomeSectionCard,
    count: Int?,
    modifier: Modifier,
    onFocused: () -> Unit,
    onClick: () -> Unit,
) {
    val language = LocalDomLanguageController.current.language
    var focused by remember { mutableStateOf(false) }
    Column(
        modifier = modifier
            .fillMaxHeight()
            .onFocusChanged {
                focused = it.isFocused
                if (it.isFocused) onFocused()
            }
            .background(
                Brush.verticalGradient(listOf(card.accent.copy(alpha = if (focused) 0.55f else 0.28f), Color(0xE6050A15))),
                RoundedCornerShape(18.dp)
            )
            .border(if (focused) 2.dp else 1.dp, if (focused) Color.White else card.accent.copy(alpha = 0.5f), RoundedCornerShape(18.dp))
            .clickable(onClick = onClick)
            .padding(18.dp),
        verticalArrangement = Arrangement.Bottom,
    ) {
        Text(text = domText(language, card.title), color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.height(6.dp))
        Text(text = domText(language, card.subtitle), color = Color.White.copy(alpha = 0.8f), fontSize = 13.sp)
        if (count != null) {
            Spacer(Modifier.height(10.dp))
            Text(
                text = "$count ${domSectionItemLabel(card.section, count, language)}",
                color = card.accent,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

@Composable
private fun HomePlaylistChip(playlistName: String?, onClick: () -> Unit) {
    val language = LocalDomLanguageController.current.language
    var focused by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .onFocusChanged { focused = it.isFocused }
            .background(if (focused) Color(0xFF0A84FF).copy(alpha = 0.3f) else Color(0x990B0C10), RoundedCornerShape(50))
            .border(1.dp, if (focused) Color(0xFF0A84FF) else Color.White.copy(alpha = 0.2f), RoundedCornerShape(50))
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = domText(language, DomTextKey.LISTS), color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.width(12.dp))
        Text(
            text = playlistName ?: domText(language, DomTextKey.NO_PLAYLIST_CONNECTED),
            color = Color.White.copy(alpha = 0.75f),
            fontSize = 14.sp,
            maxLines = 1,
        )
    }
}
