/*
 * Builds a Compose outline: a rectangle with rounded top and bottom corners whose bottom edge sits
 * notchDepth above the layout bottom, plus a centred tab that reaches the full height and is
 * joined to that edge by cubic curves. All sizes are given in dp and converted with the density
 * passed to createOutline, and the finished path is kept for the next call with the same size.
 */
package movieplayer

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

// Forme à coins arrondis avec une encoche centrale en « cloche renversée »
// sous le bord inférieur.
internal class PlayerBottomNotchShape(
    private val cornerRadiusDp: Float = 18f,
    private val notchWidthDp: Float = 88f,
    private val notchDepthDp: Float = 8f,
    private val notchCurveDp: Float = 16f,
) : Shape {
    // Reuses the last path while the size is unchanged.
    private var cachedSize: Size? = null
    private var cachedPath: Path? = null

    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density,
    ): Outline {
        // The cached path is reused only when the size equals the last one built; density and
        // layout direction do not take part in that check.
        cachedPath
            ?.takeIf { size == cachedSize }
            ?.let { return Outline.Generic(it) }

        val radius = with(density) { cornerRadiusDp.dp.toPx() }
        val notchWidth = with(density) { notchWidthDp.dp.toPx() }
        val notchDepth = with(density) { notchDepthDp.dp.toPx() }
        val notchCurve = with(density) { notchCurveDp.dp.toPx() }
        val width = size.width
        val height = size.height
        // Example at density 2 in a 1000×200 px box: radius 36, bottomLine 184, and the tab spans
        // x 380–620 where it leaves the body edge, narrowing to a flat bottom from 444 to 556 at y
        // 200.
        val bottomLine = height - notchDepth
        val halfNotch = notchWidth / 2f
        val left = width / 2f - halfNotch
        val right = width / 2f + halfNotch

        return Path()
            .apply {
                moveTo(radius, 0f)
                lineTo(width - radius, 0f)
                quadraticTo(width, 0f, width, radius)
                lineTo(width, bottomLine - radius)
                quadraticTo(width, bottomLine, width - radius, bottomLine)
                lineTo(right + notchCurve, bottomLine)
                // Both control points sit on x = right, so the curve leaves the body edge
                // horizontally and reaches the tab's bottom horizontally; the mirrored curve on
                // the left does the same.
                cubicTo(
                    right,
                    bottomLine,
                    right,
                    height,
                    right - notchCurve,
                    height,
                )
                lineTo(left + notchCurve, height)
                cubicTo(
                    left,
                    height,
                    left,
                    bottomLine,
                    left - notchCurve,
                    bottomLine,
                )
                lineTo(radius, bottomLine)
                quadraticTo(0f, bottomLine, 0f, bottomLine - radius)
                lineTo(0f, radius)
                quadraticTo(0f, 0f, radius, 0f)
                close()
            }
            .also {
                cachedSize = size
                cachedPath = it
            }
            .let { Outline.Generic(it) }
    }
}
