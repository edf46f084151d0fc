/*
 * Renders one row of a settings lazy list. For a given index it takes the item, works out whether
 * the row is focused and whether the menu pane holds focus, and draws it with SettingsListItem.
 * Four handler objects are kept in the composer's remembered slots and rebuilt only when the
 * inputs each one checks have changed: focus properties, a preview key handler, a focus-change
 * handler and a click action. Most MutableState fields are only passed through to those handlers;
 * this class itself reads just focusedIndex, activePane and isBackBtnFocused.
 */
package com.miberix.miberix

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent

import kotlinx.coroutines.CoroutineScope

/**
 * Holds the palette colours, the per-action focus requesters and the screen-wide state holders
 * that are handed to each row's handlers.
 */
class ItemsIndexedItemContent(
    private val items: List<SettingsItem>,
    private val neonCyan: androidx.compose.ui.graphics.Color,
    private val focusWhite: androidx.compose.ui.graphics.Color,
    private val accentViolet: androidx.compose.ui.graphics.Color,
    private val glassBg: androidx.compose.ui.graphics.Color,
    private val glassBorder: androidx.compose.ui.graphics.Color,
    private val itemFocusRequesters: Map<SettingsAction, FocusRequester>,
    private val settingsItems: List<SettingsItem>,
    private val coroutineScope: CoroutineScope,
    private val categoryVisibilityPreloadedStates: MutableState<DomLiveStreamSettings?>,
    private val playlist: Playlist?,
    private val context: Context,
    private val catalogRepository: DomCatalogRepository,
    private val focusedIndex: MutableIntState,
    private val activePane: MutableState<SettingsPane>,
    private val isBackBtnFocused: MutableState<Boolean>,
    private val detailFocusRequester: FocusRequester,
    private val backFocusRequester: FocusRequester,
    private val pendingFocusRestore: MutableState<Int?>,
    private val settingsMenuFocusConfirmed: MutableState<Boolean>,
    private val showParentalControlScreen: MutableState<Boolean>,
    private val categoryVisibilityCategories: MutableState<List<Category>?>,
    private val categoryVisibilityHiddenIds: MutableState<Set<String>>,
    private val categoryVisibilityLoadFailed: MutableState<Boolean>,
    private val isLoadingCategoryVisibility: MutableState<Boolean>,
    private val categoryVisibilityAction: MutableState<SettingsAction?>,
    private val showTimeFormatDialog: MutableState<Boolean>,
    private val showLiveChannelSortDialog: MutableState<Boolean>,
    private val liveTvFormatMode: MutableIntState,
    private val liveTvFormatSaveFailed: MutableState<Boolean>,
    private val showLiveTvFormatDialog: MutableState<Boolean>,
    private val subtitleSettingsInitial: MutableState<DomSubtitleSettings?>,
    private val showSubtitleSettingsDialog: MutableState<Boolean>,
    private val externalPlayerSelections: MutableState<DomExternalPlayerSelections>,
    private val installedExternalPlayers: MutableState<List<DomExternalPlayerOption>>,
    private val showExternalPlayerDialog: MutableState<Boolean>,
    private val historyClearFailed: MutableState<Boolean>,
    private val pendingHistoryAction: MutableState<SettingsAction?>,
    private val showUpdateDialog: MutableState<Boolean>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    // Called for each visible item with the lazy item scope, the item index and the composer's
    // change flags for those two arguments.
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        var dirty: Int = changed
        // Bits 2 and 4 describe scope; if neither is set, the caller gave no answer, so ask the
        // composer (4 means changed, 2 means unchanged).
        if ((changed and 6) == 0) {
            dirty = dirty or (if (composer.changed(scope)) 4 else 2)
        }
        // Same scheme for index in bits 16 and 32; for example, changed = 0 and an unchanged index
        // sets bit 16.
        if ((changed and 48) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Skip the item when neither the scope nor the index changed
        if (composer.shouldExecute((dirty and 147) != 146, dirty and 1)) {
            // Throws IndexOutOfBoundsException if index is outside items.
            val setting: SettingsItem = items[index]
            // Opens a group that must be closed by the endReplaceGroup call below on this same
            // path.
            composer.startReplaceGroup(-388000136)
            // Reading intValue and value here means a change to these states recomposes the row.
            val isFocused: Boolean = (index == focusedIndex.intValue)
            val isMenuFocused: Boolean =
                (activePane.value == SettingsPane.MENU && !isBackBtnFocused.value)
            val neonCyan: Color = this.neonCyan
            val focusWhite: Color = this.focusWhite
            val accentViolet: Color = this.accentViolet
            val glassBg: Color = this.glassBg
            val glassBorder: Color = this.glassBorder
            // getValue throws NoSuchElementException when the item's action has no requester in
            // the map.
            val tvFocusRequester: Modifier =
                androidx.compose.ui.Modifier.Companion.focusRequester(itemFocusRequesters.getValue(setting.action))
            // Keeps only the index bits and flips 16 and 32. A reported-unchanged index (16)
            // becomes 32 and a reported-changed index (32) becomes 0, so only other bit patterns
            // exceed 32 and fall back to composer.changed(index).
            val indexBits: Int = (dirty and 112) xor 48
            // The non-short-circuit or runs every changed and changedInstance check on each pass,
            // so the composer records each input every time. With index bits 32, the second test
            // alone marks the index as changed.
            val focusPropertiesChanged: Boolean =
                ((indexBits > 32 && composer.changed(index)) || (dirty and 48) == 32) or
                    composer.changedInstance(itemFocusRequesters) or
                    composer.changedInstance(settingsItems) or
                    composer.changed(setting)
            // Remembered values are read back by position. The three handler blocks and the action
            // block must keep this order, or each would receive another block's object.
            var focusPropertiesHandler: Any? = composer.rememberedValue()
            // Empty is returned on first composition, when nothing has been stored in this slot
            // yet.
            if (focusPropertiesChanged || focusPropertiesHandler === Composer.Companion.Empty) {
                focusPropertiesHandler =
                    FocusPropertiesHandler(
                        detailFocusRequester,
                        index,
                        backFocusRequester,
                        itemFocusRequesters,
                        settingsItems,
                        setting
                    )
                composer.updateRememberedValue(focusPropertiesHandler)
            }
            // The remembered slot must hold a (FocusProperties) -> Unit; anything else fails the
            // cast at runtime.
            @Suppress("UNCHECKED_CAST")
            val tvFocusRequester2: Modifier =
                tvFocusRequester.focusProperties(focusPropertiesHandler as (FocusProperties) -> Unit)
            // Rebuilt only when index or coroutineScope changes. pendingFocusRestore and
            // backFocusRequester are not checked, so the handler keeps the instances it was built
            // with.
            val keyHandlerChanged: Boolean =
                ((indexBits > 32 && composer.changed(index)) || (dirty and 48) == 32) or
                    composer.changedInstance(coroutineScope)
            var previewKeyEventHandler: Any? = composer.rememberedValue()
            if (keyHandlerChanged || previewKeyEventHandler === Composer.Companion.Empty) {
                previewKeyEventHandler =
                    PreviewKeyEventHandler(index, coroutineScope, pendingFocusRestore, backFocusRequester)
                composer.updateRememberedValue(previewKeyEventHandler)
            }
            @Suppress("UNCHECKED_CAST")
            val tvFocusRequester3: Modifier =
                tvFocusRequester2.onPreviewKeyEvent(previewKeyEventHandler as (KeyEvent) -> Boolean)
            // This handler depends only on the index; the three states it receives are the same
            // holder objects across passes.
            val menuFocusChanged: Boolean =
                (indexBits > 32 && composer.changed(index)) || (dirty and 48) == 32
            var settingsMenuFocusHandler: Any? = composer.rememberedValue()
            if (menuFocusChanged || settingsMenuFocusHandler === Composer.Companion.Empty) {
                settingsMenuFocusHandler =
                    SettingsMenuFocusHandler(
                        index,
                        settingsMenuFocusConfirmed,
                        focusedIndex,
                        activePane
                    )
                composer.updateRememberedValue(settingsMenuFocusHandler)
            }
            // Same index test as above, computed once and folded into the action's dependency
            // check.
            val indexChanged: Boolean =
                (indexBits > 32 && composer.changed(index)) || (dirty and 48) == 32
            // categoryVisibilityPreloadedStates is compared as a state object, not by its current
            // value. The other dialog and loading states are passed in without being checked.
            val actionChanged: Boolean =
                composer.changed(categoryVisibilityPreloadedStates) or
                    indexChanged or
                    composer.changed(playlist) or
                    composer.changedInstance(this.coroutineScope) or
                    composer.changedInstance(context) or
                    composer.changed(catalogRepository) or
                    composer.changed(setting)
            var actionHandler: Any? = composer.rememberedValue()
            if (actionChanged || actionHandler === Composer.Companion.Empty) {
                actionHandler =
                    SettingsItemActionHandler(
                        index,
                        setting,
                        focusedIndex,
                        playlist,
                        this.coroutineScope,
                        context,
                        pendingFocusRestore,
                        showParentalControlScreen,
                        categoryVisibilityPreloadedStates,
                        categoryVisibilityCategories,
                        categoryVisibilityHiddenIds,
                        categoryVisibilityLoadFailed,
                        isLoadingCategoryVisibility,
                        categoryVisibilityAction,
                        catalogRepository,
                        showTimeFormatDialog,
                        showLiveChannelSortDialog,
                        liveTvFormatMode,
                        liveTvFormatSaveFailed,
                        showLiveTvFormatDialog,
                        subtitleSettingsInitial,
                        showSubtitleSettingsDialog,
                        externalPlayerSelections,
                        installedExternalPlayers,
                        showExternalPlayerDialog,
                        historyClearFailed,
                        pendingHistoryAction,
                        showUpdateDialog
                    )
                composer.updateRememberedValue(actionHandler)
            }
            // Hands over the three-step modifier chain and the remembered handlers, cast to the
            // function types SettingsListItem takes, along with the composer's flag arguments.
            @Suppress("UNCHECKED_CAST")
            SettingsScreenKt.`_access$SettingsListItem_XSCE_B8`(
                setting, isFocused, isMenuFocused, neonCyan, focusWhite, accentViolet, glassBg,
                glassBorder, tvFocusRequester3, settingsMenuFocusHandler as (FocusState) -> Unit,
                actionHandler as () -> Unit, composer, 14380032, 0, 0
            )
            // Closes the group opened before the focus checks; the skip branch instead jumps past
            // it.
            composer.endReplaceGroup()
        } else {
            // Lets the composer keep the row's previous output without running the body.
            composer.skipToGroupEnd()
        }
    }
}
