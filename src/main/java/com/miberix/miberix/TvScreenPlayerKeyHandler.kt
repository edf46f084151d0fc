/*
 * A key callback for a channel row, typed (KeyEvent) -> Boolean. It handles three groups of keys.
 * Right hides the overlay list. Back and Escape pass every dialog and overlay flag to
 * handleBackNavigation, which decides what to close. Select keys make this row's channel the
 * playing one, save the row index, hide the overlay list and show the OSD. The many MutableState
 * fields are shared with the screen, so each write here directly changes what the screen shows.
 */
package com.miberix.miberix

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

// Handled keys are consumed on both phases but only act on key up.
internal class TvScreenPlayerKeyHandler(
    private val channel: XtreamChannel,
    private val index: Int,
    private val showOverlayList: MutableState<Boolean>,
    private val isLoading: Boolean,
    private val onBackClick: () -> Unit,
    private val isSearchEditing: MutableState<Boolean>,
    private val showExitDialog: MutableState<Boolean>,
    private val showEpgDialog: MutableState<Boolean>,
    private val showFormatDialog: MutableState<Boolean>,
    private val showSettingsOverlay: MutableState<Boolean>,
    private val showQualityDialog: MutableState<Boolean>,
    private val showAudioDialog: MutableState<Boolean>,
    private val showSubtitleDialog: MutableState<Boolean>,
    private val showSpeedDialog: MutableState<Boolean>,
    private val showTimerDialog: MutableState<Boolean>,
    private val showInfoDialog: MutableState<Boolean>,
    private val showPinDialog: MutableState<Boolean>,
    private val isFullscreen: MutableState<Boolean>,
    private val isOsdVisible: MutableState<Boolean>,
    private val fullscreenReturnFocusPending: MutableState<Boolean>,
    private val fullscreenReturnFocusRequest: MutableIntState,
    private val menuExpanded: MutableState<Boolean>,
    private val requestCategoryReturnFocus: MutableState<Boolean>,
    private val playingChannel: MutableState<XtreamChannel?>,
    private val viewModel: LiveViewModel,
    private val playlistStateKey: String,
    private val lastFocusedChannelIndex: MutableState<Int>,
    private val osdTimerKey: MutableState<Int>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        when {
            // Right hides the overlay list, and because the event is consumed, focus does not also
            // move to a neighbouring view.
            event.key == Key.DirectionRight -> {
                if (event.type == KeyEventType.KeyUp) {
                    showOverlayList.value = false
                }
                return true
            }
            // Escape is treated the same as Back, so a keyboard behaves like a remote.
            event.key == Key.Back || event.key == Key.Escape -> {
                if (event.type == KeyEventType.KeyUp) {
                    // All dialog flags are passed in so handleBackNavigation can choose which
                    // layer to close; this handler does not decide that order itself.
                    handleBackNavigation(
                        isLoading = isLoading,
                        onBackClick = onBackClick,
                        isSearchEditing = isSearchEditing,
                        showExitDialog = showExitDialog,
                        showEpgDialog = showEpgDialog,
                        showFormatDialog = showFormatDialog,
                        showSettingsOverlay = showSettingsOverlay,
                        showQualityDialog = showQualityDialog,
                        showAudioDialog = showAudioDialog,
                        showSubtitleDialog = showSubtitleDialog,
                        showSpeedDialog = showSpeedDialog,
                        showTimerDialog = showTimerDialog,
                        showInfoDialog = showInfoDialog,
                        showPinDialog = showPinDialog,
                        showOverlayList = showOverlayList,
                        isFullscreen = isFullscreen,
                        isOsdVisible = isOsdVisible,
                        fullscreenReturnFocusPending = fullscreenReturnFocusPending,
                        fullscreenReturnFocusRequest = fullscreenReturnFocusRequest,
                        menuExpanded = menuExpanded,
                        requestCategoryReturnFocus = requestCategoryReturnFocus
                    )
                }
                return true
            }
            // These three keys cover a remote's center button, a keyboard Enter and a numpad
            // Enter.
            event.key == Key.DirectionCenter || event.key == Key.Enter || event.key == Key.NumPadEnter -> {
                if (event.type == KeyEventType.KeyUp) {
                    // This path writes playingChannel directly. Unlike TvScreenChannelOpenAction,
                    // it does not compare stream ids or call tvScreenOpenLiveChannel.
                    playingChannel.value = channel
                    setSelectedChannelIndexState(viewModel, playlistStateKey, lastFocusedChannelIndex, index)
                    // The list is hidden and the OSD shown in the same key-up handling, so both
                    // take effect together.
                    showOverlayList.value = false
                    isOsdVisible.value = true
                    // Each press bumps the key, for example from 4 to 5, so anything keyed on it
                    // sees a change even when isOsdVisible was already true.
                    osdTimerKey.value += 1
                }
                return true
            }
        }
        // Unhandled keys, including Up and Down, return false so the focus system and outer
        // handlers still receive them.
        return false
    }
}
