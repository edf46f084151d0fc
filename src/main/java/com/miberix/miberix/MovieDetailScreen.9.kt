package com.miberix.miberix

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Used here, declared elsewhere in this file:
//   normalizeDisplayText(rawValue: String): String

// Scale factor applied to sizes and font sizes on the movie detail screen.
private val LocalMovieDetailUiScale: ProvidableCompositionLocal<Float> = staticCompositionLocalOf { 1f }

// A small bordered pill with an icon and a single-line label.
@Composable
private fun PremiumBadge(
    icon: ImageVector,
    text: String,
    iconTint: Color = Color.White,
    fixedWidth: Dp,
    compact: Boolean = false
) {
    val scale = LocalMovieDetailUiScale.current
    // Keyed on scale, so the converters are rebuilt only when the scale changes. With no provider
    // the scale is 1f, so 44f gives 44.dp.
    val scaledDp = remember(scale) { { value: Float -> (value * scale).dp } }
    val scaledSp = remember(scale) { { value: Float -> (value * scale).sp } }
    // fixedWidth is used as given and not multiplied by the scale, while the height, border,
    // corners and padding all scale. For example, at scale 1.5 the height becomes 66.dp but the
    // width stays what the caller passed.
    Row(
        modifier = Modifier
            .width(fixedWidth)
            .height(scaledDp(44f))
            .border(
                width = scaledDp(1f),
                color = Color.White.copy(alpha = 0.20f),
                shape = RoundedCornerShape(scaledDp(8f))
            )
            .background(
                Color.Black.copy(alpha = 0.45f),
                RoundedCornerShape(scaledDp(8f))
            )
            .padding(horizontal = scaledDp(10f)),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null description makes accessibility services skip the icon, so the label carries the
        // meaning.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(scaledDp(18f)),
            tint = iconTint
        )
        Spacer(Modifier.width(scaledDp(6f)))
        // A long label is cut with an ellipsis on one line instead of widening or wrapping the
        // fixed-size pill.
        Text(
            text = normalizeDisplayText(text),
            color = Color.White,
            fontSize = scaledSp(14f),
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Ellipsis
        )
    }
}
