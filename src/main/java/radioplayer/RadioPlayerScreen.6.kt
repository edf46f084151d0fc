package radioplayer

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.pow
import kotlin.math.sin

private val RadioPurple = Color(0xFF965EFF)
private val RadioPurpleBright = Color(0xFFBD8EFF)
private val RadioGold = Color(0xFFD5AD62)
private val RadioGoldBright = Color(0xFFFFD98D)
private val RadioWhiteFaint = Color(0x4DFFFFFF)

@Composable
private fun GlowingStationLogo(
    logoUrl: String?,
    fallbackText: String,
    buffering: Boolean,
    compact: Boolean
) {
    val transition = rememberInfiniteTransition(label = "stationGlow")
    val glowPulse by transition.animateFloat(
        initialValue = 0.96f,
        targetValue = 1.04f,
        animationSpec = infiniteRepeatable(
            animation = tween(2_200, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "stationGlowPulse"
    )
    val ringAlpha by transition.animateFloat(
        initialValue = 0.56f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(1_650, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "stationRingAlpha"
    )
    val logoSize = if (compact) 158.dp else 226.dp
    val logoRing = if (compact) 122.dp else 174.dp

    Box(
        modifier = Modifier.size(logoSize),
        contentAlignment = Alignment.Center
    ) {
        Box(
            modifier = Modifier
                .size(logoSize * glowPulse)
                .clip(CircleShape)
                .background(
                    Brush.radialGradient(
                        listOf(
                            RadioPurple.copy(alpha = 0.27f),
                            RadioPurple.copy(alpha = 0.09f),
                            Color.Transparent
                        )
                    )
                )
        )
        Canvas(modifier = Modifier.fillMaxSize()) {
            // The outer ring's radius is 48% of the box: about 108 dp of the 113 dp half-width at
            // full size. This leaves room for the stroke.
            drawCircle(
                color = RadioPurpleBright.copy(alpha = ringAlpha),
                radius = size.minDimension * 0.48f,
                style = Stroke(width = if (compact) 4.dp.toPx() else 5.dp.toPx())
            )
            // At 43.5% of the box (about 98 dp, or 69 dp compact), this ring stays outside the
            // inner disc, whose radius is 87 dp or 61 dp.
            drawCircle(
                color = RadioGold.copy(alpha = 0.64f),
                radius = size.minDimension * 0.435f,
                style = Stroke(width = 2.dp.toPx())
            )
        }
        Box(
            modifier = Modifier
                .size(logoRing)
                .clip(CircleShape)
                .background(
                    Brush.radialGradient(
                        listOf(
                            Color(0xFF192238),
                            Color(0xFF080D1A)
                        )
                    )
                )
                .border(1.dp, RadioWhiteFaint, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // Without a logo URL, the fallback text is shown in the disc instead.
            if (logoUrl != null) {
                AsyncImage(
                    model = logoUrl,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(if (compact) 18.dp else 25.dp),
                    contentScale = ContentScale.Fit
                )
            } else {
                Text(
                    text = fallbackText,
                    color = RadioGoldBright,
                    fontSize = if (compact) 46.sp else 60.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 1.5.sp
                )
            }
        }
        // Drawn last, so the spinner overlays the logo's centre.
        if (buffering) {
            CircularProgressIndicator(
                modifier = Modifier.size(if (compact) 30.dp else 40.dp),
                color = RadioGoldBright,
                strokeWidth = 3.dp
            )
        }
    }
}

@Composable
private fun MainWaveform(
    isActive: Boolean,
    modifier: Modifier = Modifier
) {
    val transition = rememberInfiniteTransition(label = "mainWave")
    // 6.28318 is about 2π, so the sine wave lines up when RepeatMode.Restart jumps back to 0.
    val phase by transition.animateFloat(
        initialValue = 0f,
        targetValue = 6.28318f,
        animationSpec = infiniteRepeatable(tween(1_700, easing = LinearEasing), RepeatMode.Restart),
        label = "mainWavePhase"
    )
    // Eases height, stroke and alpha over 380 ms. The idle value of 0.24 keeps the bars faintly
    // visible instead of hiding them.
    val activation by animateFloatAsState(
        targetValue = if (isActive) 1f else 0.24f,
        animationSpec = tween(380),
        label = "mainWaveActivation"
    )
    // The wave stays still while inactive.
    val activePhase = if (isActive) phase else 0f
    Canvas(modifier) {
        val centerY = size.height / 2f
        val width = size.width
        val left = width * 0.018f
        val right = width * 0.982f
        val usableWidth = right - left

        // Bars are laid out right to left: index 0 sits at the right edge and index 57 at the
        // left. Distance then runs from 0 at the right edge to 1 at the left.
        repeat(58) { index ->
            val progress = 1f - index / 57f
            val x = left + usableWidth * progress
            val distance = abs(x - right) / usableWidth
            // Tapers bars toward the left: curve is 1 at the right edge and 1 - 0.45² ≈ 0.80 at
            // the left. It also scales stroke width.
            val curve = 1f - (distance * 0.45f).pow(2)
            // The peak half-height is 122 px when active. The inactive value of 18 is further
            // scaled by activation, which settles at 0.24, leaving about 4 px.
            val amplitude = (if (isActive) 122f else 18f) * activation * curve
            val ripple = sin(activePhase + distance * 8.4f)
            // sin can be negative, so the magnitude is taken. Each bar is then drawn symmetrically
            // above and below the centre line.
            val height = (amplitude * ripple).absoluteValue
            drawLine(
                color = Color.White.copy(alpha = 0.92f * activation),
                start = Offset(x, centerY - height),
                end = Offset(x, centerY + height),
                strokeWidth = (1f + 1.7f * activation) * curve,
                cap = StrokeCap.Round
            )
        }
    }
}
