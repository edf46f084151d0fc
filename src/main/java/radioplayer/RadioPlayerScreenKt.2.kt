package radioplayer

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.miberix.miberix.domStreamLabel
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

private val RadioPurpleBright = Color(0xFFBD8EFF)

private val RadioError = Color(0xFFFF6F6F)

private fun DrawScope.drawWaveform(
    isPlaying: Boolean,
    phase: Float,
    pulse: State<Float>
) {
    val centerY = size.height / 2f
    val barCount = 64
    // Dividing by barCount - 1 puts the last bar exactly at size.width (63 gaps of width / 63).
    // The coerce stops a division by zero if barCount is ever 1.
    val spacing = size.width / (barCount - 1).coerceAtLeast(1).toFloat()
    // The faint baseline is drawn before the bars so that they paint over it.
    drawLine(
        color = RadioPurpleBright.copy(alpha = 0.20f),
        start = Offset(0f, centerY),
        end = Offset(size.width, centerY),
        strokeWidth = 1.dp.toPx(),
        cap = StrokeCap.Round
    )
    for (index in 0 until barCount) {
        val x = index * spacing

        val movingShape = if (isPlaying) {
            // abs keeps both waves non-negative, so a bar never grows below the 4.dp floor. The
            // different index steps and phase rates stop the two waves from lining up.
            val mainWave = abs(sin(phase + index * 0.37f))
            val secondaryWave = abs(cos(phase * 0.83f + index * 0.27f))
            // Bars fade to their minimum height toward both ends of the waveform.
            val calmness = sin(index / (barCount - 1f) * PI).toFloat()

            // With pulse at 1 and calmness at 1, a bar reaches 4 + 30 + 10 = 44.dp. It is always
            // centered on centerY.
            4.dp.toPx() +
                30.dp.toPx() * mainWave * pulse.value * calmness +
                10.dp.toPx() * secondaryWave * pulse.value * calmness
        } else {
            4.dp.toPx()
        }

        // Alpha runs from 0.28 at pulse 0 to 0.90 at pulse 1. It follows pulse even while paused.
        val barColor = RadioPurpleBright.copy(alpha = pulse.value * 0.62f + 0.28f)
        val halfHeight = movingShape / 2f

        drawLine(
            color = barColor,
            start = Offset(x, centerY - halfHeight),
            end = Offset(x, centerY + halfHeight),
            strokeWidth = 2.dp.toPx(),
            cap = StrokeCap.Round
        )
    }
}

@Composable
private fun LiveBadge(
    label: String,
    tint: Color,
    compact: Boolean,
    modifier: Modifier = Modifier
) {
    val transition = rememberInfiniteTransition(label = "liveBadge")
    // The dot fades from 0.35 to 1 in 1150 ms, then back again, so one full cycle takes 2.3 s.
    val dotAlpha = transition.animateFloat(
        initialValue = 0.35f,
        targetValue = 1.00f,
        animationSpec = infiniteRepeatable(
            animation = tween(1150, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "liveBadgeDotAlpha"
    )

    Row(
        modifier = modifier
            .clip(RoundedCornerShape(18.dp))
            .background(tint.copy(alpha = 0.12f))
            .border(1.dp, tint.copy(alpha = 0.46f), RoundedCornerShape(18.dp))
            .padding(horizontal = if (compact) 13.dp else 14.dp, vertical = if (compact) 6.dp else 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        RadioGlyphCanvas(
            glyph = RadioGlyph.BROADCAST,
            color = tint.copy(alpha = dotAlpha.value),
            modifier = Modifier.size(if (compact) 16.dp else 17.dp)
        )
        Spacer(modifier = Modifier.width(if (compact) 7.dp else 9.dp))
        Text(
            text = domStreamLabel(label),
            color = if (label == "HORS LIGNE") RadioError else RadioPurpleBright,
            fontSize = if (compact) 12.sp else 13.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 1.0.sp
        )
    }
}

@Composable
private fun RadioControlRow(
    isPlaying: Boolean,
    hasSeveralStations: Boolean,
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
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(17.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Previous and next are enabled only when there are several stations. Up leads to favorite
        // from previous and play, and to options from next. Down always leads to back.
        RadioControlButton(
            glyph = RadioGlyph.PREVIOUS,
            enabled = hasSeveralStations,
            focused = false,
            focusRequester = previousFocusRequester,
            onClick = onPrevious,
            rightFocusRequester = playFocusRequester,
            downFocusRequester = backFocusRequester,
            upFocusRequester = favoriteFocusRequester,
            onMoveLeftToCurrentStation = onMoveLeftToCurrentStation
        )
        RadioControlButton(
            glyph = if (isPlaying) RadioGlyph.PAUSE else RadioGlyph.PLAY,
            enabled = true,
            focused = true,
            focusRequester = playFocusRequester,
            onClick = onPlayPause,
            leftFocusRequester = previousFocusRequester,
            rightFocusRequester = nextFocusRequester,
            downFocusRequester = backFocusRequester,
            upFocusRequester = favoriteFocusRequester
        )
        RadioControlButton(
            glyph = RadioGlyph.NEXT,
            enabled = hasSeveralStations,
            focused = false,
            focusRequester = nextFocusRequester,
            onClick = onNext,
            leftFocusRequester = playFocusRequester,
            downFocusRequester = backFocusRequester,
            upFocusRequester = optionsFocusRequester
        )
    }
}
