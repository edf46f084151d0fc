/*
 * Draws a two-pane settings screen for D-pad navigation. A list of settings rows sits on the left
 * and a detail panel for the focused row sits on the right. SettingsScreen holds every dialog
 * flag, the focused index, the active pane and a per-playlist category visibility cache as
 * remembered state. Its local openSettingsAction turns an action into those flags and loads
 * missing category data on Dispatchers.IO. One FocusRequester per action lets an effect refocus
 * the opening row once all dialogs close, and two back handlers close the topmost dialog or return
 * focus to the list. The top-level helpers below repeat the open, save and dismiss steps on
 * passed-in MutableState holders.
 */
package com.miberix.miberix

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.Image
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.style.TextOverflow
import androidx.annotation.DrawableRes
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.draw.paint
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.focus.FocusEnterExitScope
import kotlinx.coroutines.CoroutineScope

// Small mapping helpers that turn settings actions into history types, confirmation text keys,
// category sections, catalog section names and premium icon resources.

private fun SettingsAction.toHistoryTypeOrNull(): DomHistoryType? {
    // Only the four clear-history actions map to a history type, and every other action gives
    // null. SettingsScreen shows the clear dialog only when this and
    // toHistoryConfirmationKeyOrNull are both non-null. For example, CLEAR_SERIES_HISTORY gives
    // DomHistoryType.SERIES, while SORT_LIVE_CHANNELS gives null and no dialog.
    return when (this) {
        SettingsAction.CLEAR_LIVE_HISTORY -> DomHistoryType.LIVE
        SettingsAction.CLEAR_MOVIES_HISTORY -> DomHistoryType.MOVIES
        SettingsAction.CLEAR_SERIES_HISTORY -> DomHistoryType.SERIES
        SettingsAction.CLEAR_RADIO_HISTORY -> DomHistoryType.RADIO
        else -> null
    }
}

/**
 * Covers the same four actions as toHistoryTypeOrNull. Both results must be non-null for the
 * confirmation dialog to appear, so a history action added to one mapping and not the other never
 * opens a dialog.
 */
private fun SettingsAction.toHistoryConfirmationKeyOrNull(): DomTextKey? {
    return when (this) {
        SettingsAction.CLEAR_LIVE_HISTORY -> DomTextKey.CLEAR_LIVE_HISTORY_CONFIRMATION
        SettingsAction.CLEAR_MOVIES_HISTORY -> DomTextKey.CLEAR_MOVIES_HISTORY_CONFIRMATION
        SettingsAction.CLEAR_SERIES_HISTORY -> DomTextKey.CLEAR_SERIES_HISTORY_CONFIRMATION
        SettingsAction.CLEAR_RADIO_HISTORY -> DomTextKey.CLEAR_RADIO_HISTORY_CONFIRMATION
        else -> null
    }
}

/**
 * Only the three hide-categories actions map to a section. HIDE_VOD_CATEGORIES maps to MOVIES, and
 * no action maps to RADIOS. A null result makes both openSettingsAction variants return before
 * touching any state.
 */
private fun SettingsAction.toCategoryVisibilitySectionOrNull(): DomCategoryVisibilitySection? {
    return when (this) {
        SettingsAction.HIDE_LIVE_CATEGORIES -> DomCategoryVisibilitySection.LIVE
        SettingsAction.HIDE_VOD_CATEGORIES -> DomCategoryVisibilitySection.MOVIES
        SettingsAction.HIDE_SERIES_CATEGORIES -> DomCategoryVisibilitySection.SERIES
        else -> null
    }
}

/**
 * Gives the section name passed to repository.getCategories. The when is used as an expression
 * over the enum with no else branch, so a new section does not compile until it gets a name here.
 */
private fun DomCategoryVisibilitySection.toCatalogSection(): String {
    return when (this) {
        DomCategoryVisibilitySection.LIVE -> "live"
        DomCategoryVisibilitySection.MOVIES -> "movies"
        DomCategoryVisibilitySection.SERIES -> "series"
        DomCategoryVisibilitySection.RADIOS -> "radios"
    }
}

/**
 * The when has no else branch and lists every action, so a new SettingsAction does not compile
 * until it gets an icon. Both the list rows and the detail panel take their icon from here.
 */
private fun SettingsAction.toPremiumIconRes(): Int {
    return when (this) {
        SettingsAction.CLEAR_LIVE_HISTORY -> R.drawable.ic_settings_clear_live
        SettingsAction.CLEAR_MOVIES_HISTORY -> R.drawable.ic_settings_clear_movies
        SettingsAction.CLEAR_SERIES_HISTORY -> R.drawable.ic_settings_clear_series
        SettingsAction.CLEAR_RADIO_HISTORY -> R.drawable.ic_settings_clear_radio
        SettingsAction.HIDE_LIVE_CATEGORIES -> R.drawable.ic_settings_hide_live
        SettingsAction.HIDE_VOD_CATEGORIES -> R.drawable.ic_settings_hide_vod
        SettingsAction.HIDE_SERIES_CATEGORIES -> R.drawable.ic_settings_hide_series
        SettingsAction.PARENTAL_CONTROL -> R.drawable.ic_settings_parental
        SettingsAction.SORT_LIVE_CHANNELS -> R.drawable.ic_settings_sort
        SettingsAction.LIVE_TV_FORMAT -> R.drawable.ic_settings_aspect
        SettingsAction.SUBTITLE_SETTINGS -> R.drawable.ic_settings_subtitles
        SettingsAction.EXTERNAL_PLAYERS -> R.drawable.ic_settings_external_player
        SettingsAction.TIME_FORMAT -> R.drawable.ic_settings_time
        SettingsAction.ABOUT -> R.drawable.ic_settings_about
        SettingsAction.UPDATE -> R.drawable.ic_settings_update
    }
}

// Top-level helpers for the settings screen: small state readers and writers, the back-press
// handler, and the loader for category visibility.
private fun readPendingInfoExit(state: MutableState<Boolean>): Boolean = state.value
/**
 * Each of these helpers reads or assigns the value of one state holder passed in as an object, not
 * a delegated var, so it can be handed between functions. Writing a value invalidates any
 * composition that read it.
 */
