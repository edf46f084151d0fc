package radioplayer

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.miberix.miberix.DomPlayerTextKey
import com.miberix.miberix.domPlayerLabel
import com.miberix.miberix.domStreamLabel

/**
 * Colours are ARGB, so 0x4D gives about 30% opacity (77/255) to the border and faint white.
 */
private val RadioPanelBorder = Color(0x4D9EA8C0)
private val RadioPurpleBright = Color(0xFFBD8EFF)
private val RadioWhiteFaint = Color(0x4DFFFFFF)

@Composable
private fun RadioFooterPanel(
    isPlaying: Boolean,
    isBuffering: Boolean,
    isFavorite: Boolean,
    favoriteFocusRequester: FocusRequester,
    optionsFocusRequester: FocusRequester,
    controlsRightTarget: FocusRequester,
    playFocusRequester: FocusRequester,
    onMoveUpToStation: () -> Unit,
    onToggleFavorite: () -> Unit,
    onOptions: () -> Unit,
    infoPanelWidth: Dp,
    centerGap: Dp,
    compact: Boolean,
    modifier: Modifier = Modifier,
) {
    // The same shape is used for clip and border, so the fill and the outline share one corner
    // radius.
    val radius = if (compact) 18.dp else 22.dp
    val playerShape = RoundedCornerShape(radius)
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The left cluster has a fixed width of infoPanelWidth, and its two weight(1f) buttons
        // split it equally.
        Row(
            modifier = Modifier
                .width(infoPanelWidth)
                .fillMaxHeight(),
            horizontalArrangement = Arrangement.spacedBy(if (compact) 10.dp else 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Label and selected both follow isFavorite, so toggling it changes the text and the
            // selected state together.
            FooterActionButton(
                glyph = RadioGlyph.HEART,
                label = domStreamLabel(if (isFavorite) "EN FAVORI" else "AJOUTER"),
                selected = isFavorite,
                enabled = true,
                focusRequester = favoriteFocusRequester,
                rightTarget = optionsFocusRequester,
                downTarget = null,
                onMoveUpToStation = onMoveUpToStation,
                showFocusBorder = true,
                onClick = onToggleFavorite,
                compact = compact,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
            )

            // Options links left back to favorite and has no right or down target, so horizontal
            // focus stays inside this pair.
            FooterActionButton(
                glyph = RadioGlyph.MORE,
                label = domPlayerLabel(DomPlayerTextKey.OPTIONS, "OPTIONS"),
                selected = false,
                enabled = false,
                focusRequester = optionsFocusRequester,
                leftTarget = favoriteFocusRequester,
                rightTarget = null,
                downTarget = null,
                onMoveUpToStation = onMoveUpToStation,
                showFocusBorder = false,
                onClick = onOptions,
                compact = compact,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
            )
        }

        Spacer(modifier = Modifier.width(centerGap))

        // The player panel fills whatever width remains: a 1000dp row with a 400dp info panel and
        // a 24dp gap leaves 576dp.
        Row(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .clip(playerShape)
                .background(Color(0xD9080E1D))
                .border(1.dp, RadioPanelBorder, playerShape)
                .padding(horizontal = if (compact) 16.dp else 22.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This tint uses the same playing-and-not-buffering test as the waveform's active
            // flag, so both go idle together while buffering.
            RadioGlyphCanvas(
                glyph = RadioGlyph.BROADCAST,
                tint = if (isPlaying && !isBuffering) RadioPurpleBright else RadioWhiteFaint,
                modifier = Modifier.size(if (compact) 19.dp else 21.dp),
            )
            Spacer(modifier = Modifier.width(if (compact) 10.dp else 13.dp))
            Text(
                text = domStreamLabel("DIFFUSION EN DIRECT"),
                color = RadioPurpleBright,
                fontSize = if (compact) 13.sp else 14.sp,
                fontWeight = FontWeight.Medium,
                letterSpacing = 0.7.sp,
            )
            Spacer(modifier = Modifier.width(if (compact) 16.dp else 22.dp))
            FooterWaveform(
                active = isPlaying && !isBuffering,
                modifier = Modifier
                    .weight(1f)
                    .height(if (compact) 25.dp else 29.dp),
            )
        }
    }
}

@Composable
private fun PanelDivider() {
    // A 1dp line that fades from transparent at each edge to faint white in the middle.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(
                Brush.horizontalGradient(
                    listOf(
                        Color.Transparent,
                        RadioWhiteFaint,
                        Color.Transparent,
                    )
                )
            )
    )
}
