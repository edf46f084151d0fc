package com.miberix.miberix

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Scale factor applied to the sizes of the movie detail screen.
private val LocalMovieDetailUiScale = staticCompositionLocalOf { 1f }

/**
 * Button whose sizes all scale with LocalMovieDetailUiScale; focus switches the border and shadow
 * to focusGreen so the focused button stands out.
 */
@Composable
private fun PremiumActionButton(
    modifier: Modifier = Modifier,
    icon: ImageVector,
    iconTint: Color = Color.Black,
    text: String,
    primary: Boolean,
    goldAccent: Color,
    goldBright: Color,
    focusGreen: Color,
    glassBorder: Color,
    compact: Boolean,
    onClick: () -> Unit
) {
    val uiScale = LocalMovieDetailUiScale.current
    // Rebuilt only when uiScale changes; at a scale of 1.5, dp(14f) gives 21.dp.
    val dp = remember(uiScale) { { value: Float -> (value * uiScale).dp } }
    val sp = remember(uiScale) { { value: Float -> (value * uiScale).sp } }
    var isFocused by remember { mutableStateOf(false) }
    val interactionSource = remember { MutableInteractionSource() }
    // Remembered so the same callback instance is handed to onFocusChanged on every recomposition.
    val onFocusChange = remember { { state: FocusState -> isFocused = state.isFocused } }
    val shape = RoundedCornerShape(dp(14f))
    val goldStart = Color(0xFFC08F2F)
    val goldEnd = Color(0xFF96681D)
    val glassStart = Color(0xFFB88429)
    val glassEnd = Color(0xFF855A18)

    // onFocusChanged sits before focusable so it sees that node's focus. The clip comes after
    // border and background and before clickable, which keeps the press indication inside the
    // rounded shape. The shadow is not clipped, so it draws outside it.
    Box(
        modifier = modifier
            .widthIn(min = dp(150f), max = dp(300f))
            .height(dp(62f))
            .onFocusChanged(onFocusChange)
            .shadow(
                elevation = if (isFocused) dp(6f) else dp(4f),
                shape = shape,
                clip = false,
                spotColor = if (isFocused) focusGreen.copy(alpha = 0.28f) else Color.Black
            )
            .border(
                width = if (isFocused) dp(3.5f) else dp(1.2f),
                color = if (isFocused) focusGreen else if (primary) goldStart else glassStart,
                shape = shape
            )
            .background(
                brush = Brush.horizontalGradient(colors = if (primary) listOf(goldStart, goldEnd) else listOf(glassStart, glassEnd)),
                shape = shape
            )
            .clip(shape)
            .clickable(
                interactionSource = interactionSource,
                indication = LocalIndication.current,
                onClick = onClick
            )
            .focusable(),
        contentAlignment = Alignment.Center
    ) {
        Row(
            modifier = Modifier.padding(horizontal = dp(22f)),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center
        ) {
            // The label doubles as the icon's content description, so accessibility services
            // announce the button text.
            Icon(icon, text, Modifier.size(dp(26f)), tint = iconTint)
            Spacer(Modifier.width(dp(12f)))
            // Kept to one line with an ellipsis, so a long label cannot grow the button past its
            // fixed 62 height.
            Text(
                text = text.uppercase(),
                color = Color.Black,
                fontSize = sp(17f),
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = sp(0.6f),
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
