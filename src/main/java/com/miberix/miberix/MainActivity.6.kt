package com.miberix.miberix

import android.content.Context
import android.os.Process
import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * These helpers keep no navigation state of their own. Every screen, section and flag lives in a
 * Compose MutableState passed in by the caller, and each helper only writes into those holders.
 */
class MainActivity : ComponentActivity() {

    private fun openFilmsHome(
        currentScreenState: MutableState<String>,
        screenState: MutableState<String>
    ) {
        // The section key and the screen key are separate states. Opening a section home sets
        // both, so the section is "films" and the screen is the shared "home" route.
        setSection(currentScreenState, "films")
        setScreen(screenState, "home")
    }

    private fun openLiveTv(
        context: Context,
        language: DomAppLanguage,
        liveTvUiState: MutableState<DomLiveTvUiState?>,
        sectionPreparationRequestState: MutableState<DomSectionPreparationRequest?>,
        sectionPreparationUiState: MutableState<DomSectionPreparationUiState?>,
        lastPreparedSectionKeyState: MutableState<String?>,
        activationEligibilityState: MutableState<DomActivationEligibilityState>,
        currentScreenState: MutableState<String>,
        screenState: MutableState<String>,
        sectionToOpenState: MutableState<String>
    ) {
        // The three trailing keys passed to requestOpenSection differ for live TV: "live", "tv"
        // and "en_direct". The second matches the pending-section key used by openLiveTvSettings.
        // The third matches the section key written by openLiveHome. Keep all three in step if any
        // one is renamed.
        requestOpenSection(
            context,
            language,
            liveTvUiState,
            sectionPreparationRequestState,
            sectionPreparationUiState,
            lastPreparedSectionKeyState,
            activationEligibilityState,
            currentScreenState,
            screenState,
            sectionToOpenState,
            "live",
            "tv",
            "en_direct"
        )
    }

    /**
     * This only changes the screen to "movies". Unlike openFilms, it does not go through
     * requestOpenSection, so no preparation or activation state is touched.
     */
    private fun openMovies(screenState: MutableState<String>) {
        setScreen(screenState, "movies")
    }

    private fun openSeries(
        context: Context,
        language: DomAppLanguage,
        liveTvUiState: MutableState<DomLiveTvUiState?>,
        sectionPreparationRequestState: MutableState<DomSectionPreparationRequest?>,
        sectionPreparationUiState: MutableState<DomSectionPreparationUiState?>,
        lastPreparedSectionKeyState: MutableState<String?>,
        activationEligibilityState: MutableState<DomActivationEligibilityState>,
        currentScreenState: MutableState<String>,
        screenState: MutableState<String>,
        sectionToOpenState: MutableState<String>
    ) {
        // For series, all three keys are the same string "series", matching both
        // openSeriesSettings and openSeriesHome.
        requestOpenSection(
            context,
            language,
            liveTvUiState,
            sectionPreparationRequestState,
            sectionPreparationUiState,
            lastPreparedSectionKeyState,
            activationEligibilityState,
            currentScreenState,
            screenState,
            sectionToOpenState,
            "series",
            "series",
            "series"
        )
    }

    private fun openRadios(
        context: Context,
        language: DomAppLanguage,
        liveTvUiState: MutableState<DomLiveTvUiState?>,
        sectionPreparationRequestState: MutableState<DomSectionPreparationRequest?>,
        sectionPreparationUiState: MutableState<DomSectionPreparationUiState?>,
        lastPreparedSectionKeyState: MutableState<String?>,
        activationEligibilityState: MutableState<DomActivationEligibilityState>,
        currentScreenState: MutableState<String>,
        screenState: MutableState<String>,
        sectionToOpenState: MutableState<String>
    ) {
        // For radios, all three keys are "radios", matching openRadiosSettings and openRadiosHome.
        requestOpenSection(
            context,
            language,
            liveTvUiState,
            sectionPreparationRequestState,
            sectionPreparationUiState,
            lastPreparedSectionKeyState,
            activationEligibilityState,
            currentScreenState,
            screenState,
            sectionToOpenState,
            "radios",
            "radios",
            "radios"
        )
    }

    /**
     * This copies the value once; later changes to source are not mirrored into target.
     */
    private fun copyScreenFromState(
        source: MutableState<String>,
        target: MutableState<String>
    ) {
        // If source holds a screen key that target's readers do not handle, that key is copied as
        // is; nothing here checks it.
        setScreen(target, getScreen(source))
    }


private fun openFilmsHomeFromSheet(
        currentScreenState: MutableState<String>,
        screenState: MutableState<String>
    ) {
        setSection(currentScreenState, "films")
        setScreen(screenState, "home")
    }

