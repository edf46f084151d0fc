package com.miberix.miberix

import androidx.compose.foundation.Image
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// One row of the settings list: focus and press highlight, gradients, accent bar, icon, title and chevron.
@Composable
private fun SettingsListItem(
    item: SettingsItem,
    isSelected: Boolean,
    isPaneActive: Boolean,
    neonCyan: Color,
    focusWhite: Color,
    accentViolet: Color,
    glassBg: Color,
    glassBorder: Color,
    modifier: Modifier = Modifier,
    onFocusChange: (Boolean) -> Unit,
    onClick: () -> Unit,
) {
    // Tracked here because isSelected can stay true after focus has moved to another pane, so
    // selection alone cannot drive the strong highlight.
    var hasRealFocus by remember { mutableStateOf(false) }
    val interactionSource = remember { MutableInteractionSource() }
    // Reads presses from the same source passed to clickable, so only touches or key presses on
    // this row shrink it.
    val isPhysicallyPressed by interactionSource.collectIsPressedAsState()
    // Strong highlight only when the row really has focus and its pane is the active one
    val isHighlighted = hasRealFocus && isSelected && isPaneActive
    // One shape is shared by shadow, background, border and clip so their corners line up.
    val shape = RoundedCornerShape(11.dp)
    // A press overrides the highlight, so a focused row shrinks to 0.985 rather than growing to
    // 1.012 while pressed.
    val pressScale = if (isPhysicallyPressed) 0.985f else if (isHighlighted) 1.012f else 1f

    // Scale comes first so shadow, background, border and touch area all scale together. The
    // shadow does not clip and is drawn outside the row. Clip sits after the border and before
    // clickable so the press indication stays inside the rounded corners. The focus callback is
    // remembered per onFocusChange to avoid a new lambda on every recomposition.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(58.dp)
            .scale(pressScale)
            .shadow(elevation = if (isHighlighted) 18.dp else 0.dp, shape = shape, clip = false)
            .onFocusChanged(remember(onFocusChange) { { focusState: FocusState -> hasRealFocus = focusState.hasFocus; onFocusChange(focusState.hasFocus) } })
            .background(
                brush = if (isSelected) {
                    Brush.horizontalGradient(
                        listOf(
                            Color(0xE90A1721),
                            Color(0xF0061018),
                            glassBg.copy(alpha = 0.92f),
                        )
                    )
                } else {
                    Brush.horizontalGradient(
                        listOf(
                            Color(0xDB070E14),
                            Color(0xE904090E),
                        )
                    )
                },
                shape = shape,
            )
            .border(
                width = if (isHighlighted) 2.dp else if (isSelected) 1.dp else 0.8.dp,
                color = if (isHighlighted) focusWhite else if (isSelected) neonCyan.copy(alpha = 0.48f) else glassBorder.copy(alpha = 0.44f),
                shape = shape,
            )
            .clip(shape)
            .clickable(interactionSource = interactionSource, indication = LocalIndication.current, onClick = onClick)
    ) {
        // Drawn before the Row so the accent bar and glow sit under the icon and text.
        if (isSelected) {
            Box(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .width(3.dp)
                    .height(40.dp)
                    .background(
                        Brush.verticalGradient(listOf(accentViolet, if (isHighlighted) focusWhite else neonCyan, accentViolet)),
                        RoundedCornerShape(topEnd = 3.dp, bottomEnd = 3.dp),
                    ),
            )
            // The glow runs 116dp from the left edge and fades to transparent, and is brighter
            // when highlighted.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .width(116.dp)
                    .fillMaxHeight()
                    .background(
                        Brush.horizontalGradient(
                            listOf(
                                if (isHighlighted) focusWhite.copy(alpha = 0.14f) else neonCyan.copy(alpha = 0.05f),
                                Color.Transparent,
                            )
                        ),
                    ),
            )
        }

        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 14.dp, end = 13.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(34.dp)
                    .background(
                        color = if (isSelected) {
                            if (isHighlighted) focusWhite.copy(alpha = 0.10f) else neonCyan.copy(alpha = 0.08f)
                        } else {
                            Color(0x660B141D)
                        },
                        shape = CircleShape,
                    )
                    .border(
                        width = 0.8.dp,
                        color = if (isSelected) {
                            if (isHighlighted) focusWhite.copy(alpha = 0.82f) else neonCyan.copy(alpha = 0.32f)
                        } else {
                            glassBorder.copy(alpha = 0.26f)
                        },
                        shape = CircleShape,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // The title doubles as the accessibility label, and the icon is picked from the
                // item's action.
                Image(
                    painter = painterResource(toPremiumIconRes(item.action)),
                    contentDescription = item.title,
                    modifier = Modifier.size(29.dp),
                    contentScale = ContentScale.Fit,
                )
            }

            Spacer(modifier = Modifier.width(12.dp))

            // weight(1f) gives the title whatever width is left, so the chevron is never pushed
            // off the row.
            Text(
                text = item.title,
                modifier = Modifier
                    .weight(1f)
                    .then(
                        if (isHighlighted) {
                            // Only the highlighted row scrolls a long title, looping with no
                            // practical end after a 900 ms pause. Other rows cut it off with an
                            // ellipsis.
                            Modifier.basicMarquee(iterations = Int.MAX_VALUE, initialDelayMillis = 900, velocity = 28.dp)
                        } else {
                            Modifier
                        }
                    ),
                color = if (isHighlighted) Color(0xFFF8FCFF) else if (isSelected) neonCyan else Color(0xFFE2E7EC),
                fontSize = 14.sp,
                fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )

            Spacer(modifier = Modifier.width(8.dp))
            // The chevron follows the same three states as the title: highlighted, selected, idle.
            Text(
                text = "›",
                color = if (isHighlighted) focusWhite else if (isSelected) neonCyan else Color(0xFF71808D),
                fontSize = 28.sp,
                fontWeight = FontWeight.Light,
            )
        }
    }
}
