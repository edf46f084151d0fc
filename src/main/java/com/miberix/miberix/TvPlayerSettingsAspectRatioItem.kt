/*
 * Draws one row of an aspect-ratio list and wires its focus, keys and clicks. The class holds the
 * data for the whole list, and invoke(index) renders row index from it, so the caller invokes it
 * once per position. Focus changes flow into a remembered per-row flag that drives every color.
 * Keys and clicks both report the row index to onModeSelected.
 */
package com.miberix.miberix

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The lists must line up by position: row i shows items[i], takes focus through
 * modeFocusRequesters[i], and counts as selected when currentMode is i.
 */
internal class TvPlayerSettingsAspectRatioItem(
    private val items: List<String>,
    private val currentMode: Int,
    private val modeFocusRequesters: List<FocusRequester>,
    private val modes: List<String>,
    private val onDismiss: () -> Unit,
    private val onModeSelected: (Int) -> Unit
) {
    @Composable
    operator fun invoke(index: Int) {
        // Throws IndexOutOfBoundsException when index is outside items; the same holds for
        // modeFocusRequesters below.
        val item = items[index]
        // Remembered at this call site, so each row keeps its own focus flag across
        // recompositions; it starts false until the first focus event arrives.
        val isFocused = remember { mutableStateOf(false) }
        // Example: with currentMode 2, only the third row is marked; a currentMode outside the
        // list marks none.
        val isSelected = currentMode == index

        // Order matters here. onPreviewKeyEvent sees keys before clickable does, so the select
        // keys it consumes never also fire the click. Padding comes last, so the background and
        // border cover the full 44dp row while the content is inset 14dp.
        val itemMod = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .focusRequester(modeFocusRequesters[index])
            .focusProperties(
                AspectRatioFocusLinks(
                    index = index,
                    modeFocusRequesters = modeFocusRequesters,
                    modes = modes
                )
            )
            .onFocusChanged(AspectRatioFocusStateHandler(isFocused))
            .onPreviewKeyEvent(AspectRatioModeKeyHandler(onDismiss, onModeSelected, index))
            .clickable(onClick = AspectRatioModeSelectAction(onModeSelected, index))
            .background(
                color = when {
                    // Focus wins over selection: a row that is both focused and selected gets the
                    // focus tint, not the violet one.
                    isAspectRatioItemFocused(isFocused) -> premiumSettingsDialogFocus.copy(alpha = 0.16f)
                    isSelected -> premiumDialogViolet.copy(alpha = 0.12f)
                    else -> premiumDialogCard.copy(alpha = 0.82f)
                },
                shape = RoundedCornerShape(12.dp)
            )
            .border(
                width = if (isAspectRatioItemFocused(isFocused)) 2.dp else 1.dp,
                color = when {
                    // Uses the same priority as the background. The border also thickens to 2dp
                    // while focused, so the focused row stands apart from the selected one.
                    isAspectRatioItemFocused(isFocused) -> premiumSettingsDialogFocus
                    isSelected -> premiumDialogViolet.copy(alpha = 0.72f)
                    else -> Color.White.copy(alpha = 0.13f)
                },
                shape = RoundedCornerShape(12.dp)
            )
            .padding(horizontal = 14.dp)

        Box(modifier = itemMod, contentAlignment = Alignment.CenterStart) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A radio-style marker: it is filled violet only on the selected row, and its ring
                // follows the same focus-first color order.
                Box(
                    modifier = Modifier
                        .size(15.dp)
                        .background(
                            color = if (isSelected) premiumDialogViolet else Color.Transparent,
                            shape = CircleShape
                        )
                        .border(
                            width = 2.dp,
                            color = when {
                                isAspectRatioItemFocused(isFocused) -> premiumSettingsDialogFocus
                                isSelected -> premiumDialogViolet
                                else -> Color.White.copy(alpha = 0.62f)
                            },
                            shape = CircleShape
                        )
                )
                Spacer(modifier = Modifier.width(11.dp))
                // Weight follows selection and color follows focus, so both states can show at
                // once in the label.
                Text(
                    text = item,
                    color = if (isAspectRatioItemFocused(isFocused)) premiumSettingsDialogFocus else Color.White,
                    fontSize = 15.sp,
                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium
                )
            }
        }
    }
}

/**
 * Reads the flag as state, so the composable calling it recomposes whenever focus changes.
 */
private fun isAspectRatioItemFocused(isFocused: MutableState<Boolean>): Boolean = isFocused.value

/**
 * Left or Back closes the list, select picks this row's mode; both act on key-up and consume the
 * key-down too. Right is consumed so focus cannot leave the list sideways.
 */
private class AspectRatioModeKeyHandler(
    private val onDismiss: () -> Unit,
    private val onModeSelected: (Int) -> Unit,
    private val index: Int,
) : (KeyEvent) -> Boolean {
    /**
     * Any other key, such as Up or Down, returns false and is left to default focus movement,
     * using the focusProperties set on the row.
     */
    override fun invoke(event: KeyEvent): Boolean = when (event.key) {
        Key.DirectionLeft, Key.Back -> {
            if (event.type == KeyEventType.KeyUp) onDismiss()
            true
        }
        Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
            if (event.type == KeyEventType.KeyUp) onModeSelected(index)
            true
        }
        Key.DirectionRight -> true
        else -> false
    }
}
