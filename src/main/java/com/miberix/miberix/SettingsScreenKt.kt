package com.miberix.miberix

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.paint
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Settings page with a menu list on the left and a detail panel for the focused entry on the
 * right. Every dialog is drawn over the same box, and focus is handed back to the menu entry that
 * opened it once all dialogs are closed.
 */
@Composable
fun SettingsScreen(
    connectedPlaylist: Playlist?,
    catalogRepository: DomCatalogRepository,
    onCategoryVisibilityChanged: (DomCategoryVisibilitySection) -> Unit,
    onBackClick: () -> Unit
) {
    val context = LocalContext.current.applicationContext
    val playlistKey = connectedPlaylist?.let(::domCacheKey)

    // UI state
    var showParentalControlScreen by remember { mutableStateOf(false) }
    var showLiveTvFormatDialog by remember { mutableStateOf(false) }
    var liveTvFormatSelection by remember { mutableIntStateOf(0) }
    var liveTvFormatSaveFailed by remember { mutableStateOf(false) }
    var showLiveChannelSortDialog by remember { mutableStateOf(false) }
    var showSubtitleSettingsDialog by remember { mutableStateOf(false) }
    var subtitleSettings by remember { mutableStateOf(DomSubtitleStyleSettings()) }
    var pendingHistoryAction by remember { mutableStateOf<SettingsAction?>(null) }
    var isClearingHistory by remember { mutableStateOf(false) }
    var clearHistoryFailed by remember { mutableStateOf(false) }
    var pendingFocusRestore by remember { mutableStateOf<SettingsAction?>(null) }
    var settingsMenuFocusConfirmed by remember { mutableStateOf(false) }
    var categoryVisibilityAction by remember { mutableStateOf<SettingsAction?>(null) }
    var categoryVisibilityCategories by remember { mutableStateOf<List<XtreamCategory>>(emptyList()) }
    var categoryVisibilityHiddenIds by remember { mutableStateOf<Set<String>>(emptySet()) }
    var isCategoryVisibilityLoading by remember { mutableStateOf(false) }
    // Keyed on playlistKey, so switching playlists drops the cached visibility states and hidden
    // ids from one playlist never show up for another.
    var categoryVisibilityPreloadedStates by remember(playlistKey) {
        mutableStateOf<Map<DomCategoryVisibilitySection, CategoryVisibilityLoadedState>>(emptyMap())
    }
    var isCategoryVisibilitySaving by remember { mutableStateOf(false) }
    var showExternalPlayerDialog by remember { mutableStateOf(false) }
    var externalPlayerSelections by remember { mutableStateOf(DomExternalPlayerSelections()) }
    var installedExternalPlayers by remember { mutableStateOf<List<DomInstalledExternalPlayer>>(emptyList()) }
    var activePane by remember { mutableStateOf(SettingsPane.MENU) }
    val coroutineScope = rememberCoroutineScope()

    // Close the topmost open dialog first; leave the screen only when nothing is open
    BackHandler {
        // The order sets priority: the history confirmation is closed first, then category
        // visibility, then the plain dialogs, and only with nothing open does back leave the
        // screen. The detail-pane handler below is composed later, so while the detail pane is
        // active it gets back presses before this one.
        when {
            pendingHistoryAction != null -> {
                // While a clear job is running, back is ignored so the job's result still lands on
                // an open dialog.
                if (!isClearingHistory) {
                    clearHistoryFailed = false
                    pendingHistoryAction = null
                }
            }
            // Clearing the list and ids here means a later open never briefly shows another
            // section's data.
            categoryVisibilityAction != null -> {
                categoryVisibilityAction = null
                categoryVisibilityCategories = emptyList()
                categoryVisibilityHiddenIds = emptySet()
                isCategoryVisibilityLoading = false
                isCategoryVisibilitySaving = false
            }
            showLiveChannelSortDialog -> showLiveChannelSortDialog = false
            showExternalPlayerDialog -> showExternalPlayerDialog = false
            showSubtitleSettingsDialog -> showSubtitleSettingsDialog = false
            showLiveTvFormatDialog -> {
                showLiveTvFormatDialog = false
                liveTvFormatSaveFailed = false
            }
            showParentalControlScreen -> showParentalControlScreen = false
            else -> onBackClick()
        }
    }

    val language = LocalDomLanguageController.current.language

    // Preload the category visibility state of every section for the connected playlist
    LaunchedEffect(playlistKey) {
        val playlist = connectedPlaylist
        if (playlist == null) {
            categoryVisibilityPreloadedStates = emptyMap()
            return@LaunchedEffect
        }
        categoryVisibilityPreloadedStates = buildMap {
            for (section in listOf(
                DomCategoryVisibilitySection.LIVE,
                DomCategoryVisibilitySection.MOVIES,
                DomCategoryVisibilitySection.SERIES
            )) {
                val state = loadCategoryVisibilityState(context, catalogRepository, playlist, section)
                // A section whose state could not be loaded is left out, so opening it falls back
                // to loading on demand.
                if (state != null) {
                    put(section, state)
                }
            }
        }
    }

    val accentColor = Color(0xFF00D9FF)
    val secondaryAccentColor = Color(0xFF8B5CFF)
    val focusColor = premiumSettingsDialogFocus
    val panelColor = Color(0xEE07101A)
    val borderColor = Color(0x80537186)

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
    var showUpdateDialog by remember { mutableStateOf(false) }
    var showTimeFormatDialog by remember { mutableStateOf(false) }
    var focusedIndex by remember { mutableIntStateOf(0) }
    // One requester per enum value, so getValue never throws for any action, listed or not.
    val itemFocusRequesters = remember { SettingsAction.values().associateWith { FocusRequester() } }
    // first() needs a non-empty list, and settingsItems is a fixed list of fourteen entries.
    val firstItemFocusRequester = itemFocusRequesters.getValue(settingsItems.first().action)
    val detailFocusRequester = remember { FocusRequester() }
    val backButtonFocusRequester = remember { FocusRequester() }
    val listState = rememberLazyListState()
    var isBackBtnFocused by remember { mutableStateOf(false) }

    // Opens the dialog or screen behind a settings entry and remembers it for focus restore
    fun openSettingsAction(action: SettingsAction) {
        pendingFocusRestore = action
        when (action) {
            SettingsAction.PARENTAL_CONTROL -> showParentalControlScreen = true
            SettingsAction.HIDE_LIVE_CATEGORIES,
            SettingsAction.HIDE_VOD_CATEGORIES,
            SettingsAction.HIDE_SERIES_CATEGORIES -> {
                // Without a section mapping, nothing opens and categoryVisibilityAction stays
                // null.
                val section = action.toCategoryVisibilitySectionOrNull() ?: return
                val preloaded = categoryVisibilityPreloadedStates[section]
                categoryVisibilityAction = action
                isCategoryVisibilitySaving = false
                if (preloaded != null) {
                    categoryVisibilityCategories = preloaded.categories
                    categoryVisibilityHiddenIds = preloaded.hiddenIds
                    isCategoryVisibilityLoading = false
                } else {
                    categoryVisibilityCategories = emptyList()
                    categoryVisibilityHiddenIds = emptySet()
                    val playlist = connectedPlaylist ?: return
                    isCategoryVisibilityLoading = true
                    coroutineScope.launch {
                        val loaded = loadCategoryVisibilityState(context, catalogRepository, playlist, section)
                        isCategoryVisibilityLoading = false
                        if (loaded != null) {
                            categoryVisibilityCategories = loaded.categories
                            categoryVisibilityHiddenIds = loaded.hiddenIds
                            // The loaded state is also cached, so reopening this section skips the
                            // load.
                            categoryVisibilityPreloadedStates = categoryVisibilityPreloadedStates + (section to loaded)
                        }
                    }
                }
            }
            SettingsAction.CLEAR_LIVE_HISTORY,
            SettingsAction.CLEAR_MOVIES_HISTORY,
            SettingsAction.CLEAR_SERIES_HISTORY,
            SettingsAction.CLEAR_RADIO_HISTORY -> {
                clearHistoryFailed = false
                pendingHistoryAction = action
            }
            SettingsAction.SORT_LIVE_CHANNELS -> showLiveChannelSortDialog = true
            SettingsAction.LIVE_TV_FORMAT -> {
                // Read from storage on every open, so the dialog always starts from the saved
                // index.
                liveTvFormatSelection = DomTvFormatSettings(context).liveOutputFormatIndex()
                liveTvFormatSaveFailed = false
                showLiveTvFormatDialog = true
            }
            SettingsAction.SUBTITLE_SETTINGS -> {
                subtitleSettings = subtitleStyleSettings(context)
                showSubtitleSettingsDialog = true
            }
            SettingsAction.EXTERNAL_PLAYERS -> {
                installedExternalPlayers = installedExternalPlayers(context)
                externalPlayerSelections = externalPlayerSettings(context)
                showExternalPlayerDialog = true
            }
            SettingsAction.TIME_FORMAT -> showTimeFormatDialog = true
            SettingsAction.UPDATE -> showUpdateDialog = true
            else -> Unit
        }
    }

    // From the detail pane, back returns to the menu entry under focusedIndex instead of leaving
    // the screen.
    BackHandler(enabled = activePane == SettingsPane.DETAIL) {
        val focusTarget = settingsItems.getOrNull(focusedIndex)?.let { itemFocusRequesters.getValue(it.action) }
        activePane = SettingsPane.MENU
        focusTarget?.let { runCatching { it.requestFocus() } }
    }

    // Retry focusing the first menu item until the menu reports that it holds focus
    LaunchedEffect(Unit) {
        if (pendingFocusRestore != null) return@LaunchedEffect
        repeat(3) {
            if (settingsMenuFocusConfirmed || activePane != SettingsPane.MENU || isBackBtnFocused) return@LaunchedEffect
            // Waiting one frame lets the item be laid out before focus is requested. runCatching
            // absorbs the exception requestFocus throws when the requester is not yet attached.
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
        if (hasOpenDialog) return@LaunchedEffect
        val targetIndex = settingsItems.indexOfFirst { item -> item.action == pendingAction }
        // The action has no menu entry, so the pending restore is dropped; this re-enables the
        // back button and detail panel.
        if (targetIndex < 0) {
            pendingFocusRestore = null
            return@LaunchedEffect
        }
        activePane = SettingsPane.MENU
        focusedIndex = targetIndex
        val targetRequester = itemFocusRequesters.getValue(pendingAction)
        // Up to 4 attempts, 64 ms apart. The loop stops if a newer action replaced the pending
        // one.
        repeat(4) {
            if (pendingFocusRestore != pendingAction) return@LaunchedEffect
            withFrameNanos { }
            runCatching { targetRequester.requestFocus() }
            delay(64)
        }
        // Cleared only if still the same action, so a newer restore request is not wiped out.
        if (pendingFocusRestore == pendingAction) {
            pendingFocusRestore = null
        }
    }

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
        // Falls back to the first entry if focusedIndex is out of range.
        val selectedSettingsItem = settingsItems.getOrNull(focusedIndex) ?: settingsItems.first()
        Column(Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                PremiumPageBackButton(
                    focusRequester = backButtonFocusRequester,
                    downFocusRequester = itemFocusRequesters.getValue(selectedSettingsItem.action),
                    onClick = onBackClick,
                    label = domUiLabel(DomTextKey.SETTINGS, "PARAMETRES"),
                    focusColor = focusColor,
                    enabled = settingsMenuFocusConfirmed && pendingFocusRestore == null,
                    onFocusChanged = { focused ->
                        isBackBtnFocused = focused
                        if (focused) {
                            // Moving up to the back button counts as the menu pane, so the
                            // detail-pane back handler turns off.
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
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(10.dp),
                        state = listState,
                        verticalArrangement = Arrangement.spacedBy(7.dp)
                    ) {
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
                                        // Only set when no restore is pending, so focus passing
                                        // through during a restore does not enable the back button
                                        // or detail panel early.
                                        settingsMenuFocusConfirmed = true
                                    }
                                },
                                onClick = { openSettingsAction(item.action) }
                            )
                        }
                    }
                }

                Spacer(Modifier.width(24.dp))

                PremiumSettingsDetailPanel(
                    title = selectedSettingsItem.title,
                    description = selectedSettingsItem.description,
                    iconRes = selectedSettingsItem.action.toPremiumIconRes(),
                    accentColor = accentColor,
                    focusColor = focusColor,
                    secondaryAccentColor = secondaryAccentColor,
                    panelColor = panelColor,
                    borderColor = borderColor,
                    focusRequester = detailFocusRequester,
                    enabled = settingsMenuFocusConfirmed && pendingFocusRestore == null,
                    menuFocusRequester = itemFocusRequesters.getValue(selectedSettingsItem.action),
                    backFocusRequester = backButtonFocusRequester,
                    modifier = Modifier
                        .weight(0.62f)
                        .fillMaxHeight(),
                    onFocusChanged = { focused ->
                        if (focused) {
                            activePane = SettingsPane.DETAIL
                        }
                    },
                    onActionClick = { openSettingsAction(selectedSettingsItem.action) }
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
            SubtitleSettingsDialog(
                settings = subtitleSettings,
                onSave = { settings ->
                    saveSubtitleStyleSettings(context, settings)
                },
                onDismiss = { showSubtitleSettingsDialog = false }
            )
        }

        if (showExternalPlayerDialog) {
            ExternalPlayerSettingsDialog(
                players = installedExternalPlayers,
                selections = externalPlayerSelections,
                onSave = { selections ->
                    val saved = withContext(Dispatchers.IO) {
                        saveExternalPlayerSettings(context, selections)
                    }
                    if (saved) {
                        externalPlayerSelections = selections
                    }
                    saved
                },
                onDismiss = { showExternalPlayerDialog = false }
            )
        }

        val activeCategoryVisibilityAction = categoryVisibilityAction
        val currentCategoryVisibilitySection = activeCategoryVisibilityAction?.toCategoryVisibilitySectionOrNull()
        if (activeCategoryVisibilityAction != null && currentCategoryVisibilitySection != null) {
            val title = settingsItems
                .firstOrNull { it.action == activeCategoryVisibilityAction }
                ?.title
                .orEmpty()
            CategoryVisibilityDialog(
                title = title,
                categories = categoryVisibilityCategories,
                hiddenIds = categoryVisibilityHiddenIds,
                hasPlaylist = connectedPlaylist != null,
                loading = isCategoryVisibilityLoading,
                saving = isCategoryVisibilitySaving,
                onSave = { hiddenIds ->
                    val playlist = connectedPlaylist
                    if (playlist == null) {
                        false
                    } else {
                        val saved = withContext(Dispatchers.IO) {
                            saveHiddenCategoryIds(context, playlist, currentCategoryVisibilitySection, hiddenIds)
                        }
                        if (saved) {
                            categoryVisibilityHiddenIds = hiddenIds
                            // Updating the cache keeps a later reopen in line with what was saved,
                            // without reloading. The caller is told only after a successful save.
                            categoryVisibilityPreloadedStates = categoryVisibilityPreloadedStates +
                                (currentCategoryVisibilitySection to CategoryVisibilityLoadedState(
                                    hiddenIds = hiddenIds,
                                    categories = categoryVisibilityCategories
                                ))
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

        val activeClearAction = pendingHistoryAction
        val clearHistoryType = activeClearAction?.toHistoryTypeOrNull()
        val clearConfirmationKey = activeClearAction?.toHistoryConfirmationKeyOrNull()
        // The dialog is shown only when the action maps to both a history type and a confirmation
        // text.
        if (activeClearAction != null && clearHistoryType != null && clearConfirmationKey != null) {
            // pendingHistoryAction is only set from listed menu entries, so first finds a match.
            val title = settingsItems
                .first { it.action == activeClearAction }
                .title
                .uppercase(language.locale)
            ClearHistoryDialog(
                title = title,
                message = domText(language, clearConfirmationKey),
                cancelText = domText(language, DomTextKey.CANCEL),
                deleteText = domText(language, DomTextKey.DELETE_ACTION),
                waitText = domText(language, DomTextKey.PLEASE_WAIT),
                errorText = if (clearHistoryFailed) domText(language, DomTextKey.CLEAR_HISTORY_FAILED) else null,
                busy = isClearingHistory,
                onConfirm = {
                    if (!isClearingHistory) {
                        isClearingHistory = true
                        clearHistoryFailed = false
                        coroutineScope.launch {
                            val cleared = withContext(Dispatchers.IO) {
                                clearDomHistory(context, clearHistoryType)
                            }
                            // The dialog closes only on success. On failure it stays open with an
                            // error, so the user can retry or cancel.
                            isClearingHistory = false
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
                        pendingHistoryAction = null
                        clearHistoryFailed = false
                    }
                }
            )
        }
    }

    // Drawn after the padded box and outside it, so the parental control screen covers the whole
    // page, padding included.
    if (showParentalControlScreen) {
        val accent = premiumDialogViolet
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
