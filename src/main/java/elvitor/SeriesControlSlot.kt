/*
 * Position and size of one control's slot, in dp.
 */
package elvitor

data class SeriesControlSlot(
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float
)
