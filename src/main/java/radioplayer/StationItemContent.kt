/*
 * Holds the values shared by every row of the station list, so each row call needs only an index.
 * invoke reads the station at that index, works out its selected, favourite and first-item flags,
 * and passes them with the shared focus requesters to CategoryStationRow.
 */
package radioplayer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

import com.miberix.miberix.XtreamRadio

/**
 * Item content for one station row in the radio program panel list.
 */
internal class StationItemContent(
    private val items: List<XtreamRadio>,
    private val currentIndex: Int,
    private val favoriteRadioIds: Set<Int>,
    private val compact: Boolean,
    private val backFocusRequester: FocusRequester,
    private val playFocusRequester: FocusRequester,
    private val favoriteFocusRequester: FocusRequester,
    private val onRememberStationFocus: (Int) -> Unit,
    private val onStationSelected: (Int) -> Unit,
    private val stationFocusRequesters: List<FocusRequester>
) {
    /**
     * The index i must be valid for both items and stationFocusRequesters, or the lookups throw
     * IndexOutOfBoundsException.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val radio = items[i]
        // At most one row is selected. If currentIndex is outside the list, no row is.
        val selected = i == currentIndex
        // Favourite status matches on stream_id, not on list position, so reordering the list
        // keeps each mark with its station.
        val isFav = favoriteRadioIds.contains(radio.stream_id)
        val isFirst = i == 0
        // remember keyed on the callback and index hands the row the same lambda across
        // recompositions. A new lambda is built only when either key changes.
        val onRemember = remember(onRememberStationFocus, i) { { onRememberStationFocus(i) } }
        val onTap = remember(onStationSelected, i) { { onStationSelected(i) } }
        // Station numbers shown to the user start at 1.
        CategoryStationRow(
            radio = radio, stationNumber = i + 1, selected = selected, isFavorite = isFav,
            compact = compact, isFirstItem = isFirst,
            backFocusRequester = backFocusRequester,
            playFocusRequester = playFocusRequester,
            favoriteFocusRequester = favoriteFocusRequester,
            onRememberFocus = onRemember,
            onActivate = onTap,
            modifier = Modifier.focusRequester(stationFocusRequesters[i])
        )
    }
}
