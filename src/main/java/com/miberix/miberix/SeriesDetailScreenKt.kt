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
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Scale factor applied to sizes on the series detail screen.
private val LocalSeriesDetailUiScale = staticCompositionLocalOf { 1f }

@Composable
fun SeriesDetailBackButton(
    modifier: Modifier = Modifier,
    goldAccent: Color,
    goldBright: Color,
    focusGreen: Color,
    glassBorder: Color,
    buttonSize: Dp = 42.dp,
    onClick: () -> Unit
) {
    val scale = LocalSeriesDetailUiScale.current
    // Scales a raw value by the screen's UI scale; for example, at scale 1.5 dp(28f) gives 42.dp.
    // It is remembered per scale, so it is rebuilt only when the scale changes.
    val dp = remember(scale) { { value: Float -> (value * scale).dp } }
    var focused by remember { mutableStateOf(false) }
    val interactionSource = remember { MutableInteractionSource() }
    // buttonSize is used as given and is not multiplied by scale, unlike the border and the icon.
    val displayButtonSize = buttonSize
    val refactoredBorder = 1.5f
    val focusedBorder = 3.0f
    // onFocusChanged sits ahead of the focus targets so it sees their state. The border then shows
    // focus as 3 green (scaled) instead of 1.5 gold at 70% alpha, because indication is null and
    // there is no ripple.
    val button =
            modifier
                    .size(displayButtonSize)
                    .onFocusChanged { focused = it.isFocused }
                    .background(Color(0xD9121216), CircleShape)
                    .border(
                            dp(if (focused) focusedBorder else refactoredBorder),
                            if (focused) focusGreen else goldBright.copy(alpha = 0.70f),
                            CircleShape
                    )
                    .clip(CircleShape)
                    .clickable(
                            interactionSource = interactionSource,
                            indication = null,
                            onClick = onClick
                    )
                    .focusable()

    Box(
            modifier = button,
            contentAlignment = Alignment.Center
    ) {
        // The icon is the only content, so its description is what accessibility services read for
        // the button.
        Icon(
                imageVector = getSeriesDetailTopReturn(),
                contentDescription = domUiLabel(DomTextKey.BACK, "Retour"),
                modifier = Modifier.size(dp(28f)),
                tint = Color.White
        )
    }
}

@Composable
private fun SeriesPremiumBadge(
    icon: ImageVector,
    text: String,
    iconTint: Color = Color.White,
    fixedWidth: Dp
) {
    val scale = LocalSeriesDetailUiScale.current
    val dp = remember(scale) { { value: Float -> (value * scale).dp } }
    val textSize = remember(scale) { { value: Float -> (value * scale).sp } }
    // The caller fixes the width and it is not scaled; the height and corners follow the scale.
    Row(
            modifier =
                    Modifier.width(fixedWidth)
                            .height(dp(44f))
                            .border(
                                    width = dp(1f),
                                    color = Color.White.copy(alpha = 0.20f),
                                    shape = RoundedCornerShape(dp(8f))
                            )
                            .background(Color.Black.copy(alpha = 0.45f), RoundedCornerShape(dp(8f)))
                            .padding(horizontal = dp(10f), vertical = 0.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
    ) {
        // The description is null because the text beside the icon carries the meaning.
        Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(dp(18f)),
                tint = iconTint
        )
        Spacer(modifier = Modifier.width(dp(6f)))
        // With one line and an ellipsis, a long label is cut off instead of widening or wrapping
        // the badge.
        Text(
                text = normalizeSeriesDisplayText(text),
                color = Color.White,
                fontSize = textSize(14f),
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
        )
    }
}
