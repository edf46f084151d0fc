/*
 * Renders one season menu entry in a lazy list, marks it active when it is the selected season,
 * and wires directional focus to neighbouring entries. Focus requesters are looked up by the
 * season's own index, and the remembered callbacks scroll the list on focus and report a selection
 * on click.
 */
package com.miberix.miberix

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SeriesReferenceSeasonItem(
    private val items: List<IndexedValue<SeriesSeasonDisplay>>,
    private val safeSelectedSeasonIndex: Int,
    private val cyanAccent: Color,
    private val cyanBright: Color,
    private val focusGreen: Color,
    private val seasonItemFocusRequesters: List<FocusRequester>,
    private val selectorFocusRequester: FocusRequester,
    private val seasonMenuScrollScope: CoroutineScope,
    private val listState: LazyListState,
    private val onSelectSeason: (Int) -> Unit,
    private val d: (Float) -> Dp,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The list position and the season index can differ: the season index comes from the
        // IndexedValue and drives focus and selection.
        val indexedSeason = items[index]
        val seasonIndex = indexedSeason.index
        val seasonLabel = seriesSeasonPillLabel(indexedSeason.value.number)
        val isActive = seasonIndex == safeSelectedSeasonIndex
        SeriesReferenceSeasonMenuItem(
            label = seasonLabel,
            isActive = isActive,
            textColor = cyanAccent,
            activeBorderColor = cyanBright,
            inactiveBorderColor = focusGreen,
            focusRequester = seasonItemFocusRequesters.getOrNull(seasonIndex),
            // The first season moves focus back up to the selector itself.
            upFocusRequester = if (seasonIndex > 0) {
                // getOrNull yields null past either end: for season index 2 of 3, up and left use
                // requester 1, while right and down look up index 3 and get null.
                seasonItemFocusRequesters.getOrNull(seasonIndex - 1)
            } else {
                selectorFocusRequester
            },
            rightFocusRequester = seasonItemFocusRequesters.getOrNull(seasonIndex + 1),
            leftFocusRequester = seasonItemFocusRequesters.getOrNull(seasonIndex - 1),
            downFocusRequester = seasonItemFocusRequesters.getOrNull(seasonIndex + 1),
            onFocused = remember(seasonMenuScrollScope, listState, seasonIndex) {
                // The keyed remember keeps the same action object across recompositions until the
                // scope, list state or season index changes.
                SeasonScrollAction(seasonMenuScrollScope, listState, seasonIndex)
            },
            onClick = remember(onSelectSeason, seasonIndex) {
                // Rebuilt only when the selection callback or the season index changes.
                SeasonSelectAction(onSelectSeason, seasonIndex)
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(d(50f))
        )
    }
}
