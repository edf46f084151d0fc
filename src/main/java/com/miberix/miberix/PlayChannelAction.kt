/*
 * Starts playing a channel: stores it as playing, records its index in the view model and focus
 * state, hides the overlay list and shows the OSD.
 */
package com.miberix.miberix

import androidx.compose.runtime.MutableState

internal class PlayChannelAction(
    private val channel: XtreamChannel,
    private val index: Int,
    private val playingChannel: MutableState<XtreamChannel?>,
    private val viewModel: LiveViewModel,
    private val playlistStateKey: String,
    private val lastFocusedChannelIndex: MutableState<Int>,
    private val showOverlayList: MutableState<Boolean>,
    private val isOsdVisible: MutableState<Boolean>,
    private val osdTimerKey: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        playingChannel.value = channel
        viewModel.setSelectedChannelIndex(playlistStateKey, index)
        lastFocusedChannelIndex.value = index
        showOverlayList.value = false
        isOsdVisible.value = true
        // The increment gives a new value on each call, even when the OSD was already visible.
        osdTimerKey.value++
    }
}