private fun writePendingInfoExit(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readAddPlaylistSectionPrompt(state: MutableState<Boolean>): Boolean = state.value
private fun writeAddPlaylistSectionPrompt(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Reads intValue, the primitive accessor of MutableIntState, so no boxed Int is produced.
 */
private fun readSettingsIndex(state: MutableIntState): Int = state.intValue

private fun readPendingPinnedExit(state: MutableState<Boolean>): Boolean = state.value
private fun writePendingPinnedExit(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readCategoryPromptSection(state: MutableState<Boolean>): Boolean = state.value
private fun writeCategoryPromptSection(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readAddPlaylistSectionInfo(state: MutableState<Boolean>): Boolean = state.value
private fun writeAddPlaylistSectionInfo(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readSubtitleStyle(state: MutableState<DomSubtitleStyleSettings>): DomSubtitleStyleSettings = state.value

private fun readSettingsAction(state: MutableState<SettingsAction?>): SettingsAction? = state.value

private fun readSettingsLandingPage(state: MutableState<Boolean>): Boolean = state.value
/**
 * Internal rather than private, so this writer can be called from other files of the module while
 * its reader stays private.
 */
internal fun writeSettingsLandingPage(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readPendingLandingExit(state: MutableState<Boolean>): Boolean = state.value
internal fun writePendingLandingExit(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readPendingSettingsAction(state: MutableState<SettingsAction?>): SettingsAction? = state.value

private fun readSettingsContentFlag(state: MutableState<Boolean>): Boolean = state.value
internal fun writeSettingsContentFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readAddPlaylistAction(state: MutableState<SettingsAction?>): SettingsAction? = state.value

private fun writeAction(state: MutableState<SettingsAction?>, value: SettingsAction?) { state.value = value }
private fun writeCategories(state: MutableState<List<XtreamCategory>>, value: List<XtreamCategory>) { state.value = value }
private fun writeSectionSet(state: MutableState<Set<String>>, value: Set<String>) { state.value = value }

private fun readAddPlaylistCategories(state: MutableState<List<XtreamCategory>>): List<XtreamCategory> = state.value

private fun readAddPlaylistInitialChecked(state: MutableState<Set<String>>): Set<String> = state.value

private fun readAddPlaylistAutoCategorize(state: MutableState<Boolean>): Boolean = state.value
private fun writeAddPlaylistAutoCategorize(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Returns the whole per-section map; a section that has no entry has no loaded state.
 */
private fun readCategoryVisibilityStates(state: MutableState<Map<DomCategoryVisibilitySection, CategoryVisibilityLoadedState>>): Map<DomCategoryVisibilitySection, CategoryVisibilityLoadedState> = state.value

private fun readPendingAddPlaylistExit(state: MutableState<Boolean>): Boolean = state.value
private fun writePendingAddPlaylistExit(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readPinnedCategoriesExpanded(state: MutableState<Boolean>): Boolean = state.value
private fun writePinnedCategoriesExpanded(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readExternalPlayerSelections(state: MutableState<DomExternalPlayerSelections>): DomExternalPlayerSelections = state.value

private fun readInstalledExternalPlayers(state: MutableState<List<DomInstalledExternalPlayer>>): List<DomInstalledExternalPlayer> = state.value

/**
 * Internal, so code elsewhere in the module can check which pane holds focus.
 */
internal fun readSettingsPane(state: MutableState<SettingsPane>): SettingsPane = state.value

// Closes the innermost open layer of the settings screen; only when nothing is open does it call onBack.
internal fun SettingsBackAction(
    onBack: () -> Unit,
    settingsAction: MutableState<SettingsAction?>,
    settingsLandingPage: MutableState<Boolean>,
    pendingLandingExit: MutableState<Boolean>,
    addPlaylistAction: MutableState<SettingsAction?>,
    addPlaylistCategories: MutableState<List<XtreamCategory>>,
    addPlaylistInitialChecked: MutableState<Set<String>>,
    addPlaylistAutoCategorize: MutableState<Boolean>,
    pendingAddPlaylistExit: MutableState<Boolean>,
    categoryPromptSection: MutableState<Boolean>,
    pinnedCategoriesExpanded: MutableState<Boolean>,
    showAddPlaylistSectionInfo: MutableState<Boolean>,
    showAddPlaylistSectionPrompt: MutableState<Boolean>,
    pendingPinnedExit: MutableState<Boolean>,
    pendingInfoExit: MutableState<Boolean>,
) {
    // The checks run in a fixed priority and each press closes at most one layer, so repeated
    // presses peel the layers off from the top.
    if (readSettingsAction(settingsAction) != null) {
        // While the landing page flag is set, this branch changes nothing and onBack is not
        // called, because the outer else-if chain has already been entered.
        if (!readSettingsLandingPage(settingsLandingPage)) {
            writeAction(settingsAction, null)
            writePendingLandingExit(pendingLandingExit, false)
        }
    } else if (readAddPlaylistAction(addPlaylistAction) != null) {
        // Closing the add-playlist flow also empties its categories and initial checked ids and
        // turns auto-categorize off. Reopening it therefore starts from empty state.
        writeAction(addPlaylistAction, null)
        writeCategories(addPlaylistCategories, emptyList())
        writeSectionSet(addPlaylistInitialChecked, emptySet())
        writeAddPlaylistAutoCategorize(addPlaylistAutoCategorize, false)
        writePendingAddPlaylistExit(pendingAddPlaylistExit, false)
    } else if (readCategoryPromptSection(categoryPromptSection)) {
        // Only the prompt flag is cleared here; the layers below it stay as they were until
        // further presses.
        writeCategoryPromptSection(categoryPromptSection, false)
    } else if (readPinnedCategoriesExpanded(pinnedCategoriesExpanded)) {
        writePinnedCategoriesExpanded(pinnedCategoriesExpanded, false)
    } else if (readAddPlaylistSectionInfo(showAddPlaylistSectionInfo)) {
        writeAddPlaylistSectionInfo(showAddPlaylistSectionInfo, false)
    } else if (readAddPlaylistSectionPrompt(showAddPlaylistSectionPrompt)) {
        // The pending pinned exit is cleared together with the section prompt in the same press.
        writePendingPinnedExit(pendingPinnedExit, false)
        writeAddPlaylistSectionPrompt(showAddPlaylistSectionPrompt, false)
    } else if (readPendingInfoExit(pendingInfoExit)) {
        // The pending info exit is the last layer checked before the screen itself is left.
        writePendingInfoExit(pendingInfoExit, false)
    } else {
        // Reached only when both actions are null and every flag above is false.
        onBack()
    }
}

// Returns null when loading fails for any reason other than cancellation.
private suspend fun loadCategoryVisibilityState(
    context: Context?,
    repository: DomCatalogRepository,
    playlist: Playlist,
    section: DomCategoryVisibilitySection,
): CategoryVisibilityLoadedState? = withContext(Dispatchers.IO) {
    // Runs on Dispatchers.IO. It builds the state from the hidden ids in
    // DomCategoryVisibilityStorage and the repository's categories for this playlist's cache key
    // and section name, converted with toXtreamCategory. Either load throwing makes the whole
    // result null.
    try {
        CategoryVisibilityLoadedState(
            hiddenCategoryIds = DomCategoryVisibilityStorage.load(context!!, playlist, section),
            categories = repository.getCategories(domCacheKey(playlist), section.toCatalogSection()).map { it.toXtreamCategory() },
        )
    } catch (cancelled: CancellationException) {
        // Cancellation is rethrown so a caller whose coroutine was cancelled, such as a
        // LaunchedEffect whose key changed, stops instead of recording a failed load.
        throw cancelled
    } catch (error: Throwable) {
        // Every other Throwable becomes null, and callers read null as a failed load.
        null
    }
}

/**
 * Plain read and write helpers for three main flags and a main index; the writes assign the state
 * directly.
 */
private fun readFirstMainFlag(state: MutableState<Boolean>): Boolean = state.value
private fun writeFirstMainFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readSecondMainFlag(state: MutableState<Boolean>): Boolean = state.value
private fun writeSecondMainFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Internal, so other files of the module can read the main index.
 */
internal fun readMainIndex(state: MutableIntState): Int = state.intValue

internal fun readThirdMainFlag(state: MutableState<Boolean>): Boolean = state.value
private fun writeThirdMainFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

@Composable
private fun LegacyPremiumSettingsDetailPanel(
    title: String,
    description: String,
    iconRes: Int,
    showParentalHero: Boolean,
    neonCyan: Color,
    modifier: Modifier = Modifier
) {
    // One shape is shared by the shadow, background, border and clip so that all four follow the
    // same rounded corners.
    val panelShape = RoundedCornerShape(18.dp)

    // Modifier order matters here. The shadow is drawn unclipped outside, the gradient and border
    // follow the shape, and the final clip keeps the decorative child boxes inside the corners.
    Box(
        modifier = modifier
            .shadow(elevation = 12.dp, shape = panelShape, clip = false)
            .background(
                brush = Brush.verticalGradient(
                    colors = listOf(
                        Color(0xF424103E),
                        Color(0xF2170C30),
                        Color(0xF20C091F),
                        Color(0xF2060613)
                    )
                ),
                shape = panelShape
            )
            .border(
                width = 1.2.dp,
                color = Color(0xB48B55AD),
                shape = panelShape
            )
            .clip(panelShape)
    ) {
        // The full-size radial wash uses center and radius given in pixels, not dp, so its place
        // on the panel shifts with screen density and panel size.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    brush = Brush.radialGradient(
                        colors = listOf(
                            neonCyan.copy(alpha = 0.16f),
                            Color(0x2D6F2B8C),
                            Color(0x161B0D33),
                            Color.Transparent
                        ),
                        center = Offset(760f, 210f),
                        radius = 980f
                    )
                )
        )

        // A fixed 320dp circular glow is pinned to the bottom-end corner behind the content.
        Box(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .size(320.dp)
                .background(
                    brush = Brush.radialGradient(
                        colors = listOf(
                            Color(0x363D1056),
                            Color.Transparent
                        )
                    ),
                    shape = CircleShape
                )
        )

        // A 145dp strip along the start edge fades from tint to transparent across its width.
        Box(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .width(145.dp)
                .fillMaxHeight()
                .background(
                    brush = Brush.horizontalGradient(
                        colors = listOf(
                            Color(0x281E0E35),
                            Color.Transparent
                        )
                    )
                )
        )

        // The content column is centred both ways inside 38dp horizontal and 26dp vertical
        // padding.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 38.dp, vertical = 26.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // With showParentalHero set, a larger parental hero drawable replaces the ring and
            // icon, and iconRes is not drawn.
            if (showParentalHero) {
                Box(
                    modifier = Modifier
                        .width(372.dp)
                        .height(264.dp)
                        .background(
                            brush = Brush.radialGradient(
                                colors = listOf(
                                    neonCyan.copy(alpha = 0.23f),
                                    Color(0x333E145D),
                                    Color.Transparent
                                )
                            ),
                            shape = CircleShape
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // Fit scaling keeps the hero image's aspect ratio inside 356 by 256 dp.
                    androidx.compose.foundation.Image(
                        painter = painterResource(id = R.drawable.settings_parental_hero),
                        contentDescription = title,
                        modifier = Modifier
                            .width(356.dp)
                            .height(256.dp),
                        contentScale = ContentScale.Fit
                    )
                }
            } else {
                // The icon is built from nested circles: a 232dp glowing ring with a border, a
                // 156dp inner disc, and the 132dp icon in its centre.
                Box(
                    modifier = Modifier.size(232.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // This outer ring fills the 232dp box; its border is drawn on top of the
                    // radial gradient.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(
                                brush = Brush.radialGradient(
                                    colors = listOf(
                                        neonCyan.copy(alpha = 0.18f),
                                        Color(0x6A2F0D48),
                                        Color.Transparent
                                    )
                                ),
                                shape = CircleShape
                            )
                            .border(
                                width = 1.3.dp,
                                color = Color(0xC7D069FF),
                                shape = CircleShape
                            )
                    )

                    // The inner disc is drawn after the ring, so it covers the ring's centre.
                    Box(
                        modifier = Modifier
                            .size(156.dp)
                            .background(
                                brush = Brush.radialGradient(
                                    colors = listOf(Color(0x773B1557), Color(0xE40A0718))
                                ),
                                shape = CircleShape
                            )
                            .border(
                                width = 1.dp,
                                color = neonCyan.copy(alpha = 0.48f),
                                shape = CircleShape
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        androidx.compose.foundation.Image(
                            painter = painterResource(id = iconRes),
                            contentDescription = title,
                            modifier = Modifier.size(132.dp),
                            contentScale = ContentScale.Fit
                        )
                    }
                }
            }

            // Separates the icon block from the title.
            Spacer(modifier = Modifier.height(14.dp))

            // Longer titles get a smaller font and tighter letter spacing.
            val titleFontSize = when {
                // For example, a 30-character title gets 23.sp and a 40-character title gets
                // 21.sp.
                title.length >= 34 -> 21.sp
                title.length >= 25 -> 23.sp
                else -> 25.sp
            }

            // Letter spacing has only one threshold, at 34. A title of 25 to 33 characters gets
            // the smaller font but keeps the wider 3.2.sp spacing.
            val titleLetterSpacing = when {
                title.length >= 34 -> 2.3.sp
                else -> 3.2.sp
            }

            // At most two lines are shown; text beyond them is cut off.
            Text(
                text = title,
                color = Color(0xFFF2D8FF),
                fontSize = titleFontSize,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = titleLetterSpacing,
                textAlign = TextAlign.Center,
                maxLines = 2
            )

            // Spacing above the divider line.
            Spacer(modifier = Modifier.height(17.dp))

            // The 2dp divider fades in from transparent and back out at both ends, with a bright
            // centre.
            Box(
                modifier = Modifier
                    .width(210.dp)
                    .height(2.dp)
                    .background(
                        brush = Brush.horizontalGradient(
                            colors = listOf(
                                Color.Transparent,
                                neonCyan.copy(alpha = 0.45f),
                                Color(0xFFF8DFFF),
                                Color(0xFFE66BFF),
                                neonCyan.copy(alpha = 0.45f),
                                Color.Transparent
                            )
                        )
                    )
            )

            Spacer(modifier = Modifier.height(22.dp))

            // The description is capped at four lines with a fixed 23.sp line height.
            Text(
                text = description,
                color = Color(0xFFD9D1E1),
                fontSize = 16.sp,
                fontWeight = FontWeight.Normal,
                textAlign = TextAlign.Center,
                lineHeight = 23.sp,
                maxLines = 4
            )
        }
    }
}

// One row of the settings list: focus and press highlight, gradients, accent bar, icon, title and chevron.
@Composable
internal fun SettingsListItem(
    item: SettingsItem,
    isSelected: Boolean,
    isPaneActive: Boolean,
    neonCyan: Color,
    focusWhite: Color,
    accentViolet: Color,
    glassBg: Color,
    glassBorder: Color,
    modifier: Modifier = Modifier,
    onFocusChange: (Boolean) -> Unit,
    onClick: () -> Unit,
) {
    // Set from onFocusChanged. It is kept apart from isSelected, which the caller derives from its
    // focused index, so a row can be selected without holding focus.
    var hasRealFocus by remember { mutableStateOf(false) }
    // This same source is passed to clickable, so pressed state comes from presses on this row
    // only.
    val interactionSource = remember { MutableInteractionSource() }
    // Becomes true while a press on this row is in progress.
    val isPhysicallyPressed by interactionSource.collectIsPressedAsState()
    // Strong highlight only when the row really has focus and its pane is the active one
    val isHighlighted = hasRealFocus && isSelected && isPaneActive
    // The 11dp shape is reused by the shadow, background, border, clip and the row's inner
    // decorations.
    val shape = RoundedCornerShape(11.dp)
    // A press wins over highlight. A pressed row shrinks to 0.985, a highlighted one grows to
    // 1.012, and any other row stays at 1.
    val pressScale = if (isPhysicallyPressed) 0.985f else if (isHighlighted) 1.012f else 1f

    // Scale comes before shadow in the chain, so the shadow scales with the row. The remembered
    // focus lambda uses hasFocus, so focus on a child also counts. It is rebuilt only when
    // onFocusChange is a new instance.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(58.dp)
            .scale(pressScale)
            .shadow(elevation = if (isHighlighted) 18.dp else 0.dp, shape = shape, clip = false)
            .onFocusChanged(remember(onFocusChange) { { focusState: FocusState -> hasRealFocus = focusState.hasFocus; onFocusChange(focusState.hasFocus) } })
            .background(
                brush = if (isSelected) {
                    // Selected rows get a three-stop gradient that ends in glassBg at 92 percent
                    // alpha.
                    Brush.horizontalGradient(
                        listOf(
                            Color(0xE90A1721),
                            Color(0xF0061018),
                            glassBg.copy(alpha = 0.92f),
                        )
                    )
                } else {
                    // Unselected rows get a darker two-stop gradient.
                    Brush.horizontalGradient(
                        listOf(
                            Color(0xDB070E14),
                            Color(0xE904090E),
                        )
                    )
                },
                shape = shape,
            )
            .border(
                width = if (isHighlighted) 2.dp else if (isSelected) 1.dp else 0.8.dp,
                color = if (isHighlighted) focusWhite else if (isSelected) neonCyan.copy(alpha = 0.48f) else glassBorder.copy(alpha = 0.44f),
                shape = shape,
            )
            .clip(shape)
            .clickable(interactionSource = interactionSource, indication = LocalIndication.current, onClick = onClick)
    ) {
        // The accent bar and start glow are drawn only for the selected row. They are declared
        // before the Row, so they sit beneath the icon and text.
        if (isSelected) {
            // A 3dp bar on the start edge is rounded only on its end side, and its middle colour
            // turns to focusWhite when highlighted.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .width(3.dp)
                    .height(40.dp)
                    .background(
                        Brush.verticalGradient(listOf(accentViolet, if (isHighlighted) focusWhite else neonCyan, accentViolet)),
                        RoundedCornerShape(topEnd = 3.dp, bottomEnd = 3.dp),
                    ),
            )
            // A 116dp glow on the start side is stronger when highlighted (14 percent focusWhite)
            // than when only selected (5 percent neonCyan).
            Box(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .width(116.dp)
                    .fillMaxHeight()
                    .background(
                        Brush.horizontalGradient(
                            listOf(
                                if (isHighlighted) focusWhite.copy(alpha = 0.14f) else neonCyan.copy(alpha = 0.05f),
                                Color.Transparent,
                            )
                        ),
                    ),
            )
        }

        // The row content is padded 14dp at the start and 13dp at the end and centred vertically.
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 14.dp, end = 13.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon disc has three looks: highlighted, selected but not highlighted, and
            // unselected.
            Box(
                modifier = Modifier
                    .size(34.dp)
                    .background(
                        color = if (isSelected) {
                            if (isHighlighted) focusWhite.copy(alpha = 0.10f) else neonCyan.copy(alpha = 0.08f)
                        } else {
                            Color(0x660B141D)
                        },
                        shape = CircleShape,
                    )
                    .border(
                        width = 0.8.dp,
                        color = if (isSelected) {
                            if (isHighlighted) focusWhite.copy(alpha = 0.82f) else neonCyan.copy(alpha = 0.32f)
                        } else {
                            glassBorder.copy(alpha = 0.26f)
                        },
                        shape = CircleShape,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // The icon comes from toPremiumIconRes for the item's action, and the title
                // doubles as its content description.
                Image(
                    painter = painterResource(item.action.toPremiumIconRes()),
                    contentDescription = item.title,
                    modifier = Modifier.size(29.dp),
                    contentScale = ContentScale.Fit,
                )
            }

            Spacer(modifier = Modifier.width(12.dp))

            // weight(1f) lets the title take the space left between the icon and the chevron.
            Text(
                text = item.title,
                modifier = Modifier
                    .weight(1f)
                    .then(
                        if (isHighlighted) {
                            // Only a highlighted row scrolls its title. The marquee starts after
                            // 900 ms, runs without end at 28dp per second, and stops when
                            // highlight is lost. Other rows show one ellipsized line.
                            Modifier.basicMarquee(iterations = Int.MAX_VALUE, initialDelayMillis = 900, velocity = 28.dp)
                        } else {
                            Modifier
                        }
                    ),
                color = if (isHighlighted) Color(0xFFF8FCFF) else if (isSelected) neonCyan else Color(0xFFE2E7EC),
                fontSize = 14.sp,
                fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )

            Spacer(modifier = Modifier.width(8.dp))
            // The chevron follows the same colour order as the title: focusWhite when highlighted,
            // neonCyan when selected, grey otherwise.
            Text(
                text = "›",
                color = if (isHighlighted) focusWhite else if (isSelected) neonCyan else Color(0xFF71808D),
                fontSize = 28.sp,
                fontWeight = FontWeight.Light,
            )
        }
    }
}

/**
 * These small readers give the panel's state values to the modifier chain.
 */
private fun panelScale(scale: State<Float>): Float = scale.value

private fun isPanelFocused(focused: MutableState<Boolean>): Boolean = focused.value

private fun isPanelPressed(pressed: State<Boolean>): Boolean = pressed.value

/**
 * Sets the target that focus moves to when left is pressed.
 */
private fun FocusProperties.onLeft(focusRequester: FocusRequester) { this.left = focusRequester }

private fun FocusProperties.onUp(focusRequester: FocusRequester) { this.up = focusRequester }

/**
 * Uses isFocused rather than hasFocus, since the focus target is the action box itself.
 */
private fun handlePanelFocus(
    onFocusChange: (Boolean) -> Unit,
    focused: MutableState<Boolean>,
    state: androidx.compose.ui.focus.FocusState,
) {
    // Local state is written first so the panel's own drawing updates, and then the caller is
    // told.
    focused.value = state.isFocused
    onFocusChange(state.isFocused)
}

@Composable
private fun PremiumSettingsDetailPanel(
    title: String,
    description: String,
    @DrawableRes iconRes: Int,
    neonCyan: Color,
    focusWhite: Color,
    accentViolet: Color,
    glassBg: Color,
    glassBorder: Color,
    focusRequester: FocusRequester,
    focusEnabled: Boolean = true,
    leftFocusRequester: FocusRequester,
    upFocusRequester: FocusRequester,
    modifier: Modifier = Modifier,
    onFocusChange: (Boolean) -> Unit,
    onOpen: () -> Unit,
) {
    // Two shapes are used: 17dp for the outer panel and 12dp for the focusable action box.
    val panelShape = RoundedCornerShape(17.dp)
    val actionShape = RoundedCornerShape(12.dp)
    // A remembered local flag that drives the action box's scale, shadow, border and colours.
    val focused = remember { mutableStateOf(false) }
    val interactionSource = remember { MutableInteractionSource() }
    // Shared with the action box's clickable, so only presses on that box count.
    val isPressed = interactionSource.collectIsPressedAsState()

    // Pressed is checked before focused, so a press on a focused box animates to 0.99, not 1.006.
    // The change animates instead of jumping.
    val actionScale = animateFloatAsState(
        targetValue = when {
            isPanelPressed(isPressed) -> 0.99f
            isPanelFocused(focused) -> 1.006f
            else -> 1f
        },
        label = "settingsDetailActionScale"
    )

    // The panel shadow uses the panel shape, and the border is 88 percent of glassBorder's alpha.
    Box(
        modifier
            .shadow(14.dp, panelShape)
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color(0xE90A151F),
                        glassBg,
                        Color(0xF203080D)
                    )
                ),
                panelShape
            )
            .border(1.dp, glassBorder.copy(alpha = 0.88f), panelShape)
            .clip(panelShape)
    ) {
        // Subtle cyan corner wash.
        Box(
            Modifier
                .fillMaxSize()
                .background(
                    Brush.radialGradient(
                        listOf(
                            neonCyan.copy(alpha = 0.075f),
                            Color.Transparent
                        ),
                        center = androidx.compose.ui.geometry.Offset(1030f, 80f),
                        radius = 980f
                    )
                )
        )
        // A 360 by 220 dp violet glow is anchored at the bottom-start corner.
        Box(
            Modifier
                .align(Alignment.BottomStart)
                .width(360.dp)
                .height(220.dp)
                .background(
                    Brush.radialGradient(
                        listOf(
                            accentViolet.copy(alpha = 0.07f),
                            Color.Transparent
                        )
                    )
                )
        )

        // The 100dp top padding pushes the header and action box down the panel.
        Column(
            Modifier
                .fillMaxSize()
                .padding(start = 34.dp, end = 34.dp, top = 100.dp, bottom = 28.dp)
        ) {
            // The header row shows a 48dp icon disc beside the title.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier
                        .size(48.dp)
                        .background(Color(0x9A08141C), CircleShape)
                        .border(1.dp, neonCyan.copy(alpha = 0.45f), CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    Image(
                        painter = painterResource(iconRes),
                        contentDescription = title,
                        modifier = Modifier.size(40.dp),
                        contentScale = ContentScale.Fit
                    )
                }
                Spacer(Modifier.width(17.dp))
                // The size steps are strict. For example, a 30-character title exceeds 28 and gets
                // 24.sp, a 39-character title gets 22.sp, and 28 characters or fewer get 28.sp.
                Text(
                    text = title,
                    color = Color(0xFFF5F7F9),
                    fontSize = when {
                        title.length > 38 -> 22.sp
                        title.length > 28 -> 24.sp
                        else -> 28.sp
                    },
                    lineHeight = 31.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 2
                )
            }

            Spacer(Modifier.height(28.dp))

            // This box is the panel's only focusable element. The menu moves focus right into it
            // through focusRequester, and clicking it calls onOpen.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(106.dp)
                    .scale(panelScale(actionScale))
                    .shadow(if (isPanelFocused(focused)) 14.dp else 2.dp, actionShape)
                    .focusRequester(focusRequester)
                    .focusProperties {
                        // When focusEnabled is false, left and up are not overridden, so default
                        // directional search decides where focus goes.
                        if (focusEnabled) {
                            onLeft(leftFocusRequester)
                            onUp(upFocusRequester)
                        }
                    }
                    .onFocusChanged { state ->
                        handlePanelFocus(onFocusChange, focused, state)
                    }
                    .background(
                        if (isPanelFocused(focused)) {
                            Brush.horizontalGradient(
                                listOf(
                                    Color(0xF10B1C27),
                                    Color(0xF007131C),
                                    Color(0xEE061017)
                                )
                            )
                        } else {
                            Brush.horizontalGradient(
                                listOf(
                                    Color(0xE90B151E),
                                    Color(0xEA070E14)
                                )
                            )
                        },
                        actionShape
                    )
                    .border(
                        if (isPanelFocused(focused)) 1.5.dp else 0.9.dp,
                        if (isPanelFocused(focused)) focusWhite else glassBorder.copy(alpha = 0.72f),
                        actionShape
                    )
                    .clip(actionShape)
                    .clickable(
                        interactionSource = interactionSource,
                        indication = LocalIndication.current,
                        onClick = onOpen
                    )
            ) {
                // The focus accent bar is drawn only while the action box is focused.
                if (isPanelFocused(focused)) {
                    Box(
                        Modifier
                            .align(Alignment.CenterStart)
                            .width(3.dp)
                            .height(72.dp)
                            .background(
                                Brush.verticalGradient(
                                    listOf(
                                        accentViolet,
                                        focusWhite,
                                        accentViolet
                                    )
                                ),
                                RoundedCornerShape(
                                    topStart = 0.dp,
                                    bottomStart = 0.dp,
                                    topEnd = 3.dp,
                                    bottomEnd = 3.dp
                                )
                            )
                    )
                }

                // The description and chevron share one row with 28dp side padding.
                Row(
                    Modifier
                        .fillMaxSize()
                        .padding(horizontal = 28.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Up to three lines, brighter while focused; weight(1f) keeps the chevron at
                    // the end.
                    Text(
                        text = description,
                        modifier = Modifier.weight(1f),
                        color = if (isPanelFocused(focused)) Color(0xFFF1F5F8) else Color(0xFFC8D0D7),
                        fontSize = 16.sp,
                        lineHeight = 22.sp,
                        fontWeight = FontWeight.Normal,
                        maxLines = 3
                    )
                    Spacer(Modifier.width(24.dp))
                    // A large chevron at the end of the action box.
                    Text(
                        text = "›",
                        color = if (isPanelFocused(focused)) focusWhite else Color(0xFFDCE4EA),
                        fontSize = 38.sp,
                        fontWeight = FontWeight.Light
                    )
                }
            }

            Spacer(Modifier.height(18.dp))
            // A 1dp line under the action box fades to transparent at its end.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(
                        Brush.horizontalGradient(
                            listOf(
                                neonCyan.copy(alpha = 0.18f),
                                glassBorder.copy(alpha = 0.28f),
                                Color.Transparent
                            )
                        )
                    )
            )
        }
    }
}

