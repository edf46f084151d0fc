/*
 * Computes where a poster tile and up to eight controls sit in a controls area of a given width,
 * scaled by the font scale. When the width fits every control at its minimum size, all of them
 * form one row: poster, three controls, a central play slot and four more. Otherwise the poster is
 * followed by a grid of one to four columns. With compactOverflow on a narrow width, only controls
 * 2, 3, 4 and 7 remain. verticalNeighbor uses the same grid to move focus between rows.
 */
package elvitor

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

class SeriesControlsLayoutPlan(
    val width: Float,
    fontScale: Float,
    compactOverflow: Boolean = false,
) {
    private val gap = 6f
    /**
     * Font scales below 1 count as 1, so controls never shrink below their base size.
     */
    private val textScale = fontScale.coerceAtLeast(1f)
    private val minControlWidth = 72f * textScale
    private val posterWidth = 46f
    private val playWidth = 80f * textScale
    /**
     * Scale 1 gives max(76, 68) = 76, and scale 2 gives 96.
     */
    val rowHeight = max(76f, 28f * textScale + 40f)
    /**
     * At scale 1 this threshold is 12 + 80 + 2 × (288 + 18) = 704.
     */
    val wide = width >= gap * 2f + playWidth + (4f * minControlWidth + gap * 3f) * 2f
    val collapsed = compactOverflow && !wide
    val visibleControls = if (collapsed) listOf(2, 3, 4, 7) else (0..7).toList()

    val columns =
        if (wide) {
            8
        } else {
            // Number of minimum-width controls that fit after the poster, clamped to 1..4. At
            // scale 1, a width of 400 gives floor(354 / 78) = 4 columns, and a width of 200 gives
            // 1.
            floor((width - posterWidth - gap + gap) / (minControlWidth + gap)).toInt().coerceIn(1, 4)
        }

    val rows =
        if (wide) {
            1
        } else {
            // For example, 8 controls in 4 columns take 2 rows, and the collapsed 4 take 1.
            ceil(visibleControls.size / columns.toFloat()).toInt()
        }

    /**
     * For example, 2 rows of 76 give 158.
     */
    val height = rowHeight * rows + gap * (rows - 1)

    val slots: List<SeriesControlSlot> =
        if (wide) {
            // At width 800 and scale 1, each half is 354 wide, the left slots are 96.67 wide and
            // the right slots 84. Play sits at x 360 and the right group starts at x 446, giving
            // nine slots in all.
            val controlsWidth = (width - playWidth - gap * 2f) / 2f
            val leftWidth = (controlsWidth - posterWidth - gap * 3f) / 3f
            val rightWidth = (controlsWidth - gap * 3f) / 4f

            buildList {
                add(SeriesControlSlot(0f, 0f, posterWidth, rowHeight))

                val rightStart = controlsWidth + gap + playWidth + gap

                repeat(3) { index ->
                    add(
                        SeriesControlSlot(
                            x = posterWidth + gap + index * (leftWidth + gap),
                            y = 0f,
                            width = leftWidth,
                            height = rowHeight,
                        ),
                    )
                }

                add(
                    SeriesControlSlot(
                        x = gap + controlsWidth,
                        y = 0f,
                        width = playWidth,
                        height = rowHeight,
                    ),
                )

                repeat(4) { index ->
                    add(
                        SeriesControlSlot(
                            x = rightStart + index * (rightWidth + gap),
                            y = 0f,
                            width = rightWidth,
                            height = rowHeight,
                        ),
                    )
                }
            }
        } else {
            val gridStart = posterWidth + gap
            val controlWidth =
                ((width - gridStart - gap * (columns - 1)) / columns).coerceAtLeast(1f)

            buildList {
                add(SeriesControlSlot(0f, 0f, posterWidth, rowHeight))

                // Controls fill rows left to right after the poster slot, in visibleControls
                // order.
                visibleControls.forEachIndexed { index, _ ->
                    val column = index % columns
                    val row = index / columns
                    add(
                        SeriesControlSlot(
                            x = gridStart + column * (controlWidth + gap),
                            y = row * (rowHeight + gap),
                            width = controlWidth,
                            height = rowHeight,
                        ),
                    )
                }
            }
        }

    /**
     * Finds the control to focus when moving up (direction −1) or down (+1) from control index.
     * enabled is indexed by control number, and rows whose visible controls are all disabled are
     * skipped. In the row found, the control nearest the current column wins, the leftmost on a
     * tie. Returns null in the single-row layout, for a hidden control, or past the edge. Example
     * with 4 columns: moving up from control 5 (row 1, column 1) gives control 1 if it is enabled.
     */
    fun verticalNeighbor(index: Int, direction: Int, enabled: List<Boolean>): Int? {
        if (wide) return null

        val currentPosition = visibleControls.indexOf(index)
        if (currentPosition < 0) return null

        val start = currentPosition / columns
        val column = currentPosition % columns
        var targetRow = start + direction

        while (targetRow in 0 until rows) {
            val rowStart = targetRow * columns
            val rowEnd = min(rowStart + columns, visibleControls.size)
            val candidates = (rowStart until rowEnd)
                .filter { enabled[visibleControls[it]] }
            if (candidates.isNotEmpty()) {
                val targetPosition = candidates.minBy { abs((it % columns) - column) }
                return visibleControls[targetPosition]
            }
            targetRow += direction
        }

        return null
    }
}
