/*
 * Draws one row of a sleep-timer list inside a lazy list, invoked with the row index. The
 * constructor holds the shared items list, the active minutes and two callbacks. Each call reads
 * the pair at that index and marks the row selected when its minutes equal currentTimerMinutes.
 * Focus is tracked in remembered state. Only the row at timerInitialFocusIndex is attached to the
 * focus requester, so the caller can move the first focus onto it.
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
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class SleepTimerItemContent(
    private val items: List<Pair<Int, String>>,
    private val currentTimerMinutes: Int,
    private val timerInitialFocusIndex: Int,
    private val timerInitialFocusRequester: FocusRequester,
    private val onDismiss: () -> Unit,
    private val onTimerSelected: (Int) -> Unit
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Indexing throws when index is outside 0 until items.size, so the caller must only pass
        // indices from the same list.
        val (mins, label) = items[index]
        // Remembered for this row, so the highlight survives recomposition; onFocusChanged below
        // is the only writer.
        val isFocused = remember { mutableStateOf(false) }
        // If currentTimerMinutes is 15, only rows whose pair holds 15 get the border, filled dot
        // and bold label, and every such duplicate matches.
        val isSel = currentTimerMinutes == mins

        // Modifier order matters here. focusRequester and onFocusChanged come before focusable so
        // they attach to it. background and border come before the inner padding so they cover the
        // whole row.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp)
                .then(
                    if (index == timerInitialFocusIndex) Modifier.focusRequester(timerInitialFocusRequester)
                    else Modifier
                )
                .onFocusChanged { isFocused.value = it.isFocused }
                .focusable()
                // Left/Back closes the dialog, Center/Enter picks the timer; Right is consumed
                .onPreviewKeyEvent { event ->
                    when {
                        // Both key-down and key-up are consumed, so nothing else reacts to the
                        // press, while onDismiss fires only once, on key-up.
                        event.key == Key.DirectionLeft || event.key == Key.Back -> {
                            if (event.type == KeyEventType.KeyUp) onDismiss()
                            true
                        }
                        // The same key-up rule applies, passing this row's mins to
                        // onTimerSelected.
                        event.key == Key.DirectionCenter || event.key == Key.Enter || event.key == Key.NumPadEnter -> {
                            if (event.type == KeyEventType.KeyUp) onTimerSelected(mins)
                            true
                        }
                        // Consuming Right keeps default focus search from moving focus sideways
                        // out of the list.
                        event.key == Key.DirectionRight -> true
                        else -> false
                    }
                }
                .clickable { onTimerSelected(mins) }
                .background(
                    if (isFocused.value) Color(0xFF0A84FF).copy(alpha = 0.4f) else Color.Transparent,
                    RoundedCornerShape(10.dp)
                )
                .border(
                    1.dp,
                    if (isSel) Color(0xFF0A84FF) else Color.Transparent,
                    RoundedCornerShape(10.dp)
                )
                .padding(horizontal = 16.dp, vertical = 14.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The selection dot is filled and ringed in green when selected, otherwise it is a
                // hollow white ring.
                Box(
                    modifier = Modifier
                        .size(16.dp)
                        .background(if (isSel) Color(0xFF53D769) else Color.Transparent, CircleShape)
                        .border(2.dp, if (isSel) Color(0xFF53D769) else Color.White, CircleShape)
                )
                Spacer(modifier = Modifier.width(12.dp))
                // The label shown is domPlayerEnumLabel applied to the item's string, not the raw
                // string.
                Text(
                    text = domPlayerEnumLabel(label),
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = if (isSel) FontWeight.Bold else FontWeight.Medium
                )
            }
        }
    }
}
