/*
 * Gives the premium dialogs their shared look: a color palette, a panel shape with a notch in its
 * top edge, a modifier that paints that shape as a shadowed gradient panel, a title divider, a
 * close icon and a text button. A caller gets the shape from rememberPremiumDialogShape and passes
 * it to premiumDialogSurface, so the shadow, fill, border and clip all follow one outline. The
 * close icon and the button both turn to the green focus color when focused. The icon tracks its
 * own focus unless a caller overrides it, while the button only takes focus as a parameter.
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
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

val PremiumDialogViolet = Color(0xFF9B4DFF)
val PremiumDialogLightViolet = Color(0xFFC393FF)
val PremiumDialogFocusBorder = Color(0xFF55E57A)
val PremiumSettingsDialogFocus = Color(0xFF55E57A)
val PremiumDialogPanelTop = Color(0xFF0E091F)
val PremiumDialogPanelMiddle = Color(0xFF0A0818)
val PremiumDialogPanelBottom = Color(0xFF0D081B)
val PremiumDialogCard = Color(0xFF181425)

@Composable
fun rememberPremiumDialogShape(): Shape {
    val density = LocalDensity.current
    // Keyed on density, so the pixel sizes are worked out again only when density changes, and the
    // same Shape instance is kept across recompositions. For example, at density 2 the corner is
    // 36 px and the notch is 68 px wide at the edge, 54 px wide at its floor and 18 px deep.
    return remember(density) {
        with(density) {
            val corner = 18.dp.toPx()
            val centerHalf = 34.dp.toPx()
            val bottomHalf = 27.dp.toPx()
            val depth = 9.dp.toPx()
            // Rounded rectangle with a trapezoid notch cut into the middle of the top edge
            GenericShape { size, _ ->
                val cx = size.width / 2f
                // The path starts just after the top-left corner and runs clockwise. The notch
                // stays between the top corners only when the width is at least 104 dp (2×18 plus
                // 2×34).
                moveTo(corner, 0f)
                lineTo(cx - centerHalf, 0f)
                lineTo(cx - bottomHalf, depth)
                lineTo(cx + bottomHalf, depth)
                lineTo(cx + centerHalf, 0f)
                lineTo(size.width - corner, 0f)
                // Each corner is a quadratic curve whose control point is the sharp corner itself,
                // which rounds it over 18 dp on both edges.
                quadraticTo(size.width, 0f, size.width, corner)
                lineTo(size.width, size.height - corner)
                quadraticTo(size.width, size.height, size.width - corner, size.height)
                lineTo(corner, size.height)
                quadraticTo(0f, size.height, 0f, size.height - corner)
                lineTo(0f, corner)
                quadraticTo(0f, 0f, corner, 0f)
                close()
            }
        }
    }
}

/**
 * The order matters here. The shadow comes first and has clip set to false, so it can spread
 * outside the bounds. The clip comes last, so content drawn inside is cut to the notched outline
 * while the shadow and border are not.
 */
fun Modifier.premiumDialogSurface(shape: Shape): Modifier {
    return this
        .shadow(22.dp, shape, clip = false)
        .background(
            Brush.verticalGradient(
                listOf(
                    PremiumDialogPanelTop,
                    PremiumDialogPanelMiddle,
                    PremiumDialogPanelBottom
                )
            ),
            shape = shape
        )
        .border(1.dp, PremiumDialogLightViolet.copy(alpha = 0.62f), shape)
        .clip(shape)
}

@Composable
fun PremiumDialogTitleDivider(
    modifier: Modifier = Modifier
) {
    // The two weighted lines split the leftover width equally, which keeps the diamond centred.
    // Each gradient fades out toward its outer end.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .weight(1f)
                .height(1.dp)
                .background(
                    Brush.horizontalGradient(
                        listOf(Color.Transparent, PremiumDialogViolet.copy(alpha = 0.86f))
                    )
                )
        )
        Spacer(Modifier.width(8.dp))
        // An 8 dp square rotated 45° is drawn as a diamond. The rotation only affects drawing, so
        // the layout still reserves 8 dp for it.
        Box(
            modifier = Modifier
                .size(8.dp)
                .rotate(45f)
                .background(PremiumDialogViolet)
        )
        Spacer(Modifier.width(8.dp))
        Box(
            modifier = Modifier
                .weight(1f)
                .height(1.dp)
                .background(
                    Brush.horizontalGradient(
                        listOf(PremiumDialogViolet.copy(alpha = 0.86f), Color.Transparent)
                    )
                )
        )
    }
}

@Composable
fun PremiumDialogCloseIcon(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    focusedOverride: Boolean? = null,
    canReceiveFocus: Boolean = true
) {
    val shape = RoundedCornerShape(8.dp)
    // The box fills this from onFocusChanged. A non-null focusedOverride takes precedence, so a
    // caller that tracks focus elsewhere can force the highlight on or off.
    var isFocused by remember { mutableStateOf(false) }
    val hasFocus = focusedOverride ?: isFocused
    val focusBorder = PremiumDialogFocusBorder
    // The lambda is remembered per flag value, so focusProperties gets the same instance until
    // canReceiveFocus changes. When the flag is false, the icon cannot take focus but can still be
    // clicked.
    val focusable: FocusProperties.() -> Unit = remember(canReceiveFocus) { { canFocus = canReceiveFocus } }
    val borderColor = if (hasFocus) focusBorder else PremiumDialogLightViolet.copy(alpha = 0.48f)
    val backgroundColor = if (hasFocus) focusBorder.copy(alpha = 0.18f) else PremiumDialogCard
    // Focus widens the border from 1 dp to 2 dp and tints the fill. The clip sits before clickable
    // so the press indication stays inside the rounded shape.
    Box(
        modifier = modifier
            .size(30.dp)
            .onFocusChanged { isFocused = it.isFocused }
            .focusProperties(focusable)
            .background(backgroundColor, shape)
            .border(if (hasFocus) 2.dp else 1.dp, borderColor, shape)
            .clip(shape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = "×",
            color = if (hasFocus) focusBorder else Color.White.copy(alpha = 0.92f),
            fontSize = 20.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

/** A text button of the premium dialogs: violet while focused, with the green focus border. */
@Composable
internal fun PremiumDialogButton(
    text: String,
    focused: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // The button keeps no focus state of its own, so the caller must pass focused. Because
    // clickable comes before padding, the whole 40 dp box, padding included, responds to clicks.
    Box(
        modifier = modifier
            .height(40.dp)
            .background(if (focused) PremiumDialogViolet else PremiumDialogCard, RoundedCornerShape(10.dp))
            .border(1.dp, if (focused) PremiumDialogFocusBorder else PremiumDialogLightViolet.copy(alpha = 0.4f), RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text = text, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}
