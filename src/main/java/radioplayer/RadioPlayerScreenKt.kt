package radioplayer

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp

private val RadioGold = Color(0xFFD5AD62)
private val RadioWhite = Color(0xFFFFFFFF)
private val RadioFocusGreen = Color(0xFF00E676)

@Composable
private fun BackButton(
    compact: Boolean,
    focusRequester: FocusRequester,
    onMoveDownToFirstStation: () -> Unit,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    var isFocused by remember { mutableStateOf(false) }
    // Scale only changes drawing, not layout, so the focused button grows by 8% over 130 ms
    // without moving its neighbours.
    val scale by androidx.compose.animation.core.animateFloatAsState(
        targetValue = if (isFocused) 1.08f else 1f,
        animationSpec = tween(130),
        label = "backScale",
    )
    // Compact buttons are 42 dp with a 23 dp glyph; otherwise 48 dp with 27 dp.
    val size = if (compact) 42.dp else 48.dp
    val background = if (isFocused) RadioFocusGreen.copy(alpha = 0.18f) else Color.Black.copy(alpha = 0.32f)
    val border = if (isFocused) RadioFocusGreen else RadioGold.copy(alpha = 0.78f)

    // focusRequester sits before focusable in the chain so that requesting focus lands on this
    // button.
    Box(
        modifier = modifier
            .focusRequester(focusRequester)
            .focusProperties {
                // Left and right focus moves are cancelled here, and the key handler also consumes
                // those keys, so focus cannot leave sideways.
                left = FocusRequester.Cancel
                right = FocusRequester.Cancel
            }
            .scale(scale)
            .size(size)
            .clip(CircleShape)
            .background(background)
            .border(if (isFocused) 2.dp else 1.5.dp, border, CircleShape)
            .onFocusChanged { isFocused = it.isFocused }
            .onPreviewKeyEvent { event ->
                // Activation keys click on release; down moves to the first station,
                // left and right are consumed so focus stays on the button.
                when {
                    isActivationKey(event.key) -> {
                        // The down event is consumed too, so the key never reaches the clickable
                        // below and onClick fires once, on release.
                        if (event.type == KeyEventType.KeyUp) {
                            onClick()
                            true
                        } else {
                            true
                        }
                    }
                    // Only KeyDown moves focus, so one press moves once; the matching KeyUp
                    // returns false.
                    event.type == KeyEventType.KeyDown && event.key == Key.DirectionDown -> {
                        onMoveDownToFirstStation()
                        true
                    }
                    event.type == KeyEventType.KeyDown && event.key == Key.DirectionLeft -> true
                    event.type == KeyEventType.KeyDown && event.key == Key.DirectionRight -> true
                    else -> false
                }
            }
            .focusable()
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        RadioGlyphCanvas(
            glyph = RadioGlyph.BACK,
            color = if (isFocused) RadioFocusGreen else RadioWhite,
            modifier = Modifier.size(if (compact) 23.dp else 27.dp),
        )
    }
}
