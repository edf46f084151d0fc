package radioplayer

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key
import androidx.compose.ui.unit.dp

private val RadioGold = Color(0xFFD5AD62)
private val RadioGoldBright = Color(0xFFFFD98D)
private val RadioWhite = Color(0xFFFFFFFF)
private val RadioWhiteSoft = Color(0xCCFFFFFF)
private val RadioWhiteFaint = Color(0x4DFFFFFF)
private val RadioFocusGreen = Color(0xFF00E676)

@Composable
private fun RadioControlButton(
    glyph: RadioGlyph,
    enabled: Boolean,
    prominent: Boolean,
    focusRequester: FocusRequester,
    onActivate: () -> Unit,
    customLeftRequester: FocusRequester? = null,
    customRightRequester: FocusRequester? = null,
    customUpRequester: FocusRequester? = null,
    customDownRequester: FocusRequester? = null,
    onCustomLeft: (() -> Unit)? = null,
) {
    // Set only by onFocusChanged; it drives the scale, halo, border and glyph colour.
    var focused by remember { mutableStateOf(false) }
    val baseSize = if (prominent) 78.dp else 54.dp
    // Prominent buttons reserve 88dp around a 78dp circle, leaving 5dp per side for the focus
    // halo. Other buttons use their own size, 54dp.
    val focusSpace = if (prominent) 88.dp else 54.dp
    val scale by animateFloatAsState(
        targetValue = if (focused) 1.08f else 1f,
        animationSpec = tween(130),
        label = "controlScale",
    )
    // Keyed on the requesters so the lambda stays the same across recompositions. A null requester
    // leaves that direction to the default focus search.
    val focusProps = remember(
        customLeftRequester,
        customRightRequester,
        customUpRequester,
        customDownRequester,
    ) {
        { props: androidx.compose.ui.focus.FocusProperties ->
            customLeftRequester?.let { props.left = it }
            customRightRequester?.let { props.right = it }
            customUpRequester?.let { props.up = it }
            customDownRequester?.let { props.down = it }
            // The explicit Unit makes the lambda return Unit rather than the nullable result of
            // let.
            Unit
        }
    }

    // Order matters: focusRequester and focusProperties come before focusable so they act on this
    // focus target. requiredSize comes before scale, so the 1.08 zoom is drawn only and never
    // shifts neighbouring controls.
    Box(
        modifier = Modifier
            .focusRequester(focusRequester)
            .focusProperties(focusProps)
            .requiredSize(focusSpace)
            .scale(scale)
            .onFocusChanged { focused = it.isFocused }
            .onPreviewKeyEvent { keyEvent ->
                if (keyEvent.type == KeyEventType.KeyDown && keyEvent.key == Key.DirectionLeft && onCustomLeft != null) {
                    // Left is consumed whenever onCustomLeft is set, even when disabled, so it
                    // replaces both the default left move and any customLeftRequester.
                    onCustomLeft()
                    true
                } else if (enabled && keyEvent.type == KeyEventType.KeyDown && keyEvent.key.isActivationKey()) {
                    // Activation keys are consumed only while enabled; otherwise they pass on to
                    // parents.
                    onActivate()
                    true
                } else {
                    false
                }
            }
            .focusable(enabled)
            .clickable(enabled = enabled, onClick = onActivate),
        contentAlignment = Alignment.Center,
    ) {
        // Only prominent buttons draw the outer halo ring.
        if (prominent) {
            Box(
                modifier = Modifier
                    .requiredSize(focusSpace)
                    .clip(CircleShape)
                    .background(
                        if (focused) {
                            Brush.radialGradient(
                                listOf(RadioFocusGreen.copy(alpha = 0.23f), Color.Transparent),
                            )
                        } else {
                            Brush.radialGradient(
                                listOf(RadioGold.copy(alpha = 0.15f), Color.Transparent),
                            )
                        },
                    )
                    .border(
                        width = if (focused) 2.dp else 1.dp,
                        color = when {
                            focused -> RadioFocusGreen
                            else -> RadioGoldBright.copy(alpha = 0.42f)
                        },
                        shape = CircleShape,
                    ),
            )
        }

        Box(
            modifier = Modifier
                .requiredSize(baseSize)
                .clip(CircleShape)
                .background(
                    if (prominent) {
                        Brush.radialGradient(
                            listOf(
                                if (focused) RadioFocusGreen.copy(alpha = 0.24f) else RadioGold.copy(alpha = 0.25f),
                                Color(0xFF111927),
                            ),
                        )
                    } else {
                        Brush.verticalGradient(
                            listOf(
                                if (focused) RadioFocusGreen.copy(alpha = 0.2f) else Color(0x77182132),
                                Color(0x99101624),
                            ),
                        )
                    },
                )
                .border(
                    width = if (focused || prominent) 2.dp else 1.dp,
                    color = when {
                        // The disabled check comes first, so a disabled button never shows the
                        // focus green or gold colours.
                        !enabled -> RadioWhiteFaint.copy(alpha = 0.5f)
                        focused -> RadioFocusGreen
                        prominent -> RadioGoldBright.copy(alpha = 0.92f)
                        else -> RadioWhiteFaint.copy(alpha = 0.92f)
                    },
                    shape = CircleShape,
                ),
            contentAlignment = Alignment.Center,
        ) {
            RadioGlyphCanvas(
                glyph = glyph,
                color = when {
                    !enabled -> RadioWhiteFaint.copy(alpha = 0.68f)
                    focused -> RadioFocusGreen
                    prominent -> RadioWhite
                    else -> RadioWhiteSoft
                },
                modifier = Modifier.requiredSize(if (prominent) 31.dp else 23.dp),
            )
        }
    }
}
