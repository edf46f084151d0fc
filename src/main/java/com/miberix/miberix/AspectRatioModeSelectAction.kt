/*
 * Calls onModeSelected with this entry's fixed index when invoked.
 */
package com.miberix.miberix

class AspectRatioModeSelectAction(
    private val onModeSelected: (Int) -> Unit,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        onModeSelected(index)
    }
}