/**
 * Read and write helpers for the focus flag used by premiumFocusCapture.
 */
private fun isPremiumPanelFocused(state: MutableState<Boolean>): Boolean = state.value
private fun setPremiumPanelFocused(state: MutableState<Boolean>, focused: Boolean) { state.value = focused }

// Focus can leave the panel only to the left or up; down and right are blocked.
private fun Modifier.premiumFocusProperties(
    canFocus: Boolean,
    left: FocusRequester,
    up: FocusRequester
): Modifier = focusProperties {
    // With canFocus false the node cannot take focus, while the direction targets stay set.
    this.canFocus = canFocus
    this.left = left
    this.up = up
    // Cancel stops focus from leaving down or right at all; it does not fall back to default
    // search.
    this.down = FocusRequester.Cancel
    this.right = FocusRequester.Cancel
}

/**
 * Writes the local flag from isFocused and then forwards the same value to the caller.
 */
private fun Modifier.premiumFocusCapture(
    state: MutableState<Boolean>,
    onFocusChanged: (Boolean) -> Unit
): Modifier = onFocusChanged { focusState ->
    setPremiumPanelFocused(state, focusState.isFocused)
    onFocusChanged(focusState.isFocused)
}
/**
 * These setters assign one state value each; a write invalidates every composition that read that
 * state.
 */
