package radioplayer

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.miberix.miberix.premiumDialogCard
import com.miberix.miberix.premiumDialogFocusBorder
import com.miberix.miberix.premiumDialogLightViolet
import com.miberix.miberix.premiumDialogViolet

private fun emptyRadioOptionsAction() = Unit

private val RadioWhite = Color.White

// Cycles the sleep timer through off -> 15 -> 30 -> 60 -> 120 -> off (minutes).
private fun selectSleepTimer(
    minutes: Int,
    onSelect: (Int) -> Unit
) {
    // Any value outside the cycle, such as 45, falls to 0, so an unknown timer resets to off; 120
    // also wraps to 0.
    val next = when (minutes) {
        0 -> 15
        15 -> 30
        30 -> 60
        60 -> 120
        else -> 0
    }
    onSelect(next)
}

private fun readRadioOptionsFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeRadioOptionsFlag(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

private fun radioOptionsFocusLinks(
    sleepTimerRequester: FocusRequester,
    equalizerRequester: FocusRequester,
    properties: FocusProperties
) {
    properties.up = sleepTimerRequester
    properties.down = equalizerRequester
}

private fun radioOptionsFocusFlagUpdate(state: MutableState<Boolean>, it: FocusState) =
    writeRadioOptionsFlag(state, it.isFocused)

@Composable
private fun ModalOptionRow(
    title: String,
    valueText: String,
    focusRequester: FocusRequester,
    upRequester: FocusRequester,
    downRequester: FocusRequester,
    onActivate: () -> Unit,
    compact: Boolean
) {
    // This flag drives the background, border width and both text colours.
    val focused = remember { mutableStateOf(false) }
    // One shape is shared so the clip, background and border corners match.
    val rowShape = RoundedCornerShape(11.dp)

    // focusRequester, focusProperties and onFocusChanged sit before focusable() so they apply to
    // it and observe its focus state.
    Row(
        modifier = Modifier
            .focusRequester(focusRequester)
            .focusProperties {
                // Fixed up/down targets replace the default geometric focus search between rows.
                up = upRequester
                down = downRequester
            }
            .fillMaxWidth()
            .height(if (compact) 40.dp else 44.dp)
            .clip(rowShape)
            .background(
                if (focused.value) {
                    premiumDialogViolet.copy(alpha = 0.19f)
                } else {
                    premiumDialogCard
                }
            )
            .border(
                width = if (focused.value) 2.dp else 1.dp,
                color = if (focused.value) {
                    premiumDialogFocusBorder
                } else {
                    premiumDialogViolet.copy(alpha = 0.30f)
                },
                shape = rowShape
            )
            .onFocusChanged { focused.value = it.isFocused }
            .onPreviewKeyEvent {
                // Left and Right also activate the row, so horizontal D-pad presses change the
                // value instead of moving focus. Only KeyDown is handled, so one press fires
                // onActivate once.
                if (it.type == KeyEventType.KeyDown && (
                        it.key.isActivationKey() ||
                            it.key == Key.DirectionLeft ||
                            it.key == Key.DirectionRight
                        )
                ) {
                    onActivate()
                    // Consuming the event stops Left/Right from also moving focus to a
                    // neighbouring element.
                    true
                } else {
                    // Key-up events and other keys pass on, so Up/Down still follow the focus
                    // links below.
                    false
                }
            }
            .focusable()
            .clickable { onActivate() }
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = title,
            color = if (focused.value) premiumDialogFocusBorder else RadioWhite,
            fontSize = if (compact) 12.sp else 13.sp,
            fontWeight = FontWeight.Medium
        )

        Text(
            text = valueText,
            color = if (focused.value) premiumDialogFocusBorder else premiumDialogLightViolet,
            fontSize = if (compact) 12.sp else 13.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
