/*
 * Builds one row of a video quality list for an ExoPlayer. It reads the format of the track at
 * position i, turns its height into a label, and draws a focusable, clickable row whose highlight
 * follows focus. Focus is held in a remembered state that only this row reads. The selection mark
 * comes from the live track selection and the player's override map, so it follows those values
 * each time the row recomposes.
 */
package com.miberix.miberix

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer

class QualityItemContent(
    private val items: List<Pair<Tracks.Group, Int>>,
    private val sharedPlayer: ExoPlayer,
    private val qualityInitialFocusIndex: Int,
    private val qualityInitialFocusRequester: FocusRequester,
    private val onDismiss: () -> Unit,
    private val onQualitySelected: () -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Each entry pairs a track group with a track index inside it, and i must be a valid
        // position in items.
        val (group, trackIndex) = items[i]
        val format = group.mediaTrackGroup.getFormat(trackIndex)
        val h = format.height
        // Thresholds are checked from the top down, so a height of 1440 becomes "1440p (FHD)", and
        // 719 or an unset height falls through to SD.
        val qLabel = when {
            h >= 2160 -> "${h}p (4K UHD)"
            h >= 1080 -> "${h}p (FHD)"
            h >= 720 -> "${h}p (HD)"
            else -> "${h}p (SD)"
        }

        // Remembered at this call site, so the focus flag survives recompositions of this row.
        val isItemFocused = remember { mutableStateOf(false) }
        // Marked only when this track is selected through an explicit override
        val isManualMode =
            group.isTrackSelected(trackIndex) && sharedPlayer.trackSelectionParameters.overrides.isNotEmpty()

        // Background and border come before the inner padding, so they cover the padded area. The
        // outer 4 dp vertical padding stays outside them as a gap between rows.
        val itemModifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .let {
                // The focus index is offset by one from items, so a value of 3 attaches the
                // requester to items[2]. No row gets the requester when the value is 0 or below.
                if (qualityInitialFocusIndex == i + 1) {
                    it.focusRequester(qualityInitialFocusRequester)
                } else {
                    it
                }
            }
            .onFocusChanged(remember { FocusChangeHandler(isItemFocused) })
            .focusable()
            .onPreviewKeyEvent(remember(onDismiss, sharedPlayer, group, trackIndex, onQualitySelected) {
                // Keyed on every value it captures, so a new handler is made whenever the group,
                // track or callbacks change, instead of acting on stale ones.
                KeyEventHandler(onDismiss, sharedPlayer, group, trackIndex, onQualitySelected)
            })
            .clickable(onClick = remember(sharedPlayer, group, trackIndex, onQualitySelected) {
                SelectTrackAction(sharedPlayer, group, trackIndex, onQualitySelected)
            })
            .background(
                color = if (isItemFocused.value) Color(0xFF0A84FF).copy(alpha = 0.4f) else androidx.compose.ui.graphics.Color.Transparent,
                shape = RoundedCornerShape(10.dp)
            )
            .border(
                width = 1.dp,
                color = if (isManualMode) Color(0xFF0A84FF) else androidx.compose.ui.graphics.Color.Transparent,
                shape = RoundedCornerShape(10.dp)
            )
            .padding(horizontal = 16.dp, vertical = 14.dp)

        Box(modifier = itemModifier, contentAlignment = Alignment.TopStart) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A 16 dp circle that is filled green with a green ring in manual mode, and an
                // empty white ring otherwise.
                Box(
                    modifier = Modifier
                        .size(16.dp)
                        .background(
                            color = if (isManualMode) Color(0xFF53D769) else androidx.compose.ui.graphics.Color.Transparent,
                            shape = CircleShape
                        )
                        .border(
                            width = 2.dp,
                            color = if (isManualMode) Color(0xFF53D769) else androidx.compose.ui.graphics.Color.White,
                            shape = CircleShape
                        )
                )
                Spacer(modifier = Modifier.width(12.dp))
                // The bold weight repeats the manual-mode mark in the label text.
                Text(
                    text = qLabel,
                    color = androidx.compose.ui.graphics.Color.White,
                    fontSize = 15.sp,
                    fontWeight = if (isManualMode) FontWeight.Bold else FontWeight.Medium
                )
            }
        }
    }

}