private fun setPaneIndex(state: MutableIntState, index: Int) { state.intValue = index }
private fun setSubtitleStyle(state: MutableState<DomSubtitleStyleSettings>, settings: DomSubtitleStyleSettings) { state.value = settings }
private fun setPendingAction(state: MutableState<SettingsAction>, action: SettingsAction) { state.value = action }
private fun setLastAction(state: MutableState<SettingsAction>, action: SettingsAction) { state.value = action }
private fun setSelectedAction(state: MutableState<SettingsAction>, action: SettingsAction) { state.value = action }
private fun setCategories(state: MutableState<List<XtreamCategory>>, categories: List<XtreamCategory>) { state.value = categories }
private fun setSelectedIds(state: MutableState<Set<String>>, ids: Set<String>) { state.value = ids }
/**
 * Assigns the whole map. The map type is read-only, so an update means building a new map, such as
 * old + (section to state).
 */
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
 * Readers for animated or derived State values, returning the current value.
 */
private fun readLegacyItemEnabled(state: State<Boolean>): Boolean = state.value
private fun readLegacyItemAlpha(state: State<Float>): Float = state.value
private fun readItemChecked(state: State<Boolean>): Boolean = state.value
private fun readPremiumEnabled(state: State<Boolean>): Boolean = state.value
private fun readPremiumAlpha(state: State<Float>): Float = state.value

