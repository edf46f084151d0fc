package radioplayer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.miberix.miberix.DomTextKey
import com.miberix.miberix.XtreamRadio
import com.miberix.miberix.domRadioQualityText
import com.miberix.miberix.domUiLabel

/**
 * Alpha bytes: 0xCC is about 80%, 0x8A about 54%, 0x4D about 30% opaque white.
 */
private val RadioGoldBright = Color(0xFFFFD98D)
private val RadioWhiteSoft = Color(0xCCFFFFFF)
private val RadioWhiteMuted = Color(0x8AFFFFFF)
private val RadioWhiteFaint = Color(0x4DFFFFFF)
private val RadioError = Color(0xFFFF6F6F)
private val RadioHeartRed = Color(0xFFFF2D55)

// Main station panel: waveform, station logo, title, subtitle, live badge and controls.
@Composable
private fun RadioMainStage(
        radio: XtreamRadio,
        title: String,
        subtitle: String,
        liveLabel: String,
        liveTint: Color,
        quality: String,
        stationNumber: Int,
        stationTotal: Int,
        isPlaying: Boolean,
        isBuffering: Boolean,
        isFavorite: Boolean,
        compact: Boolean,
        previousFocusRequester: FocusRequester,
        playFocusRequester: FocusRequester,
        nextFocusRequester: FocusRequester,
        favoriteFocusRequester: FocusRequester,
        optionsFocusRequester: FocusRequester,
        backFocusRequester: FocusRequester,
        onMoveLeftToCurrentStation: () -> Unit,
        onPrevious: () -> Unit,
        onPlayPause: () -> Unit,
        onNext: () -> Unit,
        modifier: Modifier = Modifier
) {
    Column(
            modifier = modifier,
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Fixed height tall enough for the overlaid waveform and logo; compact mode shrinks it
        // from 244 to 148 dp.
        Box(
                modifier = Modifier.fillMaxWidth().height(if (compact) 148.dp else 244.dp),
                contentAlignment = Alignment.Center
        ) {
            // The waveform animates only during actual playback; buffering shows it idle even when
            // isPlaying is true.
            MainWaveform(
                    active = isPlaying && !isBuffering,
                    modifier = Modifier.fillMaxWidth().height(if (compact) 78.dp else 108.dp)
            )
            // Drawn after the waveform inside the same Box, so the logo sits on top of it, both
            // centred.
            GlowingStationLogo(
                    imageUrl = radio.stream_icon.toUsableLogoUrl(),
                    initials = title.toInitials(),
                    isBuffering = isBuffering,
                    compact = compact
            )
        }

        Spacer(modifier = Modifier.height(if (compact) 2.dp else 8.dp))

        Row(
                modifier = Modifier.fillMaxWidth(0.90f),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f, fill = false) lets a long title shrink and ellipsize so the heart keeps
            // its room, while a short title keeps its natural width and stays centred.
            Text(
                    text = title,
                    modifier = Modifier.weight(1f, fill = false),
                    color = RadioGoldBright,
                    fontSize = if (compact) 30.sp else 34.sp,
                    fontWeight = FontWeight.Medium,
                    letterSpacing = 1.2.sp,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
            )
            // The spacer lives inside the branch so a non-favourite title has no trailing gap and
            // stays truly centred.
            if (isFavorite) {
                Spacer(modifier = Modifier.width(12.dp))
                RadioGlyphCanvas(
                        glyph = RadioGlyph.HEART,
                        tint = RadioHeartRed,
                        modifier = Modifier.size(if (compact) 24.dp else 28.dp),
                        active = true
                )
            }
        }

        Spacer(modifier = Modifier.height(if (compact) 3.dp else 7.dp))
        // The subtitle turns red only when liveLabel is exactly "HORS LIGNE"; any other label,
        // whatever its tint, keeps the soft white.
        Text(
                text = subtitle,
                modifier = Modifier.fillMaxWidth(0.75f),
                color = if (liveLabel == "HORS LIGNE") RadioError else RadioWhiteSoft,
                fontSize = if (compact) 16.sp else 17.sp,
                fontWeight = FontWeight.Normal,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
        )

        Spacer(modifier = Modifier.height(if (compact) 6.dp else 12.dp))
        LiveBadge(label = liveLabel, tint = liveTint, compact = compact)
        Spacer(modifier = Modifier.height(if (compact) 4.dp else 8.dp))
        Text(
                text = domRadioQualityText(quality),
                color = RadioWhiteMuted,
                fontSize = if (compact) 13.sp else 14.sp,
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
        )

        Spacer(modifier = Modifier.height(if (compact) 9.dp else 18.dp))
        // With zero or one station, hasMultipleStations is false.
        RadioControlRow(
                isPlaying = isPlaying,
                hasMultipleStations = stationTotal > 1,
                previousFocusRequester = previousFocusRequester,
                playFocusRequester = playFocusRequester,
                nextFocusRequester = nextFocusRequester,
                favoriteFocusRequester = favoriteFocusRequester,
                optionsFocusRequester = optionsFocusRequester,
                backFocusRequester = backFocusRequester,
                onMoveLeftToCurrentStation = onMoveLeftToCurrentStation,
                onPrevious = onPrevious,
                onPlayPause = onPlayPause,
                onNext = onNext
        )

        Spacer(modifier = Modifier.height(if (compact) 2.dp else 6.dp))
        // copy(alpha = .88f) replaces the alpha instead of scaling it, so this text draws at 0.88
        // opacity, not the 0.30 that RadioWhiteFaint (0x4D/0xFF) carries. With the fallback label
        // it reads e.g. "STATION 3 / 12"; the numbers are shown as passed, unchecked.
        Text(
                text =
                        "${domUiLabel(DomTextKey.RADIO_SINGULAR, "STATION")} $stationNumber / $stationTotal",
                color = RadioWhiteFaint.copy(alpha = .88f),
                fontSize = if (compact) 11.sp else 12.sp,
                fontWeight = FontWeight.Medium,
                letterSpacing = 1.1.sp
        )
    }
}
