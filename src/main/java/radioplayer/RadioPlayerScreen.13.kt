package radioplayer

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.miberix.miberix.DomTextKey
import com.miberix.miberix.domStreamLabel
import com.miberix.miberix.domUiLabel
import kotlin.math.PI
import kotlin.math.absoluteValue
import kotlin.math.sin

private val RadioPurpleBright = Color(0xFFBD8EFF)
private val RadioWhiteFaint = Color(0x4DFFFFFF)

@Composable
private fun OledScreenProtectionOverlay(stationName: String, clockText: String) {
    // The near-opaque black backdrop covers the whole screen, and its text sits in the
    // bottom-start corner.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.96f))
            .padding(40.dp),
        contentAlignment = Alignment.BottomStart
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                "${domStreamLabel("MODE PROTECTION OLED")} · $clockText",
                color = Color.DarkGray,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                "${domUiLabel(DomTextKey.NOW_PLAYING, "Lecture en cours")} : $stationName",
                color = Color.Gray.copy(alpha = 0.6f),
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium
            )
            Text(
                domStreamLabel("Appuyez sur n'importe quelle touche pour réveiller l'écran"),
                color = Color.DarkGray,
                fontSize = 11.sp
            )
        }
    }
}

@Composable
private fun FooterWaveform(
    isActive: Boolean,
    modifier: Modifier = Modifier
) {
    val infiniteTransition = rememberInfiniteTransition(label = "footerWave")
    // The phase sweeps 0 to about 2π every 1450 ms. With Restart, the jump back to 0 lands on the
    // same sine value, so the loop shows no seam.
    val phase by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 6.28318f,
        animationSpec = infiniteRepeatable(
            animation = tween(1450, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "footerWavePhase"
    )
    // When inactive the phase is pinned to 0 so nothing moves, although the transition keeps
    // running; the inactive branch below does not read it either way.
    val wavePhase = if (isActive) phase else 0f

    Canvas(modifier = modifier) {
        // Fixed bar count. Spacing divides the width by count - 1, clamped to at least 1.
        val count = 72
        val baseY = size.height / 2f
        // Bars span the full width: the first sits at the left edge, the last at the right edge.
        val spacing = size.width / (count - 1).coerceAtLeast(1)
        repeat(count) { index ->
            val x = index * spacing
            // Bars shrink toward the edges: index 0 gives 0, index 36 gives 1. Index 71 gives
            // sin(71/72·π) ≈ 0.04, so the last bar stays near its 3 dp base height.
            val centerBoost = sin(index / count.toFloat() * PI).absoluteValue.toFloat()
            val wave = if (isActive) {
                // Each bar lags its neighbour by 0.34 rad, so the wave moves across the row. The
                // absolute value keeps ripple in 0..1, so bars never invert.
                val ripple = sin(wavePhase + index * 0.34f).absoluteValue
                // An active bar is between 3 dp and 16 dp tall; it reaches 16 dp only when both
                // ripple and centerBoost are 1.
                3.dp.toPx() + 13.dp.toPx() * ripple * centerBoost
            } else {
                3.dp.toPx()
            }
            val color = if (isActive) RadioPurpleBright.copy(alpha = 0.9f) else RadioWhiteFaint
            drawLine(
                color = color,
                start = Offset(x, baseY - wave / 2f),
                end = Offset(x, baseY + wave / 2f),
                strokeWidth = 1.7.dp.toPx(),
                cap = StrokeCap.Round
            )
        }
    }
}

@Composable
private fun RadioGlyphCanvas(
    glyph: RadioGlyph,
    tint: Color,
    modifier: Modifier = Modifier,
    filled: Boolean = false
) {
    Canvas(modifier = modifier) {
        val stroke = Stroke(width = 1.35.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
        // Glyphs are authored on a 24×24 grid. x and y scale separately, so a non-square canvas
        // stretches them; for example, (12, 6) on a 48×96 canvas maps to (24, 24).
        fun p(x: Number, y: Number) = Offset(size.width * x.toFloat() / 24f, size.height * y.toFloat() / 24f)
        fun line(x1: Number, y1: Number, x2: Number, y2: Number) {
            drawLine(tint, p(x1, y1), p(x2, y2), strokeWidth = stroke.width, cap = StrokeCap.Round)
        }
        fun circle(cxValue: Number, cyValue: Number, radiusValue: Number) {
            // The radius scales by the smaller side, so circles stay round even when p() stretches
            // their centres.
            val radiusPx = size.minDimension * radiusValue.toFloat() / 24f
            if (filled) {
                drawCircle(tint, radiusPx, p(cxValue, cyValue))
            } else {
                drawCircle(tint, radiusPx, p(cxValue, cyValue), style = Stroke(width = stroke.width))
            }
        }
        fun poly(vararg points: Pair<Number, Number>) {
            // Draws only the segments between consecutive points. A shape closes only if its first
            // point is repeated at the end, and fewer than two points draw nothing.
            for (index in 0 until points.size - 1) {
                val start = points[index]
                val end = points[index + 1]
                line(start.first, start.second, end.first, end.second)
            }
        }
        when (glyph) {
            // When filled, the door becomes a solid rectangle covering the same 8..16 × 15..21
            // area as the outlined door.
            RadioGlyph.HOME -> { poly(3 to 10, 12 to 3, 21 to 10, 21 to 21, 3 to 21, 3 to 10); if (filled) drawRect(tint, Offset(8 * size.width / 24f, 15 * size.height / 24f), androidx.compose.ui.geometry.Size(8 * size.width / 24f, 6 * size.height / 24f)) else poly(9 to 21, 9 to 12, 15 to 12, 15 to 21) }
            RadioGlyph.LIBRARY -> { line(5,4,5,20); line(9,4,9,20); line(13,7,17,5); line(15,19,19,17); line(3,20,21,20) }
            RadioGlyph.SEARCH -> { circle(11,11,7); line(20,20,16,16) }
            RadioGlyph.FAVORITES -> { poly(12 to 21, 5 to 13, 3 to 8, 7 to 5, 12 to 8, 17 to 5, 21 to 8, 19 to 13, 12 to 21) }
            RadioGlyph.HISTORY -> { circle(12,12,9); line(12,7,12,12); line(12,12,16,14) }
            // The filled dot has a fixed 2.4 dp radius, unlike the outline radius, which scales
            // with the canvas.
            RadioGlyph.RECORDINGS -> { line(7,4,7,20); line(11,7,11,17); line(15,5,15,19); if (filled) drawCircle(tint, 2.4.dp.toPx(), p(17, 18)) else circle(17,18,1) }
            RadioGlyph.DOWNLOADS -> { line(12,3,12,15); line(7,10,12,15); line(17,10,12,15); line(4,21,20,21) }
            RadioGlyph.ANDROID -> { poly(7 to 9, 7 to 19, 17 to 19, 17 to 9, 15 to 9, 9 to 9, 7 to 9); drawArc(tint, 180f, 180f, false, Offset(8 * size.width / 24f, 4 * size.height / 24f), androidx.compose.ui.geometry.Size(8 * size.width / 24f, 8 * size.height / 24f), style = stroke); line(5,10,3,10); line(21,10,19,10); line(5,17,3,17); line(21,17,19,17) }
            RadioGlyph.OREO -> { circle(9.5,11,4.5); circle(14.5,11,4.5); line(7,14.5,6.2,18); line(17,14.5,17.8,18); line(7,18,17,18) }
            RadioGlyph.PIE -> { circle(12,12,5); line(12,1,12,5); line(12,19,12,23); line(1,12,5,12); line(19,12,23,12); line(4.5,4.5,7.5,7.5); line(16.5,16.5,19.5,19.5) }
            RadioGlyph.NETWORK -> { circle(12,18,2); circle(5,6,2); circle(19,6,2); line(11,16,6,8); line(13,16,18,8) }
            RadioGlyph.STREAM -> { circle(7,12,2); circle(12,12,2); circle(17,12,2); line(9,12,10,12); line(14,12,15,12) }
            RadioGlyph.STATION -> { poly(4 to 9, 12 to 4, 20 to 9, 20 to 9, 4 to 9); line(6,9,6,18); line(12,9,12,18); line(18,9,18,18); line(4,20,20,20) }
            RadioGlyph.PLAY -> { poly(8 to 5, 19 to 12, 8 to 19, 8 to 5); line(8,5,19,12); line(19,12,8,19); line(8,19,8,5) }
            // Each bar is 3.5 grid units wide and centred on x, so bar(8f) spans 6.25..9.75.
            RadioGlyph.PAUSE -> { fun bar(x: Float) { val w = 3.5f * size.width / 24f; drawRect(tint, Offset((x * size.width / 24f) - w / 2f, 5 * size.height / 24f), androidx.compose.ui.geometry.Size(w, 14 * size.height / 24f)) }; bar(8f); bar(16f) }
            RadioGlyph.STOP -> drawRect(tint, Offset(6 * size.width / 24f, 6 * size.height / 24f), androidx.compose.ui.geometry.Size(12 * size.width / 24f, 12 * size.height / 24f))
            RadioGlyph.MENU -> { line(4,7,20,7); line(4,12,20,12); line(4,17,20,17) }
            RadioGlyph.CLOSE -> { line(5,5,19,19); line(19,5,5,19) }
            RadioGlyph.BACK -> { poly(8 to 5, 8 to 12, 15 to 12); poly(20 to 12, 9 to 12) }
            RadioGlyph.PICTURE_IN_PICTURE -> { poly(4 to 4, 20 to 4, 20 to 20, 4 to 20, 4 to 4); drawRect(tint, Offset(12 * size.width / 24f, 10 * size.height / 24f), androidx.compose.ui.geometry.Size(7 * size.width / 24f, 6 * size.height / 24f)) }
            RadioGlyph.AUDIO_WAVE -> { line(4,9,4,15); line(8,5,8,19); line(12,8,12,16); line(16,4,16,20); line(20,10,20,14) }
            // When filled, the middle knob uses a fixed 1.2 dp radius instead of 1.2 grid units,
            // so its size does not follow the canvas.
            RadioGlyph.EQUALIZER -> { line(6,20,6,14); line(12,20,12,8); line(18,20,18,11); circle(6,11,1.2f); if (filled) drawCircle(tint, 1.2.dp.toPx(), p(12, 5)) else circle(12,5,1.2f); circle(18,8,1.2f) }
            RadioGlyph.REWIND -> { poly(12 to 5, 2 to 12, 12 to 19, 12 to 5); poly(22 to 5, 12 to 12, 22 to 19, 22 to 5) }
            RadioGlyph.FORWARD -> { poly(2 to 5, 12 to 12, 2 to 19, 2 to 5); poly(12 to 5, 22 to 12, 12 to 19, 12 to 5) }
            RadioGlyph.PREVIOUS -> { poly(6 to 5, 2 to 12, 6 to 19, 6 to 5); poly(18 to 5, 14 to 12, 18 to 19, 18 to 5); line(22,5,22,19) }
            RadioGlyph.NEXT -> { poly(2 to 5, 10 to 12, 2 to 19, 2 to 5); poly(10 to 5, 18 to 12, 10 to 19, 10 to 5); line(22,5,22,19) }
            RadioGlyph.EXTERNAL_LINK -> { line(14,4,20,4); line(20,4,20,10); line(20,4,11,13); poly(10 to 5, 5 to 5, 5 to 19, 19 to 19, 19 to 14) }
        }
    }
}