@Composable
fun SettingsScreen(
    connectedPlaylist: Playlist?,
    catalogRepository: DomCatalogRepository,
    onCategoryVisibilityChanged: (DomCategoryVisibilitySection) -> Unit,
    onBackClick: () -> Unit
) {
    // The application context is used for storage, discovery and history calls, including those
    // run on Dispatchers.IO.
    val context = LocalContext.current.applicationContext
    // Null when no playlist is connected. It keys both the preload cache and the preload effect.
    val playlistKey = connectedPlaylist?.let(::domCacheKey)

    // UI state
    var showParentalControlScreen by remember { mutableStateOf(false) }
    var showLiveTvFormatDialog by remember { mutableStateOf(false) }
    // Index of the saved live TV output format. It is loaded from DomTvFormatSettings each time
    // the dialog opens.
    var liveTvFormatSelection by remember { mutableIntStateOf(0) }
    var liveTvFormatSaveFailed by remember { mutableStateOf(false) }
    var showLiveChannelSortDialog by remember { mutableStateOf(false) }
    var showSubtitleSettingsDialog by remember { mutableStateOf(false) }
    var subtitleSettings by remember { mutableStateOf(DomSubtitleStyleSettings()) }
    // The clear action waiting for confirmation. A non-null value shows ClearHistoryDialog.
    var pendingHistoryAction by remember { mutableStateOf<SettingsAction?>(null) }
    // True while a clear runs on IO. Confirm, dismiss and back all ignore input while it is set.
    var isClearingHistory by remember { mutableStateOf(false) }
    var clearHistoryFailed by remember { mutableStateOf(false) }
    // The action whose dialog was opened last. After every dialog closes, the restore effect
    // refocuses its row and then sets this back to null.
    var pendingFocusRestore by remember { mutableStateOf<SettingsAction?>(null) }
    // Becomes true the first time a menu row gains focus while no restore is pending. Until then
    // the back button's and detail panel's focus overrides stay off.
    var settingsMenuFocusConfirmed by remember { mutableStateOf(false) }
    var categoryVisibilityAction by remember { mutableStateOf<SettingsAction?>(null) }
    var categoryVisibilityCategories by remember { mutableStateOf<List<XtreamCategory>>(emptyList()) }
    var categoryVisibilityHiddenIds by remember { mutableStateOf<Set<String>>(emptySet()) }
    var isCategoryVisibilityLoading by remember { mutableStateOf(false) }
    // Keyed on playlistKey, so connecting another playlist replaces this with an empty map. Cached
    // categories of one playlist are then never shown for another.
    var categoryVisibilityPreloadedStates by remember(playlistKey) {
        mutableStateOf<Map<DomCategoryVisibilitySection, CategoryVisibilityLoadedState>>(emptyMap())
    }
    var isCategoryVisibilitySaving by remember { mutableStateOf(false) }
    var showExternalPlayerDialog by remember { mutableStateOf(false) }
    var externalPlayerSelections by remember { mutableStateOf(DomExternalPlayerSelections()) }
    var installedExternalPlayers by remember { mutableStateOf<List<DomInstalledExternalPlayer>>(emptyList()) }
    // Tracks whether the menu or the detail pane last gained focus. DETAIL turns on the second
    // back handler.
    var activePane by remember { mutableStateOf(SettingsPane.MENU) }
    // Scope for the category load and history clear coroutines. It is cancelled when the screen
    // leaves composition.
    val coroutineScope = rememberCoroutineScope()

    // Close the topmost open dialog first; leave the screen only when nothing is open
    BackHandler {
        when {
            pendingHistoryAction != null -> {
                // While a clear is running, back leaves the dialog open. The when branch still
                // consumes the press, so the screen is not left.
                if (!isClearingHistory) {
                    clearHistoryFailed = false
                    pendingHistoryAction = null
                }
            }
            // Resets the loading and saving flags as well. An in-flight load then sees that the
            // action changed and discards its result.
            categoryVisibilityAction != null -> {
                categoryVisibilityAction = null
                categoryVisibilityCategories = emptyList()
                categoryVisibilityHiddenIds = emptySet()
                isCategoryVisibilityLoading = false
                isCategoryVisibilitySaving = false
            }
            // Each plain dialog flag needs only to be cleared.
            showLiveChannelSortDialog -> showLiveChannelSortDialog = false
            showExternalPlayerDialog -> showExternalPlayerDialog = false
            showSubtitleSettingsDialog -> showSubtitleSettingsDialog = false
            // The save error is cleared with the flag, so it does not show when the dialog opens
            // again.
            showLiveTvFormatDialog -> {
                showLiveTvFormatDialog = false
                liveTvFormatSaveFailed = false
            }
            showParentalControlScreen -> showParentalControlScreen = false
            else -> onBackClick()
        }
    }

    // The current language. settingsItems are rebuilt with localized text when it changes.
    val language = LocalDomLanguageController.current.language

    // Preload the category visibility state of every section for the connected playlist
    LaunchedEffect(playlistKey) {
        // Takes the parameter into a local before the null check used below.
        val playlist = connectedPlaylist
        // With no playlist the cache is emptied and nothing is loaded.
        if (playlist == null) {
            categoryVisibilityPreloadedStates = emptyMap()
            return@LaunchedEffect
        }
        // Sections load one after another on IO. A section whose load failed is left out of the
        // map and is loaded on demand when opened. A key change cancels this effect, and
        // cancellation is rethrown, so no stale map is assigned.
        categoryVisibilityPreloadedStates = buildMap {
            for (section in listOf(
                DomCategoryVisibilitySection.LIVE,
                DomCategoryVisibilitySection.MOVIES,
                DomCategoryVisibilitySection.SERIES
            )) {
                // RADIOS is not in this list, so it is never preloaded.
                val state = loadCategoryVisibilityState(context, catalogRepository, playlist, section)
                if (state != null) {
                    put(section, state)
                }
            }
        }
    }

    val accentColor = Color(0xFF00D9FF)
    val secondaryAccentColor = Color(0xFF8B5CFF)
    // The focus colour is shared by the back button, menu rows and detail panel.
    val focusColor = premiumSettingsDialogFocus
    val panelColor = Color(0xEE07101A)
    val borderColor = Color(0x80537186)

    // The list order fixes the indices used by focusedIndex and focus restore. For example, index
    // 0 is PARENTAL_CONTROL and the last index is UPDATE. ABOUT has no row.
    val settingsItems = remember(language) {
        listOf(
            SettingsItem(SettingsAction.PARENTAL_CONTROL, "🔒", domText(language, DomTextKey.PARENTAL_CONTROL), domText(language, DomTextKey.PARENTAL_CONTROL_DESCRIPTION)),
            SettingsItem(SettingsAction.HIDE_LIVE_CATEGORIES, "🚫", domText(language, DomTextKey.HIDE_LIVE_CATEGORIES), domText(language, DomTextKey.HIDE_LIVE_CATEGORIES_DESCRIPTION)),
            SettingsItem(SettingsAction.HIDE_VOD_CATEGORIES, "🚫", domText(language, DomTextKey.HIDE_VOD_CATEGORIES), domText(language, DomTextKey.HIDE_VOD_CATEGORIES_DESCRIPTION)),
            SettingsItem(SettingsAction.HIDE_SERIES_CATEGORIES, "🚫", domText(language, DomTextKey.HIDE_SERIES_CATEGORIES), domText(language, DomTextKey.HIDE_SERIES_CATEGORIES_DESCRIPTION)),
            SettingsItem(SettingsAction.CLEAR_LIVE_HISTORY, "🗑️", domText(language, DomTextKey.CLEAR_LIVE_HISTORY), domText(language, DomTextKey.CLEAR_LIVE_HISTORY_DESCRIPTION)),
            SettingsItem(SettingsAction.CLEAR_MOVIES_HISTORY, "🗑️", domText(language, DomTextKey.CLEAR_MOVIES_HISTORY), domText(language, DomTextKey.CLEAR_MOVIES_HISTORY_DESCRIPTION)),
            SettingsItem(SettingsAction.CLEAR_SERIES_HISTORY, "🗑️", domText(language, DomTextKey.CLEAR_SERIES_HISTORY), domText(language, DomTextKey.CLEAR_SERIES_HISTORY_DESCRIPTION)),
            SettingsItem(SettingsAction.CLEAR_RADIO_HISTORY, "🗑️", domText(language, DomTextKey.CLEAR_RADIO_HISTORY), domText(language, DomTextKey.CLEAR_RADIO_HISTORY_DESCRIPTION)),
            SettingsItem(SettingsAction.SORT_LIVE_CHANNELS, "🔤", domText(language, DomTextKey.SORT_LIVE_CHANNELS), domText(language, DomTextKey.SORT_LIVE_CHANNELS_DESCRIPTION)),
            SettingsItem(SettingsAction.LIVE_TV_FORMAT, "📺", domText(language, DomTextKey.LIVE_TV_FORMAT), domText(language, DomTextKey.LIVE_TV_FORMAT_DESCRIPTION)),
            SettingsItem(SettingsAction.SUBTITLE_SETTINGS, "📝", domText(language, DomTextKey.SUBTITLE_SETTINGS), domText(language, DomTextKey.SUBTITLE_SETTINGS_DESCRIPTION)),
            SettingsItem(SettingsAction.EXTERNAL_PLAYERS, "▶️", domText(language, DomTextKey.EXTERNAL_PLAYERS), domText(language, DomTextKey.EXTERNAL_PLAYERS_DESCRIPTION)),
            SettingsItem(SettingsAction.TIME_FORMAT, "🕒", domText(language, DomTextKey.TIME_FORMAT), domText(language, DomTextKey.TIME_FORMAT_DESCRIPTION)),
            SettingsItem(SettingsAction.UPDATE, "🔄", domText(language, DomTextKey.UPDATE), domText(language, DomTextKey.UPDATE_DESCRIPTION))
        )
    }
    // These two dialogs open from openSettingsAction and are closed only by their own onDismiss.
    var showUpdateDialog by remember { mutableStateOf(false) }
    var showTimeFormatDialog by remember { mutableStateOf(false) }
    // Index in settingsItems of the row that last gained focus. The detail panel and the back
    // button's down target follow it.
    var focusedIndex by remember { mutableIntStateOf(0) }
    // One requester is made for every enum value, not only the listed ones, so getValue never
    // throws for any action.
    val itemFocusRequesters = remember { SettingsAction.values().associateWith { FocusRequester() } }
    // The first row is the default entry point for focus into the screen.
    val firstItemFocusRequester = itemFocusRequesters.getValue(settingsItems.first().action)
    // Lets menu rows move right into the detail panel's action box.
    val detailFocusRequester = remember { FocusRequester() }
    val backButtonFocusRequester = remember { FocusRequester() }
    // Kept across recompositions so the list's scroll position survives dialogs opening and
    // closing.
    val listState = rememberLazyListState()
    var isBackBtnFocused by remember { mutableStateOf(false) }

    // Opens the dialog or screen behind a settings entry and remembers it for focus restore
    fun openSettingsAction(action: SettingsAction) {
        // Recorded before branching, so the restore effect can refocus this row when its dialog
        // closes.
        pendingFocusRestore = action
        when (action) {
            SettingsAction.PARENTAL_CONTROL -> showParentalControlScreen = true
            SettingsAction.HIDE_LIVE_CATEGORIES,
            SettingsAction.HIDE_VOD_CATEGORIES,
            SettingsAction.HIDE_SERIES_CATEGORIES -> {
                // Never null for the three hide actions; the return only guards the type.
                val section = action.toCategoryVisibilitySectionOrNull() ?: return
                // A cached section opens at once with no loading state.
                val preloaded = categoryVisibilityPreloadedStates[section]
                categoryVisibilityAction = action
                isCategoryVisibilitySaving = false
                // The action is already set above, so the dialog opens in the same frame whether
                // or not the data is cached.
                if (preloaded != null) {
                    categoryVisibilityCategories = preloaded.categories
                    categoryVisibilityHiddenIds = preloaded.hiddenCategoryIds
                    isCategoryVisibilityLoading = false
                } else {
                    categoryVisibilityCategories = emptyList()
                    categoryVisibilityHiddenIds = emptySet()
                    // With no playlist the dialog opens with empty lists and not loading.
                    // loadFailed then stays false because it requires a connected playlist.
                    val playlist = connectedPlaylist ?: return
                    isCategoryVisibilityLoading = true
                    // The load runs in the screen's scope. Leaving the screen cancels it, and
                    // cancellation is rethrown.
                    coroutineScope.launch {
                        val loaded = loadCategoryVisibilityState(context, catalogRepository, playlist, section)
                        // If the dialog was closed or another section opened meanwhile, the result
                        // is dropped and the current dialog state is left alone.
                        if (categoryVisibilityAction != action) return@launch
                        isCategoryVisibilityLoading = false
                        if (loaded != null) {
                            categoryVisibilityCategories = loaded.categories
                            categoryVisibilityHiddenIds = loaded.hiddenCategoryIds
                            // A successful load is added to the cache. A failed load leaves the
                            // cache without the section, which the dialog shows as loadFailed.
                            categoryVisibilityPreloadedStates = categoryVisibilityPreloadedStates + (section to loaded)
                        }
                    }
                }
            }
            SettingsAction.CLEAR_LIVE_HISTORY,
            SettingsAction.CLEAR_MOVIES_HISTORY,
            SettingsAction.CLEAR_SERIES_HISTORY,
            SettingsAction.CLEAR_RADIO_HISTORY -> {
                // Any earlier failure message is cleared before the confirmation opens.
                clearHistoryFailed = false
                pendingHistoryAction = action
            }
            SettingsAction.SORT_LIVE_CHANNELS -> showLiveChannelSortDialog = true
            SettingsAction.LIVE_TV_FORMAT -> {
                // The current saved index is read every time, so the dialog reflects storage and
                // not a stale in-memory value.
                liveTvFormatSelection = DomTvFormatSettings(context).liveOutputFormatIndex()
                liveTvFormatSaveFailed = false
                showLiveTvFormatDialog = true
            }
            SettingsAction.SUBTITLE_SETTINGS -> {
                // Subtitle settings are reloaded from storage each time, so the dialog starts from
                // what was last saved.
                subtitleSettings = DomSubtitleStyleStorage.load(context)
                showSubtitleSettingsDialog = true
            }
            SettingsAction.EXTERNAL_PLAYERS -> {
                // Installed players are discovered afresh on each open, so apps installed since
                // the last open appear.
                installedExternalPlayers = DomExternalPlayerDiscovery.installedPlayers(context)
                externalPlayerSelections = DomExternalPlayerStorage.load(context)
                showExternalPlayerDialog = true
            }
            // TIME_FORMAT and UPDATE only set their dialog flags; the dialogs manage their own
            // content.
            SettingsAction.TIME_FORMAT -> showTimeFormatDialog = true
            SettingsAction.UPDATE -> showUpdateDialog = true
            else -> Unit
        }
    }

    // Composed after the general BackHandler, so while the detail pane is active this handler gets
    // back presses first and moves focus to the list instead of closing anything.
    BackHandler(enabled = activePane == SettingsPane.DETAIL) {
        // getOrNull guards an out-of-range index; then there is no focus target and only the pane
        // changes.
        val focusTarget = settingsItems.getOrNull(focusedIndex)?.let { itemFocusRequesters.getValue(it.action) }
        activePane = SettingsPane.MENU
        // requestFocus throws if the requester is not attached, for example when the row is
        // scrolled out of the LazyColumn. runCatching ignores that case.
        focusTarget?.let { runCatching { it.requestFocus() } }
    }

    // Retry focusing the first menu item until the menu reports that it holds focus
    LaunchedEffect(Unit) {
        // When a dialog is waiting for focus restore, the restore effect owns focus and this
        // effect stops.
        if (pendingFocusRestore != null) return@LaunchedEffect
        // Makes up to three attempts. It stops as soon as a row reports focus, the detail pane is
        // active or the back button is focused.
        repeat(3) {
            if (settingsMenuFocusConfirmed || activePane != SettingsPane.MENU || isBackBtnFocused) return@LaunchedEffect
            // Waits for a frame before each try, so the row and its requester can be composed and
            // attached.
            withFrameNanos { }
            runCatching { firstItemFocusRequester.requestFocus() }
            delay(48)
        }
    }

    // Restore focus to the entry that opened a dialog once every dialog is closed
    LaunchedEffect(
        showUpdateDialog,
        showTimeFormatDialog,
        showLiveChannelSortDialog,
        showLiveTvFormatDialog,
        showSubtitleSettingsDialog,
        showExternalPlayerDialog,
        showParentalControlScreen,
        categoryVisibilityAction,
        pendingHistoryAction,
        pendingFocusRestore
    ) {
        // Nothing to restore means nothing to do. The effect reruns whenever any of its keys
        // changes.
        val pendingAction = pendingFocusRestore ?: return@LaunchedEffect
        val hasOpenDialog = showUpdateDialog ||
            showTimeFormatDialog ||
            showLiveChannelSortDialog ||
            showLiveTvFormatDialog ||
            showSubtitleSettingsDialog ||
            showExternalPlayerDialog ||
            showParentalControlScreen ||
            categoryVisibilityAction != null ||
            pendingHistoryAction != null
        // While any dialog is still open, the effect waits. Closing the last dialog changes a key
        // and runs it again.
        if (hasOpenDialog) return@LaunchedEffect
        val targetIndex = settingsItems.indexOfFirst { item -> item.action == pendingAction }
        // An action with no row, such as ABOUT, cannot be refocused, so the request is dropped.
        if (targetIndex < 0) {
            pendingFocusRestore = null
            return@LaunchedEffect
        }
        // Pane and index are set before focusing, so the detail panel shows the target row.
        activePane = SettingsPane.MENU
        focusedIndex = targetIndex
        val targetRequester = itemFocusRequesters.getValue(pendingAction)
        // Makes up to four tries, each after a frame plus 64 ms. It stops early if
        // pendingFocusRestore changed in the meantime.
        repeat(4) {
            if (pendingFocusRestore != pendingAction) return@LaunchedEffect
            withFrameNanos { }
            runCatching { targetRequester.requestFocus() }
            delay(64)
        }
        // Clears only if no newer action replaced it during the retries; otherwise the newer
        // restore stays pending.
        if (pendingFocusRestore == pendingAction) {
            pendingFocusRestore = null
        }
    }

    // Focus entering this screen is sent to the first row through the enter callback.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .focusProperties { enter = { firstItemFocusRequester } }
            .paint(
                painter = painterResource(id = R.drawable.background),
                contentScale = ContentScale.Crop
            )
            .background(
                brush = Brush.verticalGradient(
                    colors = listOf(
                        Color(0x65000408),
                        Color(0xB004080D),
                        Color(0xEE020407)
                    )
                )
            )
            .padding(horizontal = 34.dp, vertical = 22.dp)
    ) {
        // Falls back to the first item if focusedIndex is out of range. settingsItems must
        // therefore never be empty.
        val selectedSettingsItem = settingsItems.getOrNull(focusedIndex) ?: settingsItems.first()
        Column(Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Pressing down from the back button goes to the currently selected row. That
                // override and the button's focus handling wait for confirmed menu focus with no
                // restore pending.
                PremiumPageBackButton(
                    focusRequester = backButtonFocusRequester,
                    downFocusRequester = itemFocusRequesters.getValue(selectedSettingsItem.action),
                    onClick = onBackClick,
                    label = domUiLabel(DomTextKey.SETTINGS, "PARAMETRES"),
                    focusColor = focusColor,
                    focusEnabled = settingsMenuFocusConfirmed && pendingFocusRestore == null,
                    onFocusChange = { focused ->
                        isBackBtnFocused = focused
                        if (focused) {
                            // Focusing the back button counts as being in the menu pane, so the
                            // detail back handler turns off.
                            activePane = SettingsPane.MENU
                        }
                    }
                )
            }

            Spacer(Modifier.height(22.dp))

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(bottom = 34.dp)
            ) {
                // The list pane takes 0.38 of the width and the detail panel the remaining 0.62.
                Box(
                    modifier = Modifier
                        .weight(0.38f)
                        .fillMaxHeight()
                        .shadow(12.dp, RoundedCornerShape(17.dp), clip = false)
                        .background(
                            Brush.verticalGradient(
                                listOf(
                                    Color(0xE908111A),
                                    Color(0xF2050A10),
                                    Color(0xF203070B)
                                )
                            ),
                            RoundedCornerShape(17.dp)
                        )
                        .border(1.dp, borderColor, RoundedCornerShape(17.dp))
                        .clip(RoundedCornerShape(17.dp))
                ) {
                    // Rows are 7dp apart inside 10dp padding, and listState keeps the scroll
                    // position.
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(10.dp),
                        state = listState,
                        verticalArrangement = Arrangement.spacedBy(7.dp)
                    ) {
                        // Only the first row sends up to the back button; other rows pass null for
                        // the default. Every row sends right to the detail panel.
                        itemsIndexed(settingsItems) { index, item ->
                            PremiumSettingsMenuItem(
                                item = item,
                                accentColor = accentColor,
                                focusColor = focusColor,
                                secondaryAccentColor = secondaryAccentColor,
                                panelColor = panelColor,
                                borderColor = borderColor,
                                focusRequester = itemFocusRequesters.getValue(item.action),
                                upFocusRequester = if (index == 0) backButtonFocusRequester else null,
                                rightFocusRequester = detailFocusRequester,
                                onFocused = {
                                    focusedIndex = index
                                    activePane = SettingsPane.MENU
                                    isBackBtnFocused = false
                                    if (pendingFocusRestore == null) {
                                        // Menu focus is confirmed only when it comes from the
                                        // user, not from a pending restore.
                                        settingsMenuFocusConfirmed = true
                                    }
                                },
                                onClick = { openSettingsAction(item.action) }
                            )
                        }
                    }
                }

                Spacer(Modifier.width(24.dp))

                // The panel always shows the selected row. Left from its action box returns to
                // that row, and up goes to the back button.
                PremiumSettingsDetailPanel(
                    title = selectedSettingsItem.title,
                    description = selectedSettingsItem.description,
                    iconRes = selectedSettingsItem.action.toPremiumIconRes(),
                    neonCyan = accentColor,
                    focusWhite = focusColor,
                    accentViolet = secondaryAccentColor,
                    glassBg = panelColor,
                    glassBorder = borderColor,
                    focusRequester = detailFocusRequester,
                    focusEnabled = settingsMenuFocusConfirmed && pendingFocusRestore == null,
                    leftFocusRequester = itemFocusRequesters.getValue(selectedSettingsItem.action),
                    upFocusRequester = backButtonFocusRequester,
                    modifier = Modifier
                        .weight(0.62f)
                        .fillMaxHeight(),
                    onFocusChange = { focused ->
                        if (focused) {
                            // Gaining focus sets the DETAIL pane, which turns on the detail back
                            // handler. Losing focus changes nothing here.
                            activePane = SettingsPane.DETAIL
                        }
                    },
                    onOpen = { openSettingsAction(selectedSettingsItem.action) }
                )
            }
        }

        // Version text at bottom
        Text(
            text = domText(language, DomTextKey.VERSION) + " 1.0.5",
            modifier = Modifier.align(Alignment.BottomEnd),
            color = Color(0xFFB8C0C9),
            fontSize = 14.sp,
            fontWeight = FontWeight.Normal
        )

        // Each dialog below is composed only while its flag is set, and each dismiss clears that
        // flag.
        if (showUpdateDialog) {
            UpdateDialog(onDismiss = { showUpdateDialog = false })
        }

        if (showTimeFormatDialog) {
            TimeFormatDialog(onDismiss = { showTimeFormatDialog = false })
        }

        if (showLiveChannelSortDialog) {
            LiveChannelSortDialog(
                playlist = connectedPlaylist,
                onDismiss = { showLiveChannelSortDialog = false }
            )
        }

        if (showLiveTvFormatDialog) {
            // The dialog shows an error only after a failed save.
            AspectRatioDialog(
                selectedIndex = liveTvFormatSelection,
                errorMessage = if (liveTvFormatSaveFailed) domText(language, DomTextKey.LIVE_TV_FORMAT_SAVE_FAILED) else null,
                onSelect = { index ->
                    if (DomTvFormatSettings(context).setLiveOutputFormatIndex(index)) {
                        liveTvFormatSelection = index
                        liveTvFormatSaveFailed = false
                        showLiveTvFormatDialog = false
                    } else {
                        liveTvFormatSaveFailed = true
                    }
                },
                onDismiss = {
                    liveTvFormatSaveFailed = false
                    showLiveTvFormatDialog = false
                }
            )
        }

        if (showSubtitleSettingsDialog) {
            // onSave hands back the storage result. The dialog is closed only by onDismiss, and
            // the next open reloads from storage.
            SubtitleSettingsDialog(
                initialSettings = subtitleSettings,
                onSave = { settings ->
                    saveSubtitleStyle(context, settings)
                },
                onDismiss = { showSubtitleSettingsDialog = false }
            )
        }

        if (showExternalPlayerDialog) {
            // onSave calls withContext, so it is a suspending callback that returns whether the
            // save worked.
            ExternalPlayerSettingsDialog(
                installedPlayers = installedExternalPlayers,
                initialSelections = externalPlayerSelections,
                onSave = { selections ->
                    val saved = withContext(Dispatchers.IO) {
                        // The save runs on IO so the storage call stays off the main thread.
                        saveExternalPlayerSelections(context, selections)
                    }
                    if (saved) {
                        // The in-memory selections change only after a successful save, so a
                        // failed save leaves the previous selections.
                        externalPlayerSelections = selections
                    }
                    saved
                },
                onDismiss = { showExternalPlayerDialog = false }
            )
        }

        // Local copies allow a null check on values read from delegated state.
        val activeCategoryVisibilityAction = categoryVisibilityAction
        val currentCategoryVisibilitySection = activeCategoryVisibilityAction?.toCategoryVisibilitySectionOrNull()
        if (activeCategoryVisibilityAction != null && currentCategoryVisibilitySection != null) {
            // Uses firstOrNull, so a missing row gives an empty title rather than a crash.
            val title = settingsItems
                .firstOrNull { it.action == activeCategoryVisibilityAction }
                ?.title
                .orEmpty()
            // The dialog gets the cached or loaded data, the loading flag and whether a playlist
            // is connected.
            CategoryVisibilityDialog(
                title = title,
                categories = categoryVisibilityCategories,
                initialHiddenCategoryIds = categoryVisibilityHiddenIds,
                hasConnectedPlaylist = connectedPlaylist != null,
                isLoading = isCategoryVisibilityLoading,
                // A load that ended without caching the section's state failed.
                loadFailed = !isCategoryVisibilityLoading && connectedPlaylist != null &&
                    categoryVisibilityPreloadedStates[currentCategoryVisibilitySection] == null,
                onSave = { hiddenIds ->
                    val playlist = connectedPlaylist
                    if (playlist == null) {
                        // With no playlist there is nothing to save, and false is returned to the
                        // dialog.
                        false
                    } else {
                        val saved = withContext(Dispatchers.IO) {
                            // The save runs on IO for this playlist and the dialog's section.
                            saveCategoryVisibility(context, playlist, currentCategoryVisibilitySection, hiddenIds)
                        }
                        // On success the dialog's ids and the cache entry are updated, so
                        // reopening shows the saved ids without a reload.
                        if (saved) {
                            categoryVisibilityHiddenIds = hiddenIds
                            categoryVisibilityPreloadedStates = categoryVisibilityPreloadedStates +
                                (currentCategoryVisibilitySection to CategoryVisibilityLoadedState(
                                    hiddenCategoryIds = hiddenIds,
                                    categories = categoryVisibilityCategories
                                ))
                            // The caller is told only after a successful save.
                            onCategoryVisibilityChanged(currentCategoryVisibilitySection)
                        }
                        saved
                    }
                },
                onDismiss = {
                    categoryVisibilityAction = null
                    categoryVisibilityCategories = emptyList()
                    categoryVisibilityHiddenIds = emptySet()
                    isCategoryVisibilityLoading = false
                    isCategoryVisibilitySaving = false
                }
            )
        }

        // The clear dialog needs the action, its history type and its confirmation key all
        // non-null.
        val activeClearAction = pendingHistoryAction
        val clearHistoryType = activeClearAction?.toHistoryTypeOrNull()
        val clearConfirmationKey = activeClearAction?.toHistoryConfirmationKeyOrNull()
        // For example, CLEAR_LIVE_HISTORY gives DomHistoryType.LIVE and
        // CLEAR_LIVE_HISTORY_CONFIRMATION, so the dialog shows.
        if (activeClearAction != null && clearHistoryType != null && clearConfirmationKey != null) {
            // first() cannot miss, because all four clear actions appear in settingsItems. The
            // title is uppercased with the language's locale.
            val title = settingsItems
                .first { it.action == activeClearAction }
                .title
                .uppercase(language.locale)
            // The dialog shows the working text and an optional error from the flags below.
            ClearHistoryDialog(
                title = title,
                message = domText(language, clearConfirmationKey),
                cancelText = domText(language, DomTextKey.CANCEL),
                confirmText = domText(language, DomTextKey.DELETE_ACTION),
                workingText = domText(language, DomTextKey.PLEASE_WAIT),
                errorMessage = if (clearHistoryFailed) domText(language, DomTextKey.CLEAR_HISTORY_FAILED) else null,
                isWorking = isClearingHistory,
                onConfirm = {
                    if (!isClearingHistory) {
                        // Set before launching, so a second confirm during a running clear starts
                        // nothing.
                        isClearingHistory = true
                        clearHistoryFailed = false
                        coroutineScope.launch {
                            val cleared = withContext(Dispatchers.IO) {
                                DomHistoryStorage.clear(context, clearHistoryType)
                            }
                            // Reset before checking the result, so the dialog accepts input again
                            // whichever way the clear ended.
                            isClearingHistory = false
                            // Success closes the dialog. Failure keeps it open and shows the
                            // error.
                            if (cleared) {
                                pendingHistoryAction = null
                            } else {
                                clearHistoryFailed = true
                            }
                        }
                    }
                },
                onDismiss = {
                    if (!isClearingHistory) {
                        // Dismissing is ignored while a clear is running.
                        pendingHistoryAction = null
                        clearHistoryFailed = false
                    }
                }
            )
        }
    }

    // Composed after the main Box, so the parental control screen is drawn over the whole settings
    // screen.
    if (showParentalControlScreen) {
        val accent = premiumDialogViolet
        // Takes the language and shared panel colours, and clears its flag on back.
        ParentalControlScreen(
            language = language,
            accent = accent,
            panelColor = panelColor,
            borderColor = borderColor,
            onBack = {
                showParentalControlScreen = false
            }
        )
    }
}