    private fun openSeriesHome(
        currentScreenState: MutableState<String>,
        screenState: MutableState<String>
    ) {
        setSection(currentScreenState, "series")
        setScreen(screenState, "home")
    }

    private fun openSeriesHomeFromSheet(
        currentScreenState: MutableState<String>,
        screenState: MutableState<String>
    ) {
        setSection(currentScreenState, "series")
        setScreen(screenState, "home")
    }

    private fun openRadiosHome(
        currentScreenState: MutableState<String>,
        screenState: MutableState<String>
    ) {
        setSection(currentScreenState, "radios")
        setScreen(screenState, "home")
    }

    private fun openRadiosHomeFromSheet(
        currentScreenState: MutableState<String>,
        screenState: MutableState<String>
    ) {
        setSection(currentScreenState, "radios")
        setScreen(screenState, "home")
    }

    private fun openLiveHome(
        currentScreenState: MutableState<String>,
        screenState: MutableState<String>
    ) {
        // The live section key is "en_direct", not "live" or "tv". Code that compares the current
        // section against the live key must use this string.
        setSection(currentScreenState, "en_direct")
        setScreen(screenState, "home")
    }

    private fun openLiveHomeFromSheet(
        currentScreenState: MutableState<String>,
        screenState: MutableState<String>
    ) {
        setSection(currentScreenState, "en_direct")
        setScreen(screenState, "home")
    }

    private fun openFilmsSettings(
        sectionToOpenState: MutableState<String>,
        screenState: MutableState<String>
    ) {
        // The settings screen learns which section to show from sectionToOpenState, not from the
        // current section. The key is "movies", while the films home section key is "films".
        setPendingSection(sectionToOpenState, "movies")
        setScreen(screenState, "settings")
    }

    private fun openSeriesSettings(
        sectionToOpenState: MutableState<String>,
        screenState: MutableState<String>
    ) {
        setPendingSection(sectionToOpenState, "series")
        setScreen(screenState, "settings")
    }

    private fun openRadiosSettings(
        sectionToOpenState: MutableState<String>,
        screenState: MutableState<String>
    ) {
        setPendingSection(sectionToOpenState, "radios")
        setScreen(screenState, "settings")
    }

    private fun openLiveTvSettings(
        sectionToOpenState: MutableState<String>,
        screenState: MutableState<String>
    ) {
        // The live TV settings key is "tv", the same value passed as the second key to
        // requestOpenSection for live TV.
        setPendingSection(sectionToOpenState, "tv")
        setScreen(screenState, "settings")
    }

    /**
     * This makes the same call, with the same keys, as openLiveTv and openLiveTvFromRadios.
     */
    private fun openLiveTvDirect(
        context: Context,
        language: DomAppLanguage,
        liveTvUiState: MutableState<DomLiveTvUiState?>,
        sectionPreparationRequestState: MutableState<DomSectionPreparationRequest?>,
        sectionPreparationUiState: MutableState<DomSectionPreparationUiState?>,
        lastPreparedSectionKeyState: MutableState<String?>,
        activationEligibilityState: MutableState<DomActivationEligibilityState>,
        currentScreenState: MutableState<String>,
        screenState: MutableState<String>,
        sectionToOpenState: MutableState<String>
    ) {
        requestOpenSection(
            context,
            language,
            liveTvUiState,
            sectionPreparationRequestState,
            sectionPreparationUiState,
            lastPreparedSectionKeyState,
            activationEligibilityState,
            currentScreenState,
            screenState,
            sectionToOpenState,
            "live",
            "tv",
            "en_direct"
        )
    }

    /**
     * This only sets the screen route; the section key and the preparation states stay as they
     * were.
     */
    private fun openSeriesScreen(screenState: MutableState<String>) {
        setScreen(screenState, "series")
    }

    private fun openRadiosScreen(screenState: MutableState<String>) {
        setScreen(screenState, "radios")
    }

