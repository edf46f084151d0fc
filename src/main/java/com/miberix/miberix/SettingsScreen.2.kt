package com.miberix.miberix

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Top-level helpers for the settings screen: small state readers and writers, the back-press
// handler, and the loader for category visibility.
private fun readPendingInfoExit(state: MutableState<Boolean>): Boolean = state.value
private fun writePendingInfoExit(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readAddPlaylistSectionPrompt(state: MutableState<Boolean>): Boolean = state.value
private fun writeAddPlaylistSectionPrompt(state: MutableState<Boolean>, value: Boolean) { state.value = value }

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
internal fun writeSettingsLandingPage(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readPendingLandingExit(state: MutableState<Boolean>): Boolean = state.value
internal fun writePendingLandingExit(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readPendingSettingsAction(state: MutableState<SettingsAction?>): SettingsAction? = state.value

private fun readSettingsContentFlag(state: MutableState<Boolean>): Boolean = state.value
internal fun writeSettingsContentFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readAddPlaylistAction(state: MutableState<SettingsAction?>): SettingsAction? = state.value

private fun readAddPlaylistCategories(state: MutableState<List<XtreamCategory>>): List<XtreamCategory> = state.value

private fun readAddPlaylistInitialChecked(state: MutableState<Set<String>>): Set<String> = state.value

private fun readAddPlaylistAutoCategorize(state: MutableState<Boolean>): Boolean = state.value
private fun writeAddPlaylistAutoCategorize(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readCategoryVisibilityStates(state: MutableState<Map<DomCategoryVisibilitySection, CategoryVisibilityLoadedState>>): Map<DomCategoryVisibilitySection, CategoryVisibilityLoadedState> = state.value

private fun readPendingAddPlaylistExit(state: MutableState<Boolean>): Boolean = state.value
private fun writePendingAddPlaylistExit(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readPinnedCategoriesExpanded(state: MutableState<Boolean>): Boolean = state.value
private fun writePinnedCategoriesExpanded(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readExternalPlayerSelections(state: MutableState<DomExternalPlayerSelections>): DomExternalPlayerSelections = state.value

private fun readInstalledExternalPlayers(state: MutableState<List<DomInstalledExternalPlayer>>): List<DomInstalledExternalPlayer> = state.value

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
    // The branches are checked in priority order and only the first match acts, so each back press
    // closes exactly one layer.
    if (readSettingsAction(settingsAction) != null) {
        // While the landing page is showing with an action set, back does nothing at all, and
        // onBack is not reached.
        if (!readSettingsLandingPage(settingsLandingPage)) {
            writeAction23(settingsAction, null)
            // The pending landing exit is cleared together with the action, so a stale exit
            // request cannot fire when an action is opened later.
            writePendingLandingExit(pendingLandingExit, false)
        }
    } else if (readAddPlaylistAction(addPlaylistAction) != null) {
        // Closing the add-playlist flow resets its categories, checked ids, auto-categorize flag
        // and pending exit as well. A reopened flow then starts from empty state rather than the
        // previous one.
        writeAction38(addPlaylistAction, null)
        writeCategories41(addPlaylistCategories, emptyList())
        writeSectionSet44(addPlaylistInitialChecked, emptySet())
        writeAddPlaylistAutoCategorize(addPlaylistAutoCategorize, false)
        writePendingAddPlaylistExit(pendingAddPlaylistExit, false)
    } else if (readCategoryPromptSection(categoryPromptSection)) {
        writeCategoryPromptSection(categoryPromptSection, false)
    } else if (readPinnedCategoriesExpanded(pinnedCategoriesExpanded)) {
        writePinnedCategoriesExpanded(pinnedCategoriesExpanded, false)
    } else if (readAddPlaylistSectionInfo(showAddPlaylistSectionInfo)) {
        writeAddPlaylistSectionInfo(showAddPlaylistSectionInfo, false)
    } else if (readAddPlaylistSectionPrompt(showAddPlaylistSectionPrompt)) {
        // The pending pinned exit is dropped together with the section prompt it belongs to.
        writePendingPinnedExit(pendingPinnedExit, false)
        writeAddPlaylistSectionPrompt(showAddPlaylistSectionPrompt, false)
    } else if (readPendingInfoExit(pendingInfoExit)) {
        // A pending info exit counts as an open layer, so it takes one back press of its own
        // before onBack.
        writePendingInfoExit(pendingInfoExit, false)
    } else {
        // This is reached only when every state checked above is null or false.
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
    try {
        // Both reads run on Dispatchers.IO. The hidden ids are loaded first, so a repository
        // failure discards them too.
        CategoryVisibilityLoadedState(
            hiddenCategoryIds = DomCategoryVisibilityStorage.load(context!!, playlist, section),
            categories = repository.getCategories(domCacheKey(playlist), section.toCatalogSection()).map { it.toXtreamCategory() },
        )
    } catch (cancelled: CancellationException) {
        // Coroutine cancellation must propagate. Without this rethrow, the Throwable catch below
        // would swallow it and the caller would keep running as if loading had just failed.
        throw cancelled
    } catch (error: Throwable) {
        // Any other failure becomes null, including the NullPointerException from context!! when
        // no context was passed. Callers cannot tell a null context apart from a storage or
        // repository error.
        null
    }
}

private fun readFirstMainFlag(state: MutableState<Boolean>): Boolean = state.value
private fun writeFirstMainFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readSecondMainFlag(state: MutableState<Boolean>): Boolean = state.value
private fun writeSecondMainFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun readMainIndex(state: MutableIntState): Int = state.intValue

internal fun readThirdMainFlag(state: MutableState<Boolean>): Boolean = state.value
private fun writeThirdMainFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
