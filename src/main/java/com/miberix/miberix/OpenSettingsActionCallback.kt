/*
 * Click callback for one settings row that holds the screen's shared Compose state and
 * dependencies as fields. Invoking it marks the row as focused and passes all of them, with the
 * row's action, to openSettingsAction. The fields are references to the screen's MutableState
 * objects, so any write made through them is seen by every other holder of the same state.
 */
package com.miberix.miberix

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * invoke passes these fields to openSettingsAction by position, in that function's own order and
 * with item.action last, so adding or reordering a parameter means updating both the constructor
 * and the call.
 */
private class OpenSettingsActionCallback(
    private val index: Int,
    private val item: SettingsItem,
    private val focusedIndex: MutableIntState,
    private val connectedPlaylist: Playlist,
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val pendingFocusRestore: MutableState<SettingsAction?>,
    private val showParentalControlScreen: MutableState<Boolean>,
    private val categoryVisibilityPreloadedStates: MutableState<Map<DomCategoryVisibilitySection, CategoryVisibilityLoadedState>>,
    private val categoryVisibilityCategories: MutableState<List<XtreamCategory>>,
    private val categoryVisibilityHiddenIds: MutableState<Set<String>>,
    private val categoryVisibilityLoadFailed: MutableState<Boolean>,
    private val isLoadingCategoryVisibility: MutableState<Boolean>,
    private val categoryVisibilityAction: MutableState<SettingsAction?>,
    private val catalogRepository: DomCatalogRepository,
    private val showTimeFormatDialog: MutableState<Boolean>,
    private val showLiveChannelSortDialog: MutableState<Boolean>,
    private val liveTvFormatMode: MutableIntState,
    private val liveTvFormatSaveFailed: MutableState<Boolean>,
    private val showLiveTvFormatDialog: MutableState<Boolean>,
    private val subtitleSettingsInitial: MutableState<DomSubtitleStyleSettings>,
    private val showSubtitleSettingsDialog: MutableState<Boolean>,
    private val externalPlayerSelections: MutableState<DomExternalPlayerSelections>,
    private val installedExternalPlayers: MutableState<List<DomInstalledExternalPlayer>>,
    private val showExternalPlayerDialog: MutableState<Boolean>,
    private val historyClearFailed: MutableState<Boolean>,
    private val pendingHistoryAction: MutableState<SettingsAction?>,
    private val showUpdateDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // This is set before the action runs, so anything openSettingsAction triggers already sees
        // this row as the focused index.
        focusedIndex.intValue = index
        // Only item.action is passed on from the row, without index or item, so openSettingsAction
        // must choose its behaviour from the action alone.
        openSettingsAction(
            connectedPlaylist,
            coroutineScope,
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
            showUpdateDialog,
            item.action
        )
    }

}
