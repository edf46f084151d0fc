/*
 * Binds a season index to onSelectSeason so it can be invoked without arguments.
 */
package com.miberix.miberix

internal class SeasonSelectAction(
    private val onSelectSeason: (Int) -> Unit,
    private val seasonIndex: Int
) : () -> Unit {
    override fun invoke() {
        onSelectSeason(seasonIndex)
    }
}
