package com.miberix.miberix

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
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Default of 1f leaves every size unscaled when no provider is present. Because the local is
 * static, changing the provided value recomposes the whole subtree that reads it.
 */
private val LocalSeriesDetailUiScale = staticCompositionLocalOf { 1f }

@Composable
private fun SeriesPremiumActionButton(
    modifier: Modifier = Modifier,
    icon: ImageVector,
    iconTint: Color = Color.Black,
    text: String,
    primary: Boolean,
    goldAccent: Color,
    goldBright: Color,
    focusGreen: Color,
    glassBorder: Color,
    onClick: () -> Unit
) {
    val scale = LocalSeriesDetailUiScale.current

    // Sizes and font sizes follow the local UI scale.
    val dp = remember(scale) {
        { value: Float -> (value * scale).dp }
    }

    val sp = remember(scale) {
        { value: Float -> (value * scale).sp }
    }

    // Set by onFocusChanged; drives the shadow, border width and border colour.
    var focused by remember { mutableStateOf(false) }
    // Ripple is disabled below, so the focus border is the only visual feedback.
    val interactionSource = remember { MutableInteractionSource() }

    val shape = RoundedCornerShape(dp(14f))

    val primaryStart = Color(0xFFC08F2F)
    val primaryEnd = Color(0xFF96681D)

    val secondaryStart = Color(0xFFB88429)
    val secondaryEnd = Color(0xFF855A18)

    // onFocusChanged sits ahead of clickable and focusable so it sees their focus state. The
    // shadow comes before clip and uses clip = false so it is not cut off by the rounded shape.
    Box(
        modifier = modifier
            .widthIn(min = dp(150f), max = dp(300f))
            .height(dp(62f))
            .onFocusChanged { focused = it.isFocused }
            .shadow(
                elevation = dp(if (focused) 6f else 4f),
                shape = shape,
                clip = false,
                spotColor = if (focused) {
                    focusGreen.copy(alpha = 0.28f)
                } else {
                    Color.Black
                }
            )
            .border(
                width = dp(if (focused) 3.5f else 1.2f),
                color = if (focused) {
                    focusGreen
                } else {
                    // Unfocused border matches the gradient's start colour, so it blends into the
                    // fill.
                    if (primary) primaryStart else secondaryStart
                },
                shape = shape
            )
            .background(
                brush = Brush.horizontalGradient(
                    colors = if (primary) {
                        listOf(primaryStart, primaryEnd)
                    } else {
                        listOf(secondaryStart, secondaryEnd)
                    }
                ),
                shape = shape
            )
            .clip(shape)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
            .focusable(),
        contentAlignment = Alignment.Center
    ) {
        Row(
            modifier = Modifier.padding(horizontal = dp(22f)),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The label doubles as the icon's accessibility description.
            Icon(
                imageVector = icon,
                contentDescription = text,
                modifier = Modifier.size(dp(26f)),
                tint = iconTint
            )

            Spacer(modifier = Modifier.width(dp(12f)))

            // Long labels stay on one line and are ellipsized at the 300-unit width cap.
            Text(
                text = text.uppercase(),
                color = Color.Black,
                fontSize = sp(17f),
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = sp(0.6f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
