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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/**
 * Falls back to 1f, so sizes stay unscaled when no scale is provided. A static local recomposes
 * the whole subtree when its value changes.
 */
private val LocalMovieDetailUiScale: ProvidableCompositionLocal<Float> = staticCompositionLocalOf {
    1f
}

private var MutableState<Float>.widthValue: Float
    get() = value
    set(newValue) { value = newValue }

// Stores the width of the widest laid-out line, updating only when it changes.
private fun MutableState<Float>.measureLongestLine(layoutResult: TextLayoutResult) {
    // Each line's width is right minus left, e.g. 10 to 130 gives 120. With zero lines the result
    // is 0f.
    val measuredWidth = (0 until layoutResult.lineCount).maxOfOrNull { line ->
        layoutResult.getLineRight(line) - layoutResult.getLineLeft(line)
    } ?: 0f
    // Writing only on change keeps an unchanged width from invalidating readers of this state on
    // every layout pass.
    if (widthValue != measuredWidth) widthValue = measuredWidth
}

private fun FocusProperties.focusFirstLayout(
    showTrailer: Boolean,
    hasPrimary: Boolean,
    heroButtonRequester: FocusRequester,
    saveButtonRequester: FocusRequester,
    genreFirstRequester: FocusRequester,
    canMoveFromSecondRow: Boolean,
    secondRowPrimaryRequester: FocusRequester
) {
    // Never focusable while the trailer shows. Left is cancelled, and right falls back to save
    // when there is no primary item.
    canFocus = !showTrailer
    left = FocusRequester.Cancel
    right = if (hasPrimary) heroButtonRequester else saveButtonRequester
    up = genreFirstRequester
    // Down is blocked unless the second row can take focus.
    down = if (canMoveFromSecondRow) secondRowPrimaryRequester else FocusRequester.Cancel
}

private fun FocusProperties.focusSecondLayout(
    showTrailer: Boolean,
    hasPrimary: Boolean,
    heroButtonRequester: FocusRequester,
    saveButtonRequester: FocusRequester,
    genreFirstRequester: FocusRequester,
    canMoveFromSecondRow: Boolean,
    secondRowPrimaryRequester: FocusRequester
) {
    // Focusable only when there is no primary item and no trailer is showing.
    canFocus = !showTrailer && !hasPrimary
    left = heroButtonRequester
    right = saveButtonRequester
    up = genreFirstRequester
    down = if (canMoveFromSecondRow) secondRowPrimaryRequester else FocusRequester.Cancel
}

private fun FocusProperties.focusThirdLayout(
    showTrailer: Boolean,
    trailerButtonHidden: Boolean,
    showInSecondRowTail: Boolean,
    heroButtonRequester: FocusRequester,
    saveButtonRequester: FocusRequester,
    genreFirstRequester: FocusRequester,
    canMoveFromSecondRow: Boolean,
    secondRowPrimaryRequester: FocusRequester
) {
    // Not focusable while a trailer plays or while its button is hidden. Left moves to the hero
    // button only when this sits in the second-row tail.
    canFocus = !showTrailer && !trailerButtonHidden
    left = if (showInSecondRowTail) heroButtonRequester else saveButtonRequester
    right = FocusRequester.Cancel
    up = genreFirstRequester
    down = if (canMoveFromSecondRow) secondRowPrimaryRequester else FocusRequester.Cancel
}

@Composable
private fun PremiumMetadataMenuItem(
    modifier: Modifier = Modifier,
    label: String,
    value: String,
    icon: ImageVector,
    accentColor: Color
) {
    val scale = LocalMovieDetailUiScale.current
    // Sizes scaled by the current detail-screen UI scale.
    val scaledDp = remember(scale) { { size: Float -> (size * scale).dp } }
    val scaledSp = remember(scale) { { size: Float -> (size * scale).sp } }
    Row(
        modifier = modifier
            .padding(horizontal = scaledDp(12f)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(scaledDp(24f)),
            tint = accentColor
        )

        Spacer(modifier = Modifier.width(scaledDp(12f)))

        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = normalizeDisplayText(label).uppercase(Locale.ROOT),
                color = Color.White,
                fontSize = scaledSp(14f),
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = scaledSp(0.45f),
                lineHeight = scaledSp(14f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )

            Spacer(modifier = Modifier.height(scaledDp(4f)))

            Text(
                text = normalizeDisplayText(value),
                color = Color.White.copy(alpha = 0.58f),
                fontSize = scaledSp(14f),
                fontWeight = FontWeight.Medium,
                lineHeight = scaledSp(14f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

@Composable
private fun MetadataVerticalDivider() {
    val scale = LocalMovieDetailUiScale.current
    val scaledDp = remember(scale) { { size: Float -> (size * scale).dp } }
    Box(
        modifier = Modifier
            .width(scaledDp(1f))
            .height(scaledDp(42f))
            .background(Color.White.copy(alpha = 0.16f))
    )
}
