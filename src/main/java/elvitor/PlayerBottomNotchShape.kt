/*
 * Draws a body with rounded top and bottom corners plus a centered tab hanging from its bottom
 * edge down to the full height. createOutline converts the dp settings to pixels, traces one
 * closed path clockwise from the top-left corner, and returns it as a generic outline. It reuses
 * the last path while the size is unchanged.
 */
package elvitor

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

internal class PlayerBottomNotchShape(
    private val cornerRadiusDp: Float = 18f,
    private val notchWidthDp: Float = 88f,
    private val notchDepthDp: Float = 8f,
    private val notchCurveDp: Float = 16f
) : Shape {
    /**
     * Holds the most recent outline; the cache key is the size alone, so density and layout
     * direction are not compared.
     */
    private var cachedSize: Size? = null
    private var cachedPath: Path? = null

    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density
    ): Outline {
        cachedPath?.let { path ->
            if (size == cachedSize) return Outline.Generic(path)
        }

        val cornerRadiusPx = with(density) { cornerRadiusDp.dp.toPx() }
        val notchWidthPx = with(density) { notchWidthDp.dp.toPx() }
        val notchDepthPx = with(density) { notchDepthDp.dp.toPx() }
        val notchCurvePx = with(density) { notchCurveDp.dp.toPx() }
        val path = Path()
        val width = size.width
        val height = size.height
        // The body stops notchDepth above the bottom: at density 1 with a height of 80 px,
        // notchTop is 72, which leaves 8 px for the tab.
        val notchTop = height - notchDepthPx

        path.moveTo(cornerRadiusPx, 0f)
        path.lineTo(width - cornerRadiusPx, 0f)
        path.quadraticTo(width, 0f, width, cornerRadiusPx)
        path.lineTo(width, notchTop - cornerRadiusPx)
        path.quadraticTo(width, notchTop, width - cornerRadiusPx, notchTop)
        // Centered tab that drops below the rounded body down to the full height
        val notchHalfWidth = notchWidthPx / 2f
        val notchCenter = width / 2f
        val notchRight = notchCenter + notchHalfWidth
        val notchLeft = notchCenter - notchHalfWidth
        path.lineTo(notchRight + notchCurvePx, notchTop)
        // Each side of the tab bends over notchCurve, so at the defaults the tab is 120dp wide
        // where it meets the body and 56dp wide along the bottom.
        path.cubicTo(notchRight, notchTop, notchRight, height, notchRight - notchCurvePx, height)
        path.lineTo(notchLeft + notchCurvePx, height)
        path.cubicTo(notchLeft, height, notchLeft, notchTop, notchLeft - notchCurvePx, notchTop)
        path.lineTo(cornerRadiusPx, notchTop)
        path.quadraticTo(0f, notchTop, 0f, notchTop - cornerRadiusPx)
        path.lineTo(0f, cornerRadiusPx)
        path.quadraticTo(0f, 0f, cornerRadiusPx, 0f)
        path.close()
        cachedSize = size
        cachedPath = path
        return Outline.Generic(path)
    }
}
