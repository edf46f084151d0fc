package com.miberix.miberix

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Without a provider the scale is 1f, so sizes stay at their base dp values.
 */
private val LocalMovieDetailUiScale: ProvidableCompositionLocal<Float> = staticCompositionLocalOf { 1f }

@Composable
private fun MovieDetailBackButton(
    modifier: Modifier = Modifier,
    goldAccent: Color,
    goldBright: Color,
    focusGreen: Color,
    glassBorder: Color,
    buttonSize: Dp = 42.dp,
    onClick: () -> Unit
) {
    val language = LocalDomLanguageController.current.language
    val uiScale = LocalMovieDetailUiScale.current
    // Converts a base size into dp scaled by the current detail UI scale
    val scaledDp = remember(uiScale) { { value: Float -> (value * uiScale).dp } }
    var isFocused by remember { mutableStateOf(false) }
    val interactionSource = remember { MutableInteractionSource() }

    // onFocusChanged sits before focusable so it sees the focus state of that node, and the border
    // reads it. The border is 1.5 scaled dp unfocused and 3 focused, so 3dp and 6dp at scale 2.
    Box(
        modifier = modifier
            .size(buttonSize)
            .onFocusChanged { isFocused = it.isFocused }
            .background(Color(0xD9121216), CircleShape)
            .border(
                scaledDp(if (isFocused) 3f else 1.5f),
                if (isFocused) focusGreen else goldBright.copy(alpha = 0.7f),
                CircleShape
            )
            .clip(CircleShape)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = { onClick() }
            )
            .focusable(),
        contentAlignment = Alignment.Center
    ) {
        // The icon is 28 scaled dp, but buttonSize is not scaled. At scale 1.5 the icon becomes
        // 42dp, the full default button size.
        Icon(
            imageVector = MovieDetailTopReturn,
            contentDescription = domText(language, DomTextKey.BACK),
            modifier = Modifier.size(scaledDp(28f)),
            tint = Color.White
        )
    }
}
