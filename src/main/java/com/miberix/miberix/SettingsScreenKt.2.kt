package com.miberix.miberix

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusEnterExitScope
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Actions taken when a settings row is chosen, the focus handling for the settings menu
// and detail panes, and the lazy list that draws the settings items.
//
// Members used here and declared elsewhere:
//   private fun SettingsAction.toCategoryVisibilitySectionOrNull(): DomCategoryVisibilitySection?
//   private suspend fun loadCategoryVisibilityState(context: Context, repository: DomCatalogRepository, playlist: Playlist?, section: DomCategoryVisibilitySection): CategoryVisibilityLoadedState?
private fun openSettingsAction(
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
    // The action is recorded before any branch runs, so it is kept even when the category branch
    // returns early.
    lastAction.value = action
    when (action) {
        SettingsAction.ABOUT -> Unit
        SettingsAction.UPDATE -> updateOpen.value = true
        SettingsAction.HIDE_LIVE_CATEGORIES,
        SettingsAction.HIDE_VOD_CATEGORIES,
        SettingsAction.HIDE_SERIES_CATEGORIES -> {
            // An action with no matching section opens nothing.
            val section = action.toCategoryVisibilitySectionOrNull() ?: return
            // A cached section is applied at once, with no coroutine and no loading state, so
            // reopening a pane shown before is instant.
            val preloadedState = preloadedCategoryStates.value[section]
            if (preloadedState != null) {
                categoryVisibilityCategories.value = preloadedState.categories
                categoryVisibilityHiddenIds.value = preloadedState.hiddenCategoryIds
                categoryVisibilityLoadFailed.value = false
                isLoadingCategoryVisibility.value = false
                categoryVisibilityAction.value = action
                return
            }

            // Without a playlist there is nothing to load. The pane opens with an empty list and
            // no failure flag, so it shows as empty rather than as an error.
            if (playlist == null) {
                categoryVisibilityCategories.value = emptyList()
                categoryVisibilityHiddenIds.value = emptySet()
                categoryVisibilityLoadFailed.value = false
                isLoadingCategoryVisibility.value = false
                categoryVisibilityAction.value = action
                return
            }

            // The pane stays closed until the load returns, because categoryVisibilityAction is
            // set only at the end of this block.
            scope.launch {
                val loadedState = loadCategoryVisibilityState(
                    context = context,
                    repository = repository,
                    playlist = playlist,
                    section = section
                )
                // A null result counts as a failed load, and the pane gets an empty list and no
                // hidden ids.
                categoryVisibilityLoadFailed.value = loadedState == null
                categoryVisibilityCategories.value = loadedState?.categories.orEmpty()
                categoryVisibilityHiddenIds.value = loadedState?.hiddenCategoryIds.orEmpty()
                isLoadingCategoryVisibility.value = false
                if (loadedState != null) {
                    // Only successful loads are cached, so a failed section is loaded again the
                    // next time it is opened. The map is replaced with a new one so that observers
                    // of the state see the change.
                    preloadedCategoryStates.value = preloadedCategoryStates.value + (section to loadedState)
                }
                // The action is set last so the pane opens with its categories, hidden ids and
                // flags already filled in.
                categoryVisibilityAction.value = action
            }
        }
        SettingsAction.CLEAR_LIVE_HISTORY,
        SettingsAction.CLEAR_MOVIES_HISTORY,
        SettingsAction.CLEAR_SERIES_HISTORY,
        SettingsAction.CLEAR_RADIO_HISTORY -> {
            // The confirmation step starts over each time a clear-history row is chosen.
            clearHistoryPending.value = false
            historyAction.value = action
        }
        SettingsAction.TIME_FORMAT -> timeFormatOpen.value = true
        SettingsAction.SORT_LIVE_CHANNELS -> sortLiveChannelsOpen.value = true
        SettingsAction.LIVE_TV_FORMAT -> {
            // The stored mode is read again on every open, so the dialog shows the saved value and
            // not an earlier unsaved pick. A leftover save error is also cleared.
            liveTvResizeMode.intValue = DomLiveTvFormatStorage.load(context).resizeMode
            liveTvFormatError.value = false
            liveTvFormatOpen.value = true
        }
        SettingsAction.SUBTITLE_SETTINGS -> {
            // The subtitle settings are reloaded from storage on every open, so earlier edits that
            // were not saved are dropped.
            subtitleStyleSettings.value = DomSubtitleStyleStorage.load(context)
            subtitleStyleOpen.value = true
        }
        SettingsAction.EXTERNAL_PLAYERS -> {
            externalPlayerSelections.value = DomExternalPlayerStorage.load(context)
            // Installed players are queried on every open, so apps installed or removed since the
            // last open are picked up.
            installedExternalPlayers.value = DomExternalPlayerDiscovery.installedPlayers(context)
            externalPlayersOpen.value = true
        }
        SettingsAction.PARENTAL_CONTROL -> parentalControlOpen.value = true
    }
}

