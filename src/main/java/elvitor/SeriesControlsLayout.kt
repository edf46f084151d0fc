/*
 * Places each child composable in a fixed slot from a precomputed plan, so children do not size
 * themselves. The measure policy pairs children with slots by index and measures each child to its
 * slot's width, cut off at the available width. It then places each child at its slot origin. The
 * layout itself takes the full available width and the plan's height.
 */
package elvitor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

@Composable
fun SeriesControlsLayout(
    plan: SeriesControlsLayoutPlan,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    // The policy is rebuilt only when the plan changes, so the slot math always follows the
    // current plan.
    val measurePolicy = remember(plan) {
        MeasurePolicy { measurables, constraints ->
            check(measurables.size == plan.slots.size)
            val placeables = measurables.mapIndexed { index, measurable ->
                val slot = plan.slots[index]
                val x = slot.x.dp.roundToPx()
                val right = (slot.x + slot.width).dp.roundToPx().coerceAtMost(constraints.maxWidth)
                // The first control is measured at a fixed 66dp and centered vertically in its slot
                val height = if (index == 0) 66.dp.roundToPx() else slot.height.dp.roundToPx()
                measurable.measure(
                    Constraints.fixed(
                        width = (right - x).coerceAtLeast(1),
                        height = height
                    )
                )
            }
            val height = plan.height.dp.roundToPx()
            layout(constraints.maxWidth, height) {
                placeables.forEachIndexed { index, placeable ->
                    val slot = plan.slots[index]
                    val yOffset = if (index == 0) {
                        (slot.height.dp.roundToPx() - placeable.height) / 2
                    } else {
                        0
                    }
                    placeable.placeRelative(
                        slot.x.dp.roundToPx(),
                        slot.y.dp.roundToPx() + yOffset
                    )
                }
            }
        }
    }

    Layout(
        content = content,
        modifier = modifier,
        measurePolicy = measurePolicy
    )
}
