package radioplayer

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke

/**
 * Coordinates scale w and h separately, so a non-square size stretches every glyph. Radii taken
 * from w or minDimension do not stretch the same way.
 */
private fun DrawScope.drawRadioGlyph(
    glyph: RadioGlyph,
    color: Color,
    filled: Boolean = false,
) {
    val w = size.width
    val h = size.height
    // Stroke width is 9% of the shorter side, floored at 1.4 px. A 24×24 glyph gets 2.16 px, while
    // a 12×12 one would get 1.08 and is raised to 1.4.
    val stroke = Stroke(width = (size.minDimension * 0.09f).coerceAtLeast(1.4f), cap = StrokeCap.Round)
    val center = Offset(w / 2f, h / 2f)
    when (glyph) {
        RadioGlyph.BACK -> {
            val path = Path().apply {
                moveTo(w * 0.79f, h * 0.72f)
                cubicTo(w * 0.84f, h * 0.44f, w * 0.67f, h * 0.30f, w * 0.43f, h * 0.31f)
                lineTo(w * 0.28f, h * 0.31f)
            }
            drawPath(path, color, style = stroke)
            // Both arrowhead strokes start at the path's end point (0.28, 0.31), so moving that
            // point means updating all three places.
            drawLine(color, Offset(w * 0.28f, h * 0.31f), Offset(w * 0.45f, h * 0.16f), stroke.width, StrokeCap.Round)
            drawLine(color, Offset(w * 0.28f, h * 0.31f), Offset(w * 0.45f, h * 0.47f), stroke.width, StrokeCap.Round)
        }
        RadioGlyph.HEART -> {
            val path = Path().apply {
                moveTo(w * 0.5f, h * 0.82f)
                cubicTo(w * 0.15f, h * 0.61f, w * 0.12f, h * 0.31f, w * 0.33f, h * 0.25f)
                // The two inner curves meet at (0.5, 0.31) with a control point equal to that
                // endpoint, which keeps the top notch a sharp cusp. The halves mirror about x =
                // 0.5 (0.15↔0.85, 0.12↔0.88, 0.33↔0.67).
                cubicTo(w * 0.44f, h * 0.22f, w * 0.5f, h * 0.31f, w * 0.5f, h * 0.31f)
                cubicTo(w * 0.5f, h * 0.31f, w * 0.56f, h * 0.22f, w * 0.67f, h * 0.25f)
                cubicTo(w * 0.88f, h * 0.31f, w * 0.85f, h * 0.61f, w * 0.5f, h * 0.82f)
                close()
            }
            // HEART is the only glyph that reads filled; every other branch ignores it.
            if (filled) drawPath(path, color, style = Fill) else drawPath(path, color, style = stroke)
        }
        RadioGlyph.PREVIOUS -> {
            drawLine(color, Offset(w * 0.25f, h * 0.25f), Offset(w * 0.25f, h * 0.75f), stroke.width, StrokeCap.Round)
            val path = Path().apply {
                moveTo(w * 0.72f, h * 0.23f)
                lineTo(w * 0.34f, h * 0.50f)
                lineTo(w * 0.72f, h * 0.77f)
                close()
            }
            // drawPath defaults to Fill, so these triangles are always solid.
            drawPath(path, color)
        }
        RadioGlyph.NEXT -> {
            drawLine(color, Offset(w * 0.75f, h * 0.25f), Offset(w * 0.75f, h * 0.75f), stroke.width, StrokeCap.Round)
            val path = Path().apply {
                moveTo(w * 0.28f, h * 0.23f)
                lineTo(w * 0.66f, h * 0.50f)
                lineTo(w * 0.28f, h * 0.77f)
                close()
            }
            drawPath(path, color)
        }
        RadioGlyph.PLAY -> {
            val path = Path().apply {
                moveTo(w * 0.34f, h * 0.22f)
                lineTo(w * 0.75f, h * 0.50f)
                lineTo(w * 0.34f, h * 0.78f)
                close()
            }
            drawPath(path, color)
        }
        RadioGlyph.PAUSE -> {
            // No corner radius is passed, so these bars have square corners.
            drawRoundRect(color, Offset(w * 0.29f, h * 0.22f), Size(w * 0.15f, h * 0.56f))
            drawRoundRect(color, Offset(w * 0.56f, h * 0.22f), Size(w * 0.15f, h * 0.56f))
        }
        RadioGlyph.MORE -> {
            drawCircle(color, radius = w * 0.07f, center = Offset(w * 0.25f, h * 0.5f))
            drawCircle(color, radius = w * 0.07f, center = center)
            drawCircle(color, radius = w * 0.07f, center = Offset(w * 0.75f, h * 0.5f))
        }
        RadioGlyph.BROADCAST -> {
            drawCircle(color, radius = w * 0.10f, center = center)
            // Angles are degrees clockwise from 3 o'clock. The inner arcs cover −54..54 and
            // 126..234, which mirror each other across the vertical axis. The outer arcs use
            // −48..48 and 132..228.
            drawArc(
                color = color,
                startAngle = -54f,
                sweepAngle = 108f,
                useCenter = false,
                topLeft = Offset(w * 0.28f, h * 0.28f),
                size = Size(w * 0.44f, h * 0.44f),
                style = stroke,
            )
            drawArc(
                color = color,
                startAngle = 126f,
                sweepAngle = 108f,
                useCenter = false,
                topLeft = Offset(w * 0.28f, h * 0.28f),
                size = Size(w * 0.44f, h * 0.44f),
                style = stroke,
            )
            drawArc(
                color = color,
                startAngle = -48f,
                sweepAngle = 96f,
                useCenter = false,
                topLeft = Offset(w * 0.12f, h * 0.12f),
                size = Size(w * 0.76f, h * 0.76f),
                style = Stroke(width = stroke.width * 0.86f, cap = StrokeCap.Round),
            )
            drawArc(
                color = color,
                startAngle = 132f,
                sweepAngle = 96f,
                useCenter = false,
                topLeft = Offset(w * 0.12f, h * 0.12f),
                size = Size(w * 0.76f, h * 0.76f),
                style = Stroke(width = stroke.width * 0.86f, cap = StrokeCap.Round),
            )
        }
        RadioGlyph.SPEAKER -> {
            val path = Path().apply {
                moveTo(w * 0.18f, h * 0.39f)
                lineTo(w * 0.34f, h * 0.39f)
                lineTo(w * 0.53f, h * 0.22f)
                lineTo(w * 0.53f, h * 0.78f)
                lineTo(w * 0.34f, h * 0.61f)
                lineTo(w * 0.18f, h * 0.61f)
                close()
            }
            drawPath(path, color)
            drawArc(
                color = color,
                startAngle = -55f,
                sweepAngle = 110f,
                useCenter = false,
                topLeft = Offset(w * 0.42f, h * 0.31f),
                size = Size(w * 0.34f, h * 0.38f),
                style = stroke,
            )
            drawArc(
                color = color,
                startAngle = -52f,
                sweepAngle = 104f,
                useCenter = false,
                topLeft = Offset(w * 0.40f, h * 0.18f),
                size = Size(w * 0.52f, h * 0.64f),
                style = Stroke(width = stroke.width * 0.82f, cap = StrokeCap.Round),
            )
        }
        RadioGlyph.CLOCK -> {
            // The dial radius uses minDimension, but the hand tips use w and h, so on a non-square
            // size the hands no longer match the dial.
            drawCircle(color, radius = size.minDimension * 0.38f, center = center, style = Stroke(width = stroke.width))
            drawLine(color, center, Offset(w * 0.50f, h * 0.29f), stroke.width, StrokeCap.Round)
            drawLine(color, center, Offset(w * 0.66f, h * 0.56f), stroke.width, StrokeCap.Round)
        }
        RadioGlyph.MUSIC -> {
            drawLine(color, Offset(w * 0.48f, h * 0.20f), Offset(w * 0.48f, h * 0.68f), stroke.width, StrokeCap.Round)
            drawLine(color, Offset(w * 0.48f, h * 0.20f), Offset(w * 0.78f, h * 0.14f), stroke.width, StrokeCap.Round)
            drawLine(color, Offset(w * 0.78f, h * 0.14f), Offset(w * 0.78f, h * 0.58f), stroke.width, StrokeCap.Round)
            drawCircle(color, radius = w * 0.13f, center = Offset(w * 0.35f, h * 0.72f))
            drawCircle(color, radius = w * 0.13f, center = Offset(w * 0.65f, h * 0.62f))
        }
        RadioGlyph.GLOBE -> {
            drawCircle(color, radius = size.minDimension * 0.40f, center = center, style = Stroke(width = stroke.width))
            drawOval(color, topLeft = Offset(w * 0.36f, h * 0.10f), size = Size(w * 0.28f, h * 0.80f), style = Stroke(width = stroke.width * 0.78f))
            // No cap is given here, so the equator ends flush at the rim instead of rounded.
            drawLine(color, Offset(w * 0.12f, h * 0.50f), Offset(w * 0.88f, h * 0.50f), stroke.width * 0.78f)
        }
        RadioGlyph.MESSAGE -> {
            val path = Path().apply {
                moveTo(w * 0.16f, h * 0.20f)
                lineTo(w * 0.84f, h * 0.20f)
                lineTo(w * 0.84f, h * 0.66f)
                lineTo(w * 0.53f, h * 0.66f)
                lineTo(w * 0.33f, h * 0.83f)
                lineTo(w * 0.33f, h * 0.66f)
                lineTo(w * 0.16f, h * 0.66f)
                close()
            }
            drawPath(path, color, style = stroke)
        }
        RadioGlyph.QUALITY -> {
            val unit = w * 0.11f
            val gap = w * 0.075f
            // Bar i starts at 0.12w + i·0.185w, so the fifth bar ends at 0.97w. A sixth would
            // start at 1.045w, past the right edge. Each bar is centred vertically.
            listOf(0.28f, 0.48f, 0.72f, 0.52f, 0.34f).forEachIndexed { index, value ->
                val barHeight = h * value
                val left = w * 0.12f + index * (unit + gap)
                val top = (h - barHeight) / 2f
                drawRoundRect(color, Offset(left, top), Size(unit, barHeight))
            }
        }
    }
}