private fun focusSettingsItem(
    settingsItems: List<SettingsItem>,
    focusedMenuIndex: MutableIntState,
    menuFocusRequesters: Map<SettingsAction, FocusRequester>,
    settingsPane: MutableState<SettingsPane>
) {
    // If the stored index is out of range, for example after the list shrinks, focus falls back to
    // the first item. An empty list makes first() throw.
    val action = settingsItems.getOrNull(
        focusedMenuIndex.intValue
    )?.action ?: settingsItems.first().action
    // A missing requester (getValue) or a failed requestFocus is treated the same as focus not
    // moving. The pane is switched to MENU only when focus really arrived.
    runCatching {
        menuFocusRequesters.getValue(action).requestFocus()
    }.getOrDefault(false).also { focused ->
        if (focused) {
            settingsPane.value = SettingsPane.MENU
        }
    }
}

private fun FocusProperties.configureFocusProperties(
    detailFocusRequester: FocusRequester
) {
    // Entering keeps the default focus target.
    onEnter = { onFocusEnter(detailFocusRequester) }
}

// Entering keeps the default focus target; nothing is redirected.
private fun FocusEnterExitScope.onFocusEnter(
    detailFocusRequester: FocusRequester
) = Unit

/**
 * Losing focus leaves the pane unchanged. Only gaining focus switches it to MENU.
 */
private fun onMenuFocusChanged(
    menuFocused: MutableState<Boolean>,
    settingsPane: MutableState<SettingsPane>,
    focused: Boolean
) {
    menuFocused.value = focused
    if (focused) settingsPane.value = SettingsPane.MENU
}

private fun populateSettingsList(
    settingsItems: List<SettingsItem>,
    dd6TextPrimary: Color,
    dd6TextSecondary: Color,
    dd6CardSelected: Color,
    dd6BlueSelected: Color,
    dd6RedSelected: Color,
    menuFocusRequesters: Map<SettingsAction, FocusRequester>,
    scope: CoroutineScope,
    menuFocused: MutableState<Boolean>,
    playlist: Playlist?,
    context: Context,
    repository: DomCatalogRepository,
    focusedMenuIndex: MutableIntState,
    settingsPane: MutableState<SettingsPane>,
    historyLoading: MutableState<Boolean>,
    menuFocusRequester: FocusRequester,
    detailFocusRequester: FocusRequester,
    lastAction: MutableState<SettingsAction?>,
    parentalControlOpen: MutableState<Boolean>,
    preloadedCategoryStates: MutableState<Map<DomCategoryVisibilitySection, CategoryVisibilityLoadedState>>,
    categoryVisibilityCategories: MutableState<List<XtreamCategory>>,
    categoryVisibilityHiddenIds: MutableState<Set<String>>,
    categoryVisibilityLoadFailed: MutableState<Boolean>,
    isLoadingCategoryVisibility: MutableState<Boolean>,
    categoryVisibilityAction: MutableState<SettingsAction?>,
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
    lazyColumn: LazyListScope
) {
            // Rows are keyed by action, so each action may appear only once in settingsItems,
            // since LazyColumn rejects duplicate keys. The key also keeps focus on the same row
            // when items shift.
            lazyColumn.itemsIndexed(
                items = settingsItems,
                key = { _, item -> item.action }
            ) { index, item ->
                if (item.isInfoDivider) {
                    // Divider rows get no focus requester, so focus never lands on them.
                    InfoDivider(label = item.label)
                } else {
                    // selected is always false, so the row's look is driven by focus rather than
                    // by a selection state.
                    ClipboardMenuRow(
                        selected = false,
                        iconName = item.icon,
                        title = item.label,
                        trailingValue = item.trailingValue,
                        trailingLabel = item.trailingLabel,
                        onTrailingSelected = item.onTrailingSelected,
                        trailingSelected = item.trailingSelected,
                        trailingAccent = item.trailingAccent,
                        textPrimary = dd6TextPrimary,
                        textSecondary = dd6TextSecondary,
                        cardBackground = dd6CardSelected,
                        accentBlue = dd6BlueSelected,
                        accentRed = dd6RedSelected,
                        modifier = Modifier
                            .focusRequester(menuFocusRequesters.getValue(item.action))
                            .onFocusChanged { state ->
                                menuFocused.value = state.isFocused
                                // The index is stored so that focusSettingsItem can later return
                                // focus to this same row.
                                if (state.isFocused) {
                                    focusedMenuIndex.intValue = index
                                    settingsPane.value = SettingsPane.MENU
                                }
                            },
                        playerControlsRow = true,
                        onClick = {
                            onSettingsItemClick(
                                item = item,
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
                                updateOpen = updateOpen
                            )
                        }
                    )
                }
            }
}

