/*
 * Draws a rounded back button with a text label to its right, built for directional focus
 * navigation. Focus and press state pick the animated scale, background brush, border, shadow and
 * icon tint. Focus properties keep focus on the button for every direction except down. The icon
 * is a stroked vector that is built once, lazily, the first time it is used.
 */
package com.miberix.miberix

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathNode
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@androidx.compose.runtime.Composable
fun PremiumPageBackButton(
    focusRequester: androidx.compose.ui.focus.FocusRequester,
    downFocusRequester: androidx.compose.ui.focus.FocusRequester,
    onClick: () -> Unit,
    modifier: androidx.compose.ui.Modifier = androidx.compose.ui.Modifier,
    label: String? = null,
    focusColor: androidx.compose.ui.graphics.Color? = null,
    surfaceColor: androidx.compose.ui.graphics.Color? = null,
    surfaceBorderColor: androidx.compose.ui.graphics.Color? = null,
    focusEnabled: Boolean = true,
    buttonSize: androidx.compose.ui.unit.Dp = 42.dp,
    buttonCornerRadius: androidx.compose.ui.unit.Dp = 11.dp,
    iconSize: androidx.compose.ui.unit.Dp = 21.dp,
    labelSpacing: androidx.compose.ui.unit.Dp = 11.dp,
    labelFontSize: androidx.compose.ui.unit.TextUnit = 14.sp,
    labelFontWeight: androidx.compose.ui.text.font.FontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
    onFocusChange: (Boolean) -> Unit = {}
) {
    val language = LocalDomLanguageController.current.language
    // Only onFocusChanged writes this flag. It drives the brush, border colour and width, shadow
    // elevation, icon tint and scale target.
    var isFocused by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
    val interactionSource = androidx.compose.runtime.remember {
        androidx.compose.foundation.interaction.MutableInteractionSource()
    }
    // This is the same interaction source that clickable receives, so presses handled there show
    // up here even though the indication is null.
    val isPressed by interactionSource.collectIsPressedAsState()
    val buttonScale by androidx.compose.animation.core.animateFloatAsState(
        targetValue = when {
            // Press takes priority over focus. A focused button that is being pressed aims for
            // 0.94, not 1.06, and the animation moves toward whichever target is current.
            isPressed -> 0.94f
            isFocused -> 1.06f
            else -> 1f
        },
        label = "premiumPageBackScale"
    )
    val cornerShape = androidx.compose.foundation.shape.RoundedCornerShape(buttonCornerRadius)
    // This colour is the fallback for the focused border. It is also the second stop of the
    // focused gradient when a surfaceColor is given.
    val defaultFocusColor = focusColor ?: androidx.compose.ui.graphics.Color(0xFF4B9DFF)
    val defaultSurfaceBorder = surfaceBorderColor
        ?: androidx.compose.ui.graphics.Color(0xFF46516A).copy(alpha = 0.62f)

    // With a surfaceColor, the focused brush runs from that colour to the focus colour at 26%
    // alpha. Without one, it is a fixed dark diagonal gradient.
    val focusedBrush = surfaceColor?.let {
        androidx.compose.ui.graphics.Brush.linearGradient(
            listOf(it, defaultFocusColor.copy(alpha = 0.26f))
        )
    } ?: androidx.compose.ui.graphics.Brush.linearGradient(
        listOf(
            androidx.compose.ui.graphics.Color(0xFF132A46),
            androidx.compose.ui.graphics.Color(0xFF0C1424)
        )
    )

    // When unfocused, the button is filled with the surface colour as a solid brush, or with a
    // dark vertical gradient if no surface colour is given.
    val unfocusedBrush = surfaceColor?.let {
        androidx.compose.ui.graphics.SolidColor(it)
    } ?: androidx.compose.ui.graphics.Brush.verticalGradient(
        listOf(
            androidx.compose.ui.graphics.Color(0xE8182030),
            androidx.compose.ui.graphics.Color(0xF00A0E18)
        )
    )

    val buttonBrush = if (isFocused) focusedBrush else unfocusedBrush
    val buttonBorder = if (isFocused) defaultFocusColor else defaultSurfaceBorder
    val iconTint = if (isFocused) {
        // The focused tint uses focusColor when it is set. Otherwise it falls back to a lighter
        // blue, not to defaultFocusColor.
        focusColor ?: androidx.compose.ui.graphics.Color(0xFF66AFFF)
    } else {
        Color.White.copy(alpha = 0.90f)
    }
    // A given label is shown as it is. Otherwise the localized back text is uppercased with the
    // language's own locale, so case mapping follows that language's rules.
    val actualLabel = label ?: domText(language, DomTextKey.BACK).uppercase(language.locale)

    androidx.compose.foundation.layout.Row(
        modifier = modifier,
        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Start,
        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
    ) {
        // Size comes before scale, so the layout slot stays at buttonSize while the drawn button
        // grows or shrinks. The shadow, background and border are drawn after the scale, so they
        // scale with it.
        androidx.compose.foundation.layout.Box(
            modifier = androidx.compose.ui.Modifier
                .size(buttonSize)
                .scale(buttonScale)
                .shadow(
                    elevation = if (isFocused) 14.dp else 3.dp,
                    shape = cornerShape,
                    clip = false
                )
                .focusRequester(focusRequester)
                .focusProperties {
                    // When focusEnabled is false, the button cannot take focus, and the same flag
                    // also disables the click.
                    canFocus = focusEnabled
                    // Up, left and right all point back to this button, so pressing those
                    // directions keeps focus here.
                    up = focusRequester
                    left = focusRequester
                    right = focusRequester
                    // Down is the only direction that moves focus elsewhere, to
                    // downFocusRequester.
                    down = downFocusRequester
                }
                .onFocusChanged {
                    // Local state is updated first, then the caller is told about each focus
                    // change.
                    isFocused = it.isFocused
                    onFocusChange(it.isFocused)
                }
                .background(buttonBrush, cornerShape)
                .border(
                    width = if (isFocused) 2.dp else 1.dp,
                    color = buttonBorder,
                    shape = cornerShape
                )
                .clip(cornerShape)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    enabled = focusEnabled,
                    onClick = onClick
                )
                .focusable(focusEnabled),
            contentAlignment = androidx.compose.ui.Alignment.Center
        ) {
            // The content description is always the localized back text, even when a custom label
            // is shown beside the icon.
            androidx.compose.material3.Icon(
                imageVector = premiumPageBackIcon,
                contentDescription = domText(language, DomTextKey.BACK),
                modifier = androidx.compose.ui.Modifier.size(iconSize),
                tint = iconTint
            )
        }
        Spacer(androidx.compose.ui.Modifier.width(labelSpacing))
        // The label colour stays the same whether or not the button is focused. Only the button
        // itself reacts to focus.
        androidx.compose.material3.Text(
            text = actualLabel,
            color = Color.White.copy(alpha = 0.90f),
            fontSize = labelFontSize,
            fontWeight = labelFontWeight,
            letterSpacing = 0.5.sp
        )
    }
}

/**
 * In the 24 by 24 viewport, the path draws an arrowhead from (9,14) to (4,9) to (9,4). It then
 * draws a shaft to (14,9) and two curves ending at (14,20), giving a return arrow. The shape is
 * stroked only and never filled; the tint passed to Icon recolours it.
 */
private val premiumPageBackIcon: ImageVector by lazy {
    ImageVector.Builder(
        name = "PremiumPageBackIcon",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f
    ).addPath(
        pathData = listOf(
            PathNode.MoveTo(9f, 14f),
            PathNode.LineTo(4f, 9f),
            PathNode.LineTo(9f, 4f),
            PathNode.MoveTo(4f, 9f),
            PathNode.LineTo(14f, 9f),
            PathNode.CurveTo(18f, 9f, 20f, 11f, 20f, 15f),
            PathNode.CurveTo(20f, 19f, 18f, 20f, 14f, 20f)
        ),
        stroke = SolidColor(Color.White),
        strokeLineWidth = 2.2f,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Round
    ).build()
}