    private fun openFilms(
        context: Context,
        language: DomAppLanguage,
        liveTvUiState: MutableState<DomLiveTvUiState?>,
        sectionPreparationRequestState: MutableState<DomSectionPreparationRequest?>,
        sectionPreparationUiState: MutableState<DomSectionPreparationUiState?>,
        lastPreparedSectionKeyState: MutableState<String?>,
        activationEligibilityState: MutableState<DomActivationEligibilityState>,
        currentScreenState: MutableState<String>,
        screenState: MutableState<String>,
        sectionToOpenState: MutableState<String>
    ) {
        // Films use two spellings: "movies" for the first two keys and "films" for the section
        // key, matching openFilmsSettings and openFilmsHome respectively.
        requestOpenSection(
            context,
            language,
            liveTvUiState,
            sectionPreparationRequestState,
            sectionPreparationUiState,
            lastPreparedSectionKeyState,
            activationEligibilityState,
            currentScreenState,
            screenState,
            sectionToOpenState,
            "movies",
            "movies",
            "films"
        )
    }

    private fun openRadiosFromSeries(
        context: Context,
        language: DomAppLanguage,
        liveTvUiState: MutableState<DomLiveTvUiState?>,
        sectionPreparationRequestState: MutableState<DomSectionPreparationRequest?>,
        sectionPreparationUiState: MutableState<DomSectionPreparationUiState?>,
        lastPreparedSectionKeyState: MutableState<String?>,
        activationEligibilityState: MutableState<DomActivationEligibilityState>,
        currentScreenState: MutableState<String>,
        screenState: MutableState<String>,
        sectionToOpenState: MutableState<String>
    ) {
        requestOpenSection(
            context,
            language,
            liveTvUiState,
            sectionPreparationRequestState,
            sectionPreparationUiState,
            lastPreparedSectionKeyState,
            activationEligibilityState,
            currentScreenState,
            screenState,
            sectionToOpenState,
            "radios",
            "radios",
            "radios"
        )
    }

    private fun openLiveTvFromRadios(
        context: Context,
        language: DomAppLanguage,
        liveTvUiState: MutableState<DomLiveTvUiState?>,
        sectionPreparationRequestState: MutableState<DomSectionPreparationRequest?>,
        sectionPreparationUiState: MutableState<DomSectionPreparationUiState?>,
        lastPreparedSectionKeyState: MutableState<String?>,
        activationEligibilityState: MutableState<DomActivationEligibilityState>,
        currentScreenState: MutableState<String>,
        screenState: MutableState<String>,
        sectionToOpenState: MutableState<String>
    ) {
        requestOpenSection(
            context,
            language,
            liveTvUiState,
            sectionPreparationRequestState,
            sectionPreparationUiState,
            lastPreparedSectionKeyState,
            activationEligibilityState,
            currentScreenState,
            screenState,
            sectionToOpenState,
            "live",
            "tv",
            "en_direct"
        )
    }

    private fun openFilmsDirect(
        context: Context,
        language: DomAppLanguage,
        liveTvUiState: MutableState<DomLiveTvUiState?>,
        sectionPreparationRequestState: MutableState<DomSectionPreparationRequest?>,
        sectionPreparationUiState: MutableState<DomSectionPreparationUiState?>,
        lastPreparedSectionKeyState: MutableState<String?>,
        activationEligibilityState: MutableState<DomActivationEligibilityState>,
        currentScreenState: MutableState<String>,
        screenState: MutableState<String>,
        sectionToOpenState: MutableState<String>
    ) {
        requestOpenSection(
            context,
            language,
            liveTvUiState,
            sectionPreparationRequestState,
            sectionPreparationUiState,
            lastPreparedSectionKeyState,
            activationEligibilityState,
            currentScreenState,
            screenState,
            sectionToOpenState,
            "movies",
            "movies",
            "films"
        )
    }

    private fun openSeriesFromRadios(
        context: Context,
        language: DomAppLanguage,
        liveTvUiState: MutableState<DomLiveTvUiState?>,
        sectionPreparationRequestState: MutableState<DomSectionPreparationRequest?>,
        sectionPreparationUiState: MutableState<DomSectionPreparationUiState?>,
        lastPreparedSectionKeyState: MutableState<String?>,
        activationEligibilityState: MutableState<DomActivationEligibilityState>,
        currentScreenState: MutableState<String>,
        screenState: MutableState<String>,
        sectionToOpenState: MutableState<String>
    ) {
        requestOpenSection(
            context,
            language,
            liveTvUiState,
            sectionPreparationRequestState,
            sectionPreparationUiState,
            lastPreparedSectionKeyState,
            activationEligibilityState,
            currentScreenState,
            screenState,
            sectionToOpenState,
            "series",
            "series",
            "series"
        )
    }