// Actions taken when a settings row is chosen, the focus handling for the settings menu
// and detail panes, and the lazy list that draws the settings items.
//
// Members used here and declared elsewhere:
//   private fun SettingsAction.toCategoryVisibilitySectionOrNull(): DomCategoryVisibilitySection?
//   private suspend fun loadCategoryVisibilityState(context: Context, repository: DomCatalogRepository, playlist: Playlist?, section: DomCategoryVisibilitySection): CategoryVisibilityLoadedState?
internal fun openSettingsAction(
    playlist: Playlist?,
    scope: CoroutineScope,
    context: Context,
    lastAction: MutableState<SettingsAction?>,
    parentalControlOpen: MutableState<Boolean>,
    preloadedCategoryStates: MutableState<Map<DomCategoryVisibilitySection, CategoryVisibilityLoadedState>>,
    categoryVisibilityCategories: MutableState<List<XtreamCategory>>,
    categoryVisibilityHiddenIds: MutableState<Set<String>>,
    categoryVisibilityLoadFailed: MutableState<Boolean>,
    isLoadingCategoryVisibility: MutableState<Boolean>,
    categoryVisibilityAction: MutableState<SettingsAction?>,
    repository: DomCatalogRepository,
    timeFormatOpen: MutableState<Boolean>,
    sortLiveChannelsOpen: MutableState<Boolean>,
    liveTvResizeMode: MutableIntState,
    liveTvFormatError: MutableState<Boolean>,
    liveTvFormatOpen: MutableState<Boolean>,
    subtitleStyleSettings: MutableState<DomSubtitleStyleSettings>,
    subtitleStyleOpen: MutableState<Boolean>,
    externalPlayerSelections: MutableState<DomExternalPlayerSelections>,
    installedExternalPlayers: MutableState<List<DomInstalledExternalPlayer>>,
    externalPlayersOpen: MutableState<Boolean>,
    clearHistoryPending: MutableState<Boolean>,
    historyAction: MutableState<SettingsAction?>,
    updateOpen: MutableState<Boolean>,
    action: SettingsAction
) {
    // The action is recorded first, then exactly one branch sets that action's state. Every
    // SettingsAction has a branch.
    lastAction.value = action
    // ABOUT changes nothing but lastAction.
    when (action) {
        SettingsAction.ABOUT -> Unit
        SettingsAction.UPDATE -> updateOpen.value = true
        SettingsAction.HIDE_LIVE_CATEGORIES,
        SettingsAction.HIDE_VOD_CATEGORIES,
        SettingsAction.HIDE_SERIES_CATEGORIES -> {
            val section = action.toCategoryVisibilitySectionOrNull() ?: return
            val preloadedState = preloadedCategoryStates.value[section]
            // With cached data the dialog state is filled and the action is set at once. The early
            // return skips the load.
            if (preloadedState != null) {
                categoryVisibilityCategories.value = preloadedState.categories
                categoryVisibilityHiddenIds.value = preloadedState.hiddenCategoryIds
                categoryVisibilityLoadFailed.value = false
                isLoadingCategoryVisibility.value = false
                categoryVisibilityAction.value = action
                return
            }

            // With no playlist the dialog opens empty and without a load failure.
            if (playlist == null) {
                categoryVisibilityCategories.value = emptyList()
                categoryVisibilityHiddenIds.value = emptySet()
                categoryVisibilityLoadFailed.value = false
                isLoadingCategoryVisibility.value = false
                categoryVisibilityAction.value = action
                return
            }

            // categoryVisibilityAction is assigned only after the load finishes, so a dialog keyed
            // on it appears with the result already in place.
            scope.launch {
                val loadedState = loadCategoryVisibilityState(
                    context = context,
                    repository = repository,
                    playlist = playlist,
                    section = section
                )
                // A null result sets the failure flag and empties the lists through orEmpty.
                categoryVisibilityLoadFailed.value = loadedState == null
                categoryVisibilityCategories.value = loadedState?.categories.orEmpty()
                categoryVisibilityHiddenIds.value = loadedState?.hiddenCategoryIds.orEmpty()
                isLoadingCategoryVisibility.value = false
                if (loadedState != null) {
                    // Only a successful load is cached; a failed section is loaded again on the
                    // next open.
                    preloadedCategoryStates.value = preloadedCategoryStates.value + (section to loadedState)
                }
                categoryVisibilityAction.value = action
            }
        }
        SettingsAction.CLEAR_LIVE_HISTORY,
        SettingsAction.CLEAR_MOVIES_HISTORY,
        SettingsAction.CLEAR_SERIES_HISTORY,
        SettingsAction.CLEAR_RADIO_HISTORY -> {
            // clearHistoryPending is reset to false before the action is stored.
            clearHistoryPending.value = false
            historyAction.value = action
        }
        SettingsAction.TIME_FORMAT -> timeFormatOpen.value = true
        SettingsAction.SORT_LIVE_CHANNELS -> sortLiveChannelsOpen.value = true
        SettingsAction.LIVE_TV_FORMAT -> {
            // Reads the saved resize mode from DomLiveTvFormatStorage, so the dialog starts on the
            // stored format.
            liveTvResizeMode.intValue = DomLiveTvFormatStorage.load(context).resizeMode
            liveTvFormatError.value = false
            liveTvFormatOpen.value = true
        }
        SettingsAction.SUBTITLE_SETTINGS -> {
            subtitleStyleSettings.value = DomSubtitleStyleStorage.load(context)
            subtitleStyleOpen.value = true
        }
        SettingsAction.EXTERNAL_PLAYERS -> {
            // Both stored selections and installed players are refreshed before the dialog opens.
            externalPlayerSelections.value = DomExternalPlayerStorage.load(context)
            installedExternalPlayers.value = DomExternalPlayerDiscovery.installedPlayers(context)
            externalPlayersOpen.value = true
        }
        SettingsAction.PARENTAL_CONTROL -> parentalControlOpen.value = true
    }
}

