/*
 * Fills a LazyColumn with one row per entry of settingsItems. Entries flagged isInfoDivider become
 * InfoDivider labels, and every other entry becomes a ClipboardMenuRow styled with the passed
 * colors. Each menu row is bound to its own FocusRequester from menuFocusRequesters and writes
 * focus changes into the shared holders menuFocused, focusedMenuIndex and settingsPane, so the
 * caller can tell which row is active and which pane holds focus. A click hands the item, the
 * playlist, context, scope, repository and every remaining state holder to onSettingsItemClick,
 * which decides what that action opens or changes. The function only registers items on
 * lazyColumn; the rows are built when the list composes them.
 */
package com.miberix.miberix

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.CoroutineScope

// populateSettingsList, the list builder of SettingsScreenKt.2.kt, kept apart from SettingsScreen.kt
// and out of the build: nothing calls it, and it draws an item model SettingsItem does not have
// (isInfoDivider, label, trailingValue, trailingLabel, onTrailingSelected, trailingSelected,
// trailingAccent) with ClipboardMenuRow and InfoDivider, which exist nowhere. The settings menu
// is drawn by SettingsScreen with PremiumSettingsMenuItem. Its click goes to onSettingsItemClick
// (private in SettingsScreen.kt).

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
                                    // The index is the position in settingsItems, with divider
                                    // rows counted, so it is not a count of focusable rows: if a
                                    // divider sits at position 0, the first menu row stores 1. The
                                    // value reflects the list as it was when the row composed, so
                                    // after items are inserted or removed above it, the stored
                                    // index can point at a different row until focus moves again.
                                    // Because menuFocusRequesters.getValue throws
                                    // NoSuchElementException for a missing key, every non-divider
                                    // action must have a requester in that map before its row
                                    // composes.
                                    focusedMenuIndex.intValue = index
                                    // Gaining focus always marks the menu pane as active. Losing
                                    // focus only sets menuFocused to false and leaves settingsPane
                                    // and focusedMenuIndex unchanged, so the last focused index is
                                    // kept while focus is in another pane. This callback never
                                    // sets settingsPane to any value other than MENU, so switching
                                    // to another pane has to come from code outside this builder.
                                    // Every focused menu row writes the same three holders, so
                                    // whichever row gained focus most recently decides their
                                    // values.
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