    private fun openFilmsFromLive(
        context: Context,
        language: DomAppLanguage,
        liveTvUiState: MutableState<DomLiveTvUiState?>,
        sectionPreparationRequestState: MutableState<DomSectionPreparationRequest?>,
        sectionPreparationUiState: MutableState<DomSectionPreparationUiState?>,
        lastPreparedSectionKeyState: MutableState<String?>,
        activationEligibilityState: MutableState<DomActivationEligibilityState>,
        currentScreenState: MutableState<String>,
        screenState: MutableState<String>,
        sectionToOpenState: MutableState<String>
    ) {
        requestOpenSection(
            context,
            language,
            liveTvUiState,
            sectionPreparationRequestState,
            sectionPreparationUiState,
            lastPreparedSectionKeyState,
            activationEligibilityState,
            currentScreenState,
            screenState,
            sectionToOpenState,
            "movies",
            "movies",
            "films"
        )
    }

    private fun openSeriesFromLive(
        context: Context,
        language: DomAppLanguage,
        liveTvUiState: MutableState<DomLiveTvUiState?>,
        sectionPreparationRequestState: MutableState<DomSectionPreparationRequest?>,
        sectionPreparationUiState: MutableState<DomSectionPreparationUiState?>,
        lastPreparedSectionKeyState: MutableState<String?>,
        activationEligibilityState: MutableState<DomActivationEligibilityState>,
        currentScreenState: MutableState<String>,
        screenState: MutableState<String>,
        sectionToOpenState: MutableState<String>
    ) {
        requestOpenSection(
            context,
            language,
            liveTvUiState,
            sectionPreparationRequestState,
            sectionPreparationUiState,
            lastPreparedSectionKeyState,
            activationEligibilityState,
            currentScreenState,
            screenState,
            sectionToOpenState,
            "series",
            "series",
            "series"
        )
    }

    private fun openRadiosFromLive(
        context: Context,
        language: DomAppLanguage,
        liveTvUiState: MutableState<DomLiveTvUiState?>,
        sectionPreparationRequestState: MutableState<DomSectionPreparationRequest?>,
        sectionPreparationUiState: MutableState<DomSectionPreparationUiState?>,
        lastPreparedSectionKeyState: MutableState<String?>,
        activationEligibilityState: MutableState<DomActivationEligibilityState>,
        currentScreenState: MutableState<String>,
        screenState: MutableState<String>,
        sectionToOpenState: MutableState<String>
    ) {
        requestOpenSection(
            context,
            language,
            liveTvUiState,
            sectionPreparationRequestState,
            sectionPreparationUiState,
            lastPreparedSectionKeyState,
            activationEligibilityState,
            currentScreenState,
            screenState,
            sectionToOpenState,
            "radios",
            "radios",
            "radios"
        )
    }

    /**
     * These panel openers all set the same flag to true. Which panel appears depends on other
     * state, such as sectionToOpenState, not on this call.
     */
    private fun showSettingsPanel(showSettingsState: MutableState<Boolean>) {
        setFlag(showSettingsState, true)
    }

    private fun showSettingsPanelAlt(showSettingsState: MutableState<Boolean>) {
        setFlag(showSettingsState, true)
    }

    private fun showRadiosSettingsPanel(showSettingsState: MutableState<Boolean>) {
        setFlag(showSettingsState, true)
    }

    private fun showTvSettingsPanel(showSettingsState: MutableState<Boolean>) {
        setFlag(showSettingsState, true)
    }

    /**
     * Setting the manifest to null is the cleared state. Readers of updateManifestState must treat
     * null as "no update to show".
     */
    private fun clearUpdateManifest(updateManifestState: MutableState<AppUpdateManifest?>) {
        setUpdateManifest(updateManifestState, null)
    }

    private fun clearSectionPreparation(
        sectionPreparationUiState: MutableState<DomSectionPreparationUiState?>,
        sectionPreparationRequestState: MutableState<DomSectionPreparationRequest?>
    ) {
        // Both preparation states are reset together, so no UI state is left behind for a request
        // that no longer exists.
        setSectionUiState(sectionPreparationUiState, null)
        setSectionRequest(sectionPreparationRequestState, null)
    }

    private fun setFlagFalse(showSettingsState: MutableState<Boolean>) {
        setFlag(showSettingsState, false)
    }

