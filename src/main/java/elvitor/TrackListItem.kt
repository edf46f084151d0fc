/*
 * Draws one audio or subtitle track row with its name, upper-cased language and selection state. A
 * click passes the track to the callback.
 */
package elvitor

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester

private class TrackListItem(
    private val items: List<SeriesTrackInfo>,
    private val firstFocusRequester: FocusRequester?,
    private val onTrackClick: (SeriesTrackInfo) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
val track = items[index]
                    // Only the first row gets the external focus requester; the other rows get
                    // null.
                    PanelChoiceRow(
                        title = track.name,
                        subtitle = track.language.uppercase(),
                        selected = track.isSelected,
                        focusRequester = if (index == 0) firstFocusRequester else null,
                        onClick = remember(onTrackClick, track) { TrackClickAction(onTrackClick, track) },
                    )
    }
}
