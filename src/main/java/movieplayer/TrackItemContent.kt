/*
 * Renders one track row of a lazy list, showing the track name, its language in upper case, and
 * its own selected flag.
 */
package movieplayer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester

class TrackItemContent(
    private val items: List<VodTrackInfo>,
    private val firstFocusRequester: FocusRequester,
    private val onTrackClick: (VodTrackInfo) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val track = items[i]
        // Only row 0 gets firstFocusRequester. The click action is rebuilt only when onTrackClick
        // or the track changes.
        PanelChoiceRow(
            title = track.name,
            subtitle = track.language.uppercase(),
            selected = track.isSelected,
            focusRequester = if (i == 0) firstFocusRequester else null,
            onClick = remember(onTrackClick, track) { TrackClickAction(onTrackClick, track) },
        )
    }
}