/**
 * This only forwards the item's action to openSettingsAction with the same state holders.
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
 * Losing detail focus does not switch the pane back. The menu's focus handlers do that.
 */
private fun onDetailFocusChanged(settingsPane: MutableState<SettingsPane>, focused: Boolean) {
    if (focused) settingsPane.value = SettingsPane.DETAIL
}

private fun onUpdateDismiss(updateOpen: MutableState<Boolean>) {
    updateOpen.value = false
}

private fun onTimeFormatDismiss(timeFormatOpen: MutableState<Boolean>) {
    timeFormatOpen.value = false
}

private fun onSortLiveDismiss(sortLiveChannelsOpen: MutableState<Boolean>) {
    sortLiveChannelsOpen.value = false
}

private fun onLiveTvFormatSelected(
    context: Context,
    liveTvResizeMode: MutableIntState,
    liveTvFormatError: MutableState<Boolean>,
    liveTvFormatOpen: MutableState<Boolean>,
    resizeMode: Int
) {
    // fromResizeMode maps the raw int to a known format, so the value stored and shown comes from
    // that mode rather than from the int that was passed in.
    val mode = DomLiveTvFormat.fromResizeMode(resizeMode)
    // If saving fails, the dialog stays open with the error shown. State changes only after a
    // successful save.
    if (DomLiveTvFormatStorage.save(context, mode)) {
        liveTvResizeMode.intValue = mode.resizeMode
        liveTvFormatError.value = false
        liveTvFormatOpen.value = false
    } else {
        liveTvFormatError.value = true
    }
}

private fun onLiveTvFormatDismiss(
    liveTvFormatError: MutableState<Boolean>,
    liveTvFormatOpen: MutableState<Boolean>
) {
    // The error is cleared on dismiss so it does not carry over into the next open.
    liveTvFormatError.value = false
    liveTvFormatOpen.value = false
}

private fun saveSubtitleStyle(
    context: Context,
    newSettings: DomSubtitleStyleSettings
): Boolean {
    // The result of the save is returned so the caller can decide whether to close the dialog.
    return DomSubtitleStyleStorage.save(context, newSettings)
}

private fun onSubtitleStyleDismiss(subtitleStyleOpen: MutableState<Boolean>) {
    subtitleStyleOpen.value = false
}

private fun onExternalPlayersDismiss(externalPlayersOpen: MutableState<Boolean>) {
    externalPlayersOpen.value = false
}

private fun onCategoryVisibilityDismiss(
    categoryVisibilityAction: MutableState<SettingsAction?>,
    categoryVisibilityCategories: MutableState<List<XtreamCategory>>,
    categoryVisibilityHiddenIds: MutableState<Set<String>>,
    isLoadingCategoryVisibility: MutableState<Boolean>,
    categoryVisibilityLoadFailed: MutableState<Boolean>
) {
    // Dismissing clears the working copy that the pane edited. preloadedCategoryStates is kept, so
    // reopening the same section skips loading.
    categoryVisibilityAction.value = null
    categoryVisibilityCategories.value = emptyList()
    categoryVisibilityHiddenIds.value = emptySet()
    isLoadingCategoryVisibility.value = false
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
    // clear is running starts nothing. The flag is handed to clearHistory as isClearingHistory.
    if (!historyLoading.value) {
        historyLoading.value = true
        clearHistoryPending.value = false
        scope.launch {
            clearHistory(
                context = context,
                historyType = historyType,
                isClearingHistory = historyLoading,
                historyAction = historyAction,
                clearHistoryPending = clearHistoryPending
            )
        }
    }
}

private fun onHistoryDismiss(
    historyLoading: MutableState<Boolean>,
    historyAction: MutableState<SettingsAction?>,
    clearHistoryPending: MutableState<Boolean>
) {
    // Dismissing is ignored while a clear is running, so the dialog stays up until that work ends.
    if (!historyLoading.value) {
        historyAction.value = null
        clearHistoryPending.value = false
    }
}

private fun onParentalDismiss(parentalControlOpen: MutableState<Boolean>) {
    parentalControlOpen.value = false
}
