package radioplayer

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.miberix.miberix.domStreamLabel

private val RadioPanelBorder = Color(0x4D9EA8C0)
private val RadioWhiteSoft = Color(0xCCFFFFFF)
private val RadioFocusGreen = Color(0xFF00E676)
private val RadioHeartRed = Color(0xFFFF2D55)

@Composable
private fun FooterActionButton(
    glyph: RadioGlyph,
    label: String,
    glyphFilled: Boolean,
    isFavoriteButton: Boolean,
    focusRequester: FocusRequester,
    leftRequester: FocusRequester? = null,
    rightRequester: FocusRequester? = null,
    upRequester: FocusRequester? = null,
    onMoveUpToStation: () -> Unit,
    blockLeft: Boolean = false,
    onActivate: () -> Unit,
    compact: Boolean,
    modifier: Modifier = Modifier
) {
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(if (compact) 14.dp else 18.dp)
    // Focus grows the button by 4% over 130 ms. The row is clipped after scaling, so the border
    // and background grow with it.
    val scale by animateFloatAsState(targetValue = if (focused) 1.04f else 1f, animationSpec = tween(130), label = "footerActionScale")
    // Cancel stops left focus moves entirely, so blockLeft wins over leftRequester. Keys match
    // every captured value so the lambda is rebuilt when any of them changes.
    val focusProps = remember(blockLeft, leftRequester, rightRequester, upRequester) {
        { p: FocusProperties -> if (blockLeft) p.left = FocusRequester.Cancel else if (leftRequester != null) p.left = leftRequester; if (rightRequester != null) p.right = rightRequester; if (upRequester != null) p.up = upRequester }
    }
    // D-pad handling: up moves out of the footer, left may be blocked, select activates
    val onKey = remember(leftRequester, rightRequester, upRequester, onMoveUpToStation, blockLeft, onActivate) {
        { event: KeyEvent ->
            if (event.type != KeyEventType.KeyDown) false
            else when (event.key) {
                // Up is always consumed. Without an explicit target, onMoveUpToStation decides
                // where focus goes instead of the default search.
                Key.DirectionUp -> { if (upRequester != null) upRequester.requestFocus() else onMoveUpToStation(); true }
                // A blocked left is consumed so no other handler moves focus. With no requester it
                // returns false and the default focus search runs.
                Key.DirectionLeft -> if (blockLeft) true else if (leftRequester != null) { leftRequester.requestFocus(); true } else false
                Key.DirectionRight -> if (rightRequester != null) { rightRequester.requestFocus(); true } else false
                // Activation fires on key down, and the event is consumed so later key handlers do
                // not see it.
                Key.DirectionCenter, Key.Enter -> { onActivate(); true }
                else -> false
            }
        }
    }
    // onFocusChanged and onPreviewKeyEvent come before focusable so they observe this node's focus
    // and get keys first. The focusRequester is attached ahead of the focus target it refers to.
    Row(
        modifier = modifier
            .focusRequester(focusRequester)
            .focusProperties(focusProps)
            .scale(scale)
            .clip(shape)
            .background(if (focused) RadioFocusGreen.copy(alpha = 0.16f) else Color(0xD9080E1D))
            .border(if (focused) 2.dp else 1.dp, if (focused) RadioFocusGreen else RadioPanelBorder, shape)
            .onFocusChanged { focused = it.isFocused }
            .onPreviewKeyEvent(onKey)
            .focusable()
            .clickable(onClick = onActivate)
            .padding(horizontal = if (compact) 8.dp else 12.dp, vertical = if (compact) 6.dp else 8.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        RadioGlyphCanvas(
            glyph = glyph,
            color = when {
                // A filled favorite glyph stays red even when focused, so the saved state stays
                // visible.
                isFavoriteButton && glyphFilled -> RadioHeartRed
                focused -> RadioFocusGreen
                else -> RadioWhiteSoft
            },
            modifier = Modifier.size(if (compact) 16.dp else 18.dp),
            filled = glyphFilled
        )
        Spacer(modifier = Modifier.width(if (compact) 6.dp else 8.dp))
        Text(
            text = label.domStreamLabel(),
            color = if (focused) RadioFocusGreen else RadioWhiteSoft,
            fontSize = if (compact) 11.sp else 12.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 0.5.sp,
            maxLines = 1
        )
    }
}