/**
 * Gets the action at the focused index, or the first item's action if the index is out of range;
 * the list must not be empty.
 */
private fun focusSettingsItem(
    settingsItems: List<SettingsItem>,
    focusedMenuIndex: MutableIntState,
    menuFocusRequesters: Map<SettingsAction, FocusRequester>,
    settingsPane: MutableState<SettingsPane>
) {
    val action = settingsItems.getOrNull(
        focusedMenuIndex.intValue
    )?.action ?: settingsItems.first().action
    // A requester that throws counts as false. The pane is switched to MENU only if focus was
    // actually taken.
    runCatching {
        menuFocusRequesters.getValue(action).requestFocus()
    }.getOrDefault(false).also { focused ->
        if (focused) {
            settingsPane.value = SettingsPane.MENU
        }
    }
}

/**
 * Installs an onEnter callback that runs whenever focus enters the node with these properties.
 */
private fun FocusProperties.configureFocusProperties(
    detailFocusRequester: FocusRequester
) {
    onEnter = { onFocusEnter(detailFocusRequester) }
}

// Entering keeps the default focus target; nothing is redirected.
private fun FocusEnterExitScope.onFocusEnter(
    detailFocusRequester: FocusRequester
) = Unit

/**
 * Records the menu's focus. Only a gain switches the pane, and a loss leaves the pane as it is.
 */