    /**
     * The theme value is written only while the settings panel flag is false. While the panel is
     * open, calls are ignored and the previous value, including null, is kept.
     */
    private fun setBooleanIfNotSetFalse(
        showSettingsPanelState: MutableState<Boolean>,
        themeDarkState: MutableState<Boolean?>
    ) {
        // This writes a definite false, so a null theme value is replaced by an explicit choice.
        if (!isFlagSet(showSettingsPanelState)) setBooleanValue(themeDarkState, false)
    }

    /**
     * Same guard as setBooleanIfNotSetFalse, but this writes true.
     */
    private fun setBooleanIfNotSetTrue(
        showSettingsPanelState: MutableState<Boolean>,
        themeDarkState: MutableState<Boolean?>
    ) {
        if (!isFlagSet(showSettingsPanelState)) setBooleanValue(themeDarkState, true)
    }

    private fun killProcess() {
        // This ends the app's own process at once. Nothing after this call in the caller runs, and
        // any state held only in memory, including every MutableState above, is lost.
        Process.killProcess(Process.myPid())
    }

    /**
     * Reading .value here, during composition, subscribes the caller to later changes of the
     * activation state.
     */
    private fun readActivationState(activationUiStateState: State<ActivationUiState>): ActivationUiState {
        return activationUiStateState.value
    }

/**
 * Each setter below only assigns state.value. Nullable setters accept null as the cleared value,
 * and the map and list setters replace the whole collection in one write rather than changing it
 * in place.
 */
private fun setAccessSnapshot(state: MutableState<DomXtreamAccessSnapshot?>, value: DomXtreamAccessSnapshot?) { state.value = value }

    private fun setPlaylistSelection(state: MutableState<Playlist?>, value: Playlist?) { state.value = value }

    private fun setPlaylistName(state: MutableState<String>, value: String) { state.value = value }

    private fun setLanguage(state: MutableState<DomAppLanguage>, value: DomAppLanguage) { state.value = value }

    private fun setScreen(state: MutableState<String>, value: String) { state.value = value }

    private fun setPendingSection(state: MutableState<String>, value: String) { state.value = value }

    private fun setUpdateManifest(state: MutableState<AppUpdateManifest?>, value: AppUpdateManifest?) { state.value = value }

    private fun setSection(state: MutableState<String>, value: String) { state.value = value }

    private fun setSearchQuery(state: MutableState<String>, value: String) { state.value = value }

    private fun setPinResetRequest(state: MutableState<PlaylistPinResetRequest?>, value: PlaylistPinResetRequest?) { state.value = value }

    private fun setBooleanValue(state: MutableState<Boolean?>, value: Boolean?) { state.value = value }

    private fun setEditedPlaylistName(state: MutableState<String>, value: String) { state.value = value }

    private fun setEditedPlaylist(state: MutableState<Playlist?>, value: Playlist?) { state.value = value }

    /**
     * The map is swapped as a whole. Readers see either the old counts or the new ones, never a
     * partly updated map.
     */
    private fun setSectionCounts(state: MutableState<Map<String, Int>>, value: Map<String, Int>) { state.value = value }

    private fun setSelectedCategoryId(state: MutableState<String>, value: String) { state.value = value }

    private fun setCategoryNames(state: MutableState<Map<String, String>>, value: Map<String, String>) { state.value = value }

    private fun setChannelSearchQuery(state: MutableState<String>, value: String) { state.value = value }

    private fun setCategories(state: MutableState<List<XtreamCategory>>, value: List<XtreamCategory>) { state.value = value }

    private fun setChannels(state: MutableState<List<XtreamChannel>>, value: List<XtreamChannel>) { state.value = value }

    /**
     * The channels grouped by category are stored apart from the flat channel list. Both must be
     * set when the channel data changes, or the two will disagree.
     */
    private fun setChannelsByCategory(state: MutableState<Map<String, List<XtreamChannel>>>, value: Map<String, List<XtreamChannel>>) { state.value = value }

    private fun setCategoryCounts(state: MutableState<Map<String, Int>>, value: Map<String, Int>) { state.value = value }

    private fun setSectionRequest(state: MutableState<DomSectionPreparationRequest?>, value: DomSectionPreparationRequest?) { state.value = value }

    private fun setSectionUiState(state: MutableState<DomSectionPreparationUiState?>, value: DomSectionPreparationUiState?) { state.value = value }

}
