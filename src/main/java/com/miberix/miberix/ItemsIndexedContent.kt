/*
 * Draws one row of a playback-speed list as a lazy-list item, reading a (speed, label) pair from
 * items by index. A remembered flag tracks the row's focus and sets the background tint. Key
 * events go to PlaybackSpeedKeyHandler, and clicks go to PlaybackSpeedSelect, which sets the speed
 * on the shared ExoPlayer and then calls onSpeedSelected. A row counts as selected when its speed
 * equals the player's current speed, and that drives the outline, the green dot and the bold
 * label.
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
import androidx.media3.exoplayer.ExoPlayer

/**
 * Holds the list and callbacks shared by every row; invoke is called once per visible index, and
 * only the row whose index equals speedInitialFocusIndex gets speedInitialFocusRequester.
 */
class ItemsIndexedContent(
    private val items: List<Any?>,
    private val sharedPlayer: ExoPlayer,
    private val speedInitialFocusIndex: Int,
    private val speedInitialFocusRequester: FocusRequester,
    private val onDismiss: () -> Unit,
    private val onSpeedSelected: () -> Unit
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // Each item must be a Pair whose first value is a Number and whose second is a String, or
        // these casts throw ClassCastException.
        val pair = items[index] as Pair<*, *>
        // Converted to Float so a list entry such as Int 2 becomes 2.0f, comparable with the
        // player's speed.
        val speedValue = (pair.first as Number).toFloat()
        val label = pair.second as String
        // Per-row focus flag that survives recomposition, written by the focus listener and read
        // for the background tint.
        val focused = remember { mutableStateOf(false) }
        // Exact float equality, so a 1.5 row is selected only when the player's speed is exactly
        // 1.5f.
        val selected = sharedPlayer.playbackParameters.speed == speedValue
        // Focused row gets a tinted background; the active speed gets an outline.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp)
                .then(
                    if (index == speedInitialFocusIndex)
                        Modifier.focusRequester(speedInitialFocusRequester)
                    else
                        Modifier
                )
                .onFocusChanged(remember { PlaybackSpeedFocusListener(focused) })
                .focusable()
                .onPreviewKeyEvent(
                    remember(onDismiss, sharedPlayer, speedValue, onSpeedSelected) {
                        // Keyed on all four inputs, so the handler is rebuilt when any of them
                        // changes and kept across other recompositions.
                        PlaybackSpeedKeyHandler(onDismiss, sharedPlayer, speedValue, onSpeedSelected)
                    }
                )
                .clickable(
                    onClick = remember(sharedPlayer, speedValue, onSpeedSelected) {
                        // Applies this row's speed to the player and then runs onSpeedSelected.
                        PlaybackSpeedSelect(sharedPlayer, speedValue, onSpeedSelected)
                    }
                )
                .background(
                    color = if (focused.value)
                        Color(0xFF0A84FF).copy(alpha = 0.4f)
                    else
                        Color.Transparent,
                    shape = RoundedCornerShape(10.dp)
                )
                .border(
                    width = 1.dp,
                    color = if (selected) Color(0xFF0A84FF) else Color.Transparent,
                    shape = RoundedCornerShape(10.dp)
                )
                .padding(horizontal = 16.dp, vertical = 14.dp)
        ) {
            // A selected row shows a filled green dot and every other row shows a white ring.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(16.dp)
                        .background(
                            if (selected) Color(0xFF53D769) else Color.Transparent,
                            CircleShape
                        )
                        .border(
                            2.dp,
                            if (selected) Color(0xFF53D769) else Color.White,
                            CircleShape
                        )
                )
                Spacer(modifier = Modifier.width(12.dp))
                Text(
                    text = domPlayerEnumLabel(label),
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium
                )
            }
        }
    }
}