private fun onMenuFocusChanged(
    menuFocused: MutableState<Boolean>,
    settingsPane: MutableState<SettingsPane>,
    focused: Boolean
) {
    menuFocused.value = focused
    // Losing focus never sets DETAIL here; onDetailFocusChanged does that when the detail panel
    // gains focus.
    if (focused) settingsPane.value = SettingsPane.MENU
}

/**
 * Forwards every state holder unchanged together with item.action.
 */
private fun onSettingsItemClick(
    item: SettingsItem,
    playlist: Playlist?,
    scope: CoroutineScope,
    context: Context,
    lastAction: MutableState<SettingsAction?>,
    parentalControlOpen: MutableState<Boolean>,
    preloadedCategoryStates: MutableState<Map<DomCategoryVisibilitySection, CategoryVisibilityLoadedState>>,
    categoryVisibilityCategories: MutableState<List<XtreamCategory>>,
    categoryVisibilityHiddenIds: MutableState<Set<String>>,
    categoryVisibilityLoadFailed: MutableState<Boolean>,
    isLoadingCategoryVisibility: MutableState<Boolean>,
    categoryVisibilityAction: MutableState<SettingsAction?>,
    repository: DomCatalogRepository,
    timeFormatOpen: MutableState<Boolean>,
    sortLiveChannelsOpen: MutableState<Boolean>,
    liveTvResizeMode: MutableIntState,
    liveTvFormatError: MutableState<Boolean>,
    liveTvFormatOpen: MutableState<Boolean>,
    subtitleStyleSettings: MutableState<DomSubtitleStyleSettings>,
    subtitleStyleOpen: MutableState<Boolean>,
    externalPlayerSelections: MutableState<DomExternalPlayerSelections>,
    installedExternalPlayers: MutableState<List<DomInstalledExternalPlayer>>,
    externalPlayersOpen: MutableState<Boolean>,
    clearHistoryPending: MutableState<Boolean>,
    historyAction: MutableState<SettingsAction?>,
    updateOpen: MutableState<Boolean>
) {
    // All work happens in openSettingsAction; this only supplies the clicked item's action.
    openSettingsAction(
        playlist = playlist,
        scope = scope,
        context = context,
        lastAction = lastAction,
        parentalControlOpen = parentalControlOpen,
        preloadedCategoryStates = preloadedCategoryStates,
        categoryVisibilityCategories = categoryVisibilityCategories,
        categoryVisibilityHiddenIds = categoryVisibilityHiddenIds,
        categoryVisibilityLoadFailed = categoryVisibilityLoadFailed,
        isLoadingCategoryVisibility = isLoadingCategoryVisibility,
        categoryVisibilityAction = categoryVisibilityAction,
        repository = repository,
        timeFormatOpen = timeFormatOpen,
        sortLiveChannelsOpen = sortLiveChannelsOpen,
        liveTvResizeMode = liveTvResizeMode,
        liveTvFormatError = liveTvFormatError,
        liveTvFormatOpen = liveTvFormatOpen,
        subtitleStyleSettings = subtitleStyleSettings,
        subtitleStyleOpen = subtitleStyleOpen,
        externalPlayerSelections = externalPlayerSelections,
        installedExternalPlayers = installedExternalPlayers,
        externalPlayersOpen = externalPlayersOpen,
        clearHistoryPending = clearHistoryPending,
        historyAction = historyAction,
        updateOpen = updateOpen,
        action = item.action
    )
}

/**
 * Sets DETAIL only on gain, matching onMenuFocusChanged, which sets MENU only on gain.
 */
private fun onDetailFocusChanged(settingsPane: MutableState<SettingsPane>, focused: Boolean) {
    if (focused) settingsPane.value = SettingsPane.DETAIL
}

/**
 * Closing the update dialog needs only its flag cleared.
 */
private fun onUpdateDismiss(updateOpen: MutableState<Boolean>) {
    updateOpen.value = false
}

private fun onTimeFormatDismiss(timeFormatOpen: MutableState<Boolean>) {
    timeFormatOpen.value = false
}

private fun onSortLiveDismiss(sortLiveChannelsOpen: MutableState<Boolean>) {
    sortLiveChannelsOpen.value = false
}

/**
 * Converts the raw mode to a DomLiveTvFormat and saves it. Success stores the mode, clears the
 * error and closes the dialog; failure keeps it open with the error.
 */
private fun onLiveTvFormatSelected(
    context: Context,
    liveTvResizeMode: MutableIntState,
    liveTvFormatError: MutableState<Boolean>,
    liveTvFormatOpen: MutableState<Boolean>,
    resizeMode: Int
) {
    // The resize mode goes through DomLiveTvFormat.fromResizeMode before saving.
    val mode = DomLiveTvFormat.fromResizeMode(resizeMode)
    if (DomLiveTvFormatStorage.save(context, mode)) {
        // Stores mode.resizeMode from the converted format rather than the raw argument.
        liveTvResizeMode.intValue = mode.resizeMode
        liveTvFormatError.value = false
        liveTvFormatOpen.value = false
    } else {
        // The dialog stays open so another format can be tried.
        liveTvFormatError.value = true
    }
}

/**
 * The error is cleared with the flag so it does not show on the next open.
 */
private fun onLiveTvFormatDismiss(
    liveTvFormatError: MutableState<Boolean>,
    liveTvFormatOpen: MutableState<Boolean>
) {
    liveTvFormatError.value = false
    liveTvFormatOpen.value = false
}

/**
 * Returns the storage result for the dialog's onSave.
 */
private fun saveSubtitleStyle(
    context: Context,
    newSettings: DomSubtitleStyleSettings
): Boolean {
    return DomSubtitleStyleStorage.save(context, newSettings)
}

private fun onSubtitleStyleDismiss(subtitleStyleOpen: MutableState<Boolean>) {
    subtitleStyleOpen.value = false
}

private fun onExternalPlayersDismiss(externalPlayersOpen: MutableState<Boolean>) {
    externalPlayersOpen.value = false
}

/**
 * Resets every category dialog field, including the load failure flag, so the next open starts
 * fresh.
 */
private fun onCategoryVisibilityDismiss(
    categoryVisibilityAction: MutableState<SettingsAction?>,
    categoryVisibilityCategories: MutableState<List<XtreamCategory>>,
    categoryVisibilityHiddenIds: MutableState<Set<String>>,
    isLoadingCategoryVisibility: MutableState<Boolean>,
    categoryVisibilityLoadFailed: MutableState<Boolean>
) {
    categoryVisibilityAction.value = null
    categoryVisibilityCategories.value = emptyList()
    categoryVisibilityHiddenIds.value = emptySet()
    isLoadingCategoryVisibility.value = false
    // Clearing this flag keeps a past failure from showing on a later open.
    categoryVisibilityLoadFailed.value = false
}

private fun onHistoryClick(
    scope: CoroutineScope,
    historyLoading: MutableState<Boolean>,
    clearHistoryPending: MutableState<Boolean>,
    context: Context,
    historyType: DomHistoryType,
    historyAction: MutableState<SettingsAction?>
) {
    // The flag is set before the coroutine is launched, so a second click that arrives while a
    // clear is running starts nothing. The flag is handed to clearDomHistory as isClearingHistory.
    if (!historyLoading.value) {
        // clearHistoryPending is reset here, before the clear starts.
        historyLoading.value = true
        clearHistoryPending.value = false
        scope.launch {
            // clearDomHistory receives the state holders it writes to, with historyLoading passed
            // as isClearingHistory.
            clearDomHistory(
                context = context,
                historyType = historyType,
                isClearingHistory = historyLoading,
                pendingHistoryAction = historyAction,
                historyClearFailed = clearHistoryPending
            )
        }
    }
}

/**
 * Closes the confirmation only when no clear is running.
 */
private fun onHistoryDismiss(
    historyLoading: MutableState<Boolean>,
    historyAction: MutableState<SettingsAction?>,
    clearHistoryPending: MutableState<Boolean>
) {
    // The same guard as the dialog's onDismiss in SettingsScreen.
    if (!historyLoading.value) {
        historyAction.value = null
        clearHistoryPending.value = false
    }
}

/**
 * Closing the parental control screen needs only its flag cleared.
 */
private fun onParentalDismiss(parentalControlOpen: MutableState<Boolean>) {
    parentalControlOpen.value = false
}
