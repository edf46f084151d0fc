package radioplayer

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage
import com.miberix.miberix.DomTextKey
import com.miberix.miberix.domUiLabel
import com.miberix.miberix.XtreamRadio

private val RadioPurple = Color(0xFF965EFF)
private val RadioPurpleBright = Color(0xFFBD8EFF)
private val RadioGoldBright = Color(0xFFFFD98D)

private val RadioWhite = Color(0xFFFFFFFF)
private val RadioWhiteSoft = Color(0xCCFFFFFF)
private val RadioWhiteFaint = Color(0x4DFFFFFF)

private val RadioFocusGreen = Color(0xFF00E676)

private val RadioHeartRed = Color(0xFFFF2D55)

/**
 * Shows one station row with focus, selection and favorite states in compact or regular sizing.
 */
@Composable
private fun CategoryStationRow(
    radio: XtreamRadio,
    stationNumber: Int,
    selected: Boolean,
    isFavorite: Boolean,
    compact: Boolean,
    isFirstItem: Boolean,
    backFocusRequester: FocusRequester,
    playFocusRequester: FocusRequester,
    favoriteFocusRequester: FocusRequester,
    onRememberFocus: () -> Unit,
    onActivate: () -> Unit,
    modifier: Modifier = Modifier
) {
    var isFocused by remember { mutableStateOf(false) }
    // The same shape is used for clip, background and border so the tint and outline share one
    // outline.
    val rowShape = RoundedCornerShape(if (compact) 10.dp else 14.dp)

    Row(
        modifier = modifier
            .fillMaxWidth()
            // Directional focus targets for D-pad navigation out of the row
            .focusProperties {
                // Pressing right from any row jumps to the favorite control and pressing left
                // jumps to play, so horizontal D-pad moves leave the list instead of searching for
                // a neighbour.
                right = favoriteFocusRequester
                left = playFocusRequester
                // Only the first row sends up to the back control; other rows keep the default
                // vertical move to the row above.
                if (isFirstItem) up = backFocusRequester
            }
            .clip(rowShape)
            .background(
                when {
                    // Focus outranks selection, so a focused selected row shows the green focus
                    // tint rather than the purple one.
                    isFocused -> RadioFocusGreen.copy(alpha = 0.14f)
                    selected -> RadioPurple.copy(alpha = 0.16f)
                    else -> Color.White.copy(alpha = 0.025f)
                }
            )
            .border(
                width = if (isFocused || selected) 1.dp else 0.dp,
                color = when {
                    isFocused -> RadioFocusGreen
                    selected -> RadioPurpleBright.copy(alpha = 0.48f)
                    else -> Color.Transparent
                },
                shape = rowShape
            )
            .onFocusChanged { focusState ->
                if (focusState.isFocused) onRememberFocus()
                // The row is recorded as the remembered focus only when it gains focus, never when
                // it loses it; the local flag follows both changes.
                isFocused = focusState.isFocused
            }
            .onPreviewKeyEvent { event ->
                if (event.type == KeyEventType.KeyDown && isActivationKey(event.key)) {
                    // Activation keys are caught in the preview pass on key down and consumed, so
                    // the row fires once here rather than waiting for later handlers.
                    onActivate()
                    true
                } else {
                    // Any other key or event type is passed on, so D-pad navigation and the focus
                    // rules above still apply.
                    false
                }
            }
            .focusable()
            .clickable(onClick = onActivate)
            .padding(
                horizontal = if (compact) 7.dp else 10.dp,
                vertical = if (compact) 3.dp else 7.dp
            ),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(if (compact) 26.dp else 34.dp)
                .clip(CircleShape)
                .background(Color(0xFF121A2A))
                .border(
                    width = 1.dp,
                    color = when {
                        isFocused -> RadioFocusGreen
                        selected -> RadioPurpleBright.copy(alpha = 0.64f)
                        else -> RadioWhiteFaint
                    },
                    shape = CircleShape
                ),
            contentAlignment = Alignment.Center
        ) {
            // When no usable logo URL comes back, the circle shows the station's initials instead
            // of an image.
            val logo = toUsableLogoUrl(radio.stream_icon)
            if (logo != null) {
                AsyncImage(
                    model = logo,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(4.dp),
                    contentScale = ContentScale.Fit
                )
            } else {
                Text(
                    text = toInitials(radio.name),
                    color = if (isFocused) RadioFocusGreen else RadioGoldBright,
                    fontSize = if (compact) 9.sp else 11.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }

        Spacer(Modifier.width(if (compact) 7.dp else 10.dp))

        // The weighted column takes the remaining width, so a long name is cut with an ellipsis
        // and the broadcast glyph stays visible.
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = radio.name,
                    modifier = Modifier.weight(1f),
                    color = if (isFocused || selected) RadioWhite else RadioWhiteSoft,
                    fontSize = if (compact) 11.sp else 13.sp,
                    fontWeight = if (isFocused || selected) FontWeight.SemiBold else FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )

                if (isFavorite) {
                    Spacer(Modifier.width(6.dp))
                    RadioGlyphCanvas(
                        glyph = RadioGlyph.HEART,
                        color = RadioHeartRed,
                        modifier = Modifier.size(if (compact) 10.dp else 12.dp),
                        filled = true
                    )
                }
            }

            // The label falls back to "Station" when no localized text is found, giving for
            // example "Station 3".
            Text(
                text = domUiLabel(DomTextKey.RADIO_SINGULAR, "Station") + " $stationNumber",
                color = if (isFocused) RadioFocusGreen.copy(alpha = 0.82f) else RadioWhiteFaint.copy(alpha = 0.92f),
                fontSize = if (compact) 8.sp else 10.sp,
                fontWeight = FontWeight.Medium
            )
        }

        // The broadcast glyph appears only on the selected row.
        if (selected) {
            Spacer(Modifier.width(8.dp))
            RadioGlyphCanvas(
                glyph = RadioGlyph.BROADCAST,
                color = if (isFocused) RadioFocusGreen else RadioPurpleBright,
                modifier = Modifier.size(if (compact) 13.dp else 16.dp)
            )
        }
    }
}
