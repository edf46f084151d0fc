/*
 * Renders one episode rail row for a lazy list: the item at the given index becomes a
 * SeriesReferenceEpisodeRailRow, with its saved playback position looked up by stream id, a
 * selected flag, the shared colours and focus links to neighbouring rows.
 */
package com.miberix.miberix

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color

internal class EpisodeRailItemContent(
    private val items: List<Any?>,
    private val fallbackImage: String?,
    private val savedPlaybackPositions: Map<String, Long>,
    private val selectedEpisodeIndex: Int,
    private val cyanAccent: Color,
    private val cyanBright: Color,
    private val focusGreen: Color,
    private val episodeFocusRequesters: List<FocusRequester>,
    private val firstEpisodeUpFocusRequester: FocusRequester,
    private val playFocusRequester: FocusRequester,
    private val onEpisodeFocused: (Int) -> Unit,
    private val onEpisodeActivated: (Int) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if the index is out of range or the item is not a SeriesEpisodeDisplay.
        val episode = items[index] as SeriesEpisodeDisplay

        // Row 0 moves up to firstEpisodeUpFocusRequester and later rows move up to the previous
        // row, while right goes to the next row. getOrNull returns null past the end of the
        // requester list, so with three requesters row 2 has no right link. The remembered
        // callbacks are rebuilt only when the callback or the index changes.
        SeriesReferenceEpisodeRailRow(
            episode = episode,
            fallbackImage = fallbackImage,
            savedPositionMs = savedPlaybackPositions[episode.streamId],
            selected = index == selectedEpisodeIndex,
            cyanAccent = cyanAccent,
            cyanBright = cyanBright,
            focusGreen = focusGreen,
            focusRequester = episodeFocusRequesters.getOrNull(index),
            upFocusRequester = if (index == 0) firstEpisodeUpFocusRequester else episodeFocusRequesters.getOrNull(index - 1),
            rightFocusRequester = episodeFocusRequesters.getOrNull(index + 1),
            playFocusRequester = playFocusRequester,
            onFocused = remember(onEpisodeFocused, index) { { onEpisodeFocused(index) } },
            onActivate = remember(onEpisodeActivated, index) { { onEpisodeActivated(index) } }
        )
    }
}
