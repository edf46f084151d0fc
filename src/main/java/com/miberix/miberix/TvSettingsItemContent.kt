/*
 * Draws one row of the TV player settings list and wires up its focus, key and click handling.
 * invoke runs once per lazy-list index. It looks up the item and keeps a per-row focus flag in
 * remembered state, handing that flag to a focus listener; the flag then drives the highlight,
 * border, tint and font weight. Key and click handling go to handler objects built from the
 * constructor callbacks and the row index, remembered so recomposition reuses them. Only the row
 * at safeSelectedSettingIndex carries the shared overlay focus requester, and only while
 * isVisible.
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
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

/**
 * All inputs are read-only vals, so a changed selected index or visibility needs a new instance
 * before rows pick it up.
 */
class TvSettingsItemContent(
    private val items: List<TvPlayerSettingsItem>,
    private val safeSelectedSettingIndex: Int,
    private val isVisible: Boolean,
    private val settingsOverlayFocusRequester: FocusRequester,
    private val onSettingIndexChanged: (Int) -> Unit,
    private val onDismiss: () -> Unit,
    private val onFormatClick: () -> Unit,
    private val onQualityClick: () -> Unit,
    private val onAudioClick: () -> Unit,
    private val onSubtitleClick: () -> Unit,
    private val onSpeedClick: () -> Unit,
    private val onTimerClick: () -> Unit,
    private val onPipClick: () -> Unit,
    private val onInfoClick: () -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie in 0 until items.size; anything else throws here.
        val item = items[index]
        // Focus state is written by the focus listener and read for styling
        val focusedState = remember { mutableStateOf(false) }
        // Reading through the delegate makes the row recompose whenever the focus listener flips
        // the flag.
        val isFocused by focusedState

        // Modifier order matters: the 4dp vertical padding sits outside the highlight, and the
        // 14dp padding after background and border insets the content inside the rounded box.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp)
                .then(
                    if (index == safeSelectedSettingIndex && isVisible) {
                        // Attaching the requester to a single row makes a requestFocus on it land
                        // there; with safeSelectedSettingIndex 2 and isVisible true, only row 2
                        // gets it, and no row does while hidden.
                        Modifier.focusRequester(settingsOverlayFocusRequester)
                    } else Modifier
                )
                .onFocusChanged(remember(onSettingIndexChanged, index) { TvSettingsOverlayItemFocusListener(onSettingIndexChanged, index, focusedState) })
                .focusable(enabled = isVisible)
                .onPreviewKeyEvent(
                    remember(
                        onDismiss,
                        index,
                        onFormatClick,
                        onQualityClick,
                        onAudioClick,
                        onSubtitleClick,
                        onSpeedClick,
                        onTimerClick,
                        onPipClick,
                        onInfoClick
                    ) {
                        // Remembered on every callback plus index, so the same handler instance
                        // survives recomposition until one of these changes.
                        TvSettingsKeyHandler(
                            onDismiss,
                            index,
                            onFormatClick,
                            onQualityClick,
                            onAudioClick,
                            onSubtitleClick,
                            onSpeedClick,
                            onTimerClick,
                            onPipClick,
                            onInfoClick
                        )
                    }
                )
                .clickable(
                    enabled = isVisible,
                    onClick = remember(
                        onSettingIndexChanged,
                        index,
                        onFormatClick,
                        onQualityClick,
                        onAudioClick,
                        onSubtitleClick,
                        onSpeedClick,
                        onTimerClick,
                        onPipClick,
                        onInfoClick,
                        onDismiss
                    ) {
                        // Unlike the key handler, this action also receives onSettingIndexChanged,
                        // and its remember keys include it so a new callback rebuilds the action.
                        TvSettingsIndexAction(
                            onSettingIndexChanged,
                            index,
                            onFormatClick,
                            onQualityClick,
                            onAudioClick,
                            onSubtitleClick,
                            onSpeedClick,
                            onTimerClick,
                            onPipClick,
                            onInfoClick,
                            onDismiss
                        )
                    }
                )
                .background(
                    if (isFocused) Color(0xFF0A84FF).copy(alpha = 0.4f) else Color.Transparent,
                    RoundedCornerShape(8.dp)
                )
                .border(
                    if (isFocused) 1.dp else 0.dp,
                    if (isFocused) Color(0xFF0A84FF) else Color.Transparent,
                    RoundedCornerShape(8.dp)
                )
                .padding(14.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                val icon = item.icon
                val title = item.title
                // Icon tint and text color follow one rule, full white when focused and 80% alpha
                // otherwise, so the whole row dims together.
                Icon(
                    imageVector = icon,
                    contentDescription = title,
                    modifier = Modifier.size(20.dp),
                    tint = if (isFocused) Color.White else Color.White.copy(alpha = 0.8f)
                )
                Spacer(modifier = Modifier.width(12.dp))
                // Font weight switches from Medium to Bold on focus, adding emphasis beyond the
                // background change.
                Text(
                    text = item.title,
                    color = if (isFocused) Color.White else Color.White.copy(alpha = 0.8f),
                    fontSize = 15.sp,
                    fontWeight = if (isFocused) FontWeight.Bold else FontWeight.Medium
                )
            }
        }
    }
}
