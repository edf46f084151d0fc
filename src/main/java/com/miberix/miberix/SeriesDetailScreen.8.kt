package com.miberix.miberix

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * With no provider, the scale is 1, so every dp and sp size equals its raw value.
 */
private val LocalSeriesDetailUiScale: ProvidableCompositionLocal<Float> = staticCompositionLocalOf { 1f }

/**
 * Sizes scale linearly: 14 raw at 1.25 gives 17.5.sp.
 */
private fun heroContentTextSize(rawSp: Float, uiScale: Float): TextUnit {
    return (rawSp * uiScale).sp
}

private fun heroMeasuredWidth(state: MutableState<Float>): Float {
    return state.value
}

private fun setHeroMeasuredWidth(state: MutableState<Float>, value: Float) {
    state.value = value
}

// Stores the width of the widest laid-out line, or 0 when there are no lines.
private fun onHeroTextLayout(
    state: MutableState<Float>,
    result: TextLayoutResult
) {
    // Each line's width is right minus left, so alignment offsets don't count: a line from 10 to
    // 110 gives 100, and the widest line wins.
    val newWidth = (0 until result.lineCount).maxOfOrNull { line ->
        result.getLineRight(line) - result.getLineLeft(line)
    } ?: 0f
    // Writing only on change keeps a layout pass that measures the same width from invalidating
    // readers of this state again.
    if (heroMeasuredWidth(state) != newWidth) {
        setHeroMeasuredWidth(state, newWidth)
    }
}

private fun heroFocusPropertiesFirst(
    focusBlocked: Boolean,
    mainControlsRequester: FocusRequester,
    focusProperties: FocusProperties,
    rightToTrailer: Boolean,
    playTrailerRequester: FocusRequester,
    secondAction: FocusRequester,
    fourthAction: FocusRequester
) {
    // Unlike the other two focus helpers, this element ignores any hidden state and is blocked
    // only by focusBlocked.
    focusProperties.canFocus = !focusBlocked
    focusProperties.left = mainControlsRequester
    // Right goes to the trailer control only when rightToTrailer is set; otherwise it goes to
    // secondAction.
    focusProperties.right = if (!rightToTrailer) secondAction else playTrailerRequester
    focusProperties.up = mainControlsRequester
    focusProperties.down = fourthAction
}

private fun heroFocusPropertiesSecond(
    focusBlocked: Boolean,
    hidden: Boolean,
    playTrailerRequester: FocusRequester,
    activeTabRequester: FocusRequester,
    episodesTabRequester: FocusRequester,
    headerActionsRequester: FocusRequester,
    focusProperties: FocusProperties
) {
    focusProperties.canFocus = !focusBlocked && !hidden
    focusProperties.left = playTrailerRequester
    focusProperties.right = activeTabRequester
    focusProperties.up = episodesTabRequester
    focusProperties.down = headerActionsRequester
}

private fun heroFocusPropertiesThird(
    focusBlocked: Boolean,
    leftToActiveTab: Boolean,
    hidden: Boolean,
    activeTabRequester: FocusRequester,
    focusProperties: FocusProperties,
    headerActionsRequester: FocusRequester,
    episodesTabRequester: FocusRequester,
    downRequester: FocusRequester
) {
    focusProperties.canFocus = !focusBlocked && !hidden
    // Left goes to the active tab only when leftToActiveTab is set; otherwise it goes back to the
    // header actions.
    focusProperties.left = if (!leftToActiveTab) headerActionsRequester else activeTabRequester
    // Cancel stops focus from moving right at all, so right presses stay on this element.
    focusProperties.right = FocusRequester.Cancel
    focusProperties.up = episodesTabRequester
    focusProperties.down = downRequester
}

@Composable
private fun SeriesPremiumMetadataMenuItem(
    modifier: Modifier = Modifier,
    label: String,
    value: String,
    icon: ImageVector,
    accentColor: Color
) {
    val uiScale = LocalSeriesDetailUiScale.current
    // Keyed on uiScale, so the helper is rebuilt only when the scale changes; at 1.5, 12f becomes
    // 18.dp.
    val scaledDp = remember(uiScale) { { rawDp: Float -> (rawDp * uiScale).dp } }
    val scaledSp = remember(uiScale) { { rawSp: Float -> scaleTextUnit(uiScale, rawSp) } }

    Row(
        modifier = modifier.padding(horizontal = scaledDp(12f)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(scaledDp(24f)),
            tint = accentColor
        )
        Spacer(Modifier.width(scaledDp(12f)))
        // Weight 1 gives the text whatever width the icon and spacer leave, so long text
        // ellipsizes instead of pushing the row wider.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = normalizeSeriesDisplayText(label).uppercase(),
                color = Color.White,
                fontSize = scaledSp(14f),
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = scaledSp(0.45f),
                lineHeight = scaledSp(14f),
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1
            )
            Spacer(Modifier.height(scaledDp(4f)))
            // A blank value shows an em dash, so the row still has a visible second line.
            Text(
                text = normalizeSeriesDisplayText(value).ifBlank { "\u2014" },
                color = Color.White.copy(alpha = 0.58f),
                fontSize = scaledSp(14f),
                fontWeight = FontWeight.Medium,
                lineHeight = scaledSp(14f),
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1
            )
        }
    }
}

internal fun scaleTextUnit(uiScale: Float, rawSp: Float): TextUnit {
    return (rawSp * uiScale).sp
}

@Composable
private fun SeriesMetadataVerticalDivider() {
    val uiScale = LocalSeriesDetailUiScale.current
    val scaledDp = remember(uiScale) { { rawDp: Float -> (rawDp * uiScale).dp } }
    Box(
        modifier = Modifier
            .width(scaledDp(1f))
            .height(scaledDp(42f))
            .background(Color.White.copy(alpha = 0.16f))
    )
}
