/*
 * Renders one selectable row of the audio track dialog from the (group, track index) pair at the
 * given item index. invoke builds a label from the track's format and keeps focus in remembered
 * state updated by AudioTrackFocusHandler. Key presses go to AudioTrackKeyHandler and clicks go to
 * AudioTrackSelectAction; each gets the shared player, the group, the track index and the
 * callbacks. Focus sets the translucent fill, while selection sets the border, the filled green
 * dot and the bold text. Only one row gets the initial focus requester, so a caller holding that
 * requester can move focus straight to it.
 */
package com.miberix.miberix

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer

// Content of one row in the audio track dialog list.
internal class AudioTrackItem(
    private val items: List<Pair<Tracks.Group, Int>>,
    private val sharedPlayer: ExoPlayer,
    private val audioInitialFocusIndex: Int,
    private val audioInitialFocusRequester: FocusRequester,
    private val onDismiss: () -> Unit,
    private val onTrackSelected: () -> Unit
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        itemIndex: Int
    ) {
        // items.get throws if itemIndex is outside the list, so the lazy list must be given
        // exactly items.size entries.
        val (group, trackIndex) = items.get(itemIndex)
        val format = group.mediaTrackGroup.getFormat(trackIndex)
        val rawLang = format.language?.uppercase() ?: "INCONNU"
        val rawName = format.label ?: "Piste ${trackIndex + 1}"
        // The sentinel marks a missing language, and the prefix is then dropped. For example,
        // language "en" with no label on track 0 gives "EN - Piste 1", and no language gives just
        // "Piste 1".
        val label = if (rawLang != "INCONNU") "$rawLang - $rawName" else rawName
        val language = LocalDomLanguageController.current.language
        // Only French uses the label built above; every other language takes its title from
        // domTrackPresentation.
        val displayLabel =
            if (language == DomAppLanguage.FRENCH) label else domTrackPresentation(
                language,
                format,
                false,
                trackIndex
            ).title
        // This state survives recomposition, is written only by the focus handler, and chooses the
        // row's fill colour.
        val isFocused = remember { mutableStateOf(false) }
        // Only highlighted when the track is selected through an explicit override.
        val isSelected = group.isTrackSelected(trackIndex) &&
            !sharedPlayer.trackSelectionParameters.overrides.isEmpty()
        // The requester goes on the row whose itemIndex plus one equals audioInitialFocusIndex;
        // for example, 3 targets itemIndex 2. It is added before focusable so that it binds to
        // this row's focus target.
        val focusModifier = Modifier.then(
            if (audioInitialFocusIndex == itemIndex + 1)
                Modifier.focusRequester(audioInitialFocusRequester)
            else
                Modifier
        )
        // Modifier order matters here. The outer 4.dp padding lies outside the fill and border,
        // which leaves gaps between rows. The last padding lies inside them, so the highlight
        // covers the text area.
        Box(modifier = Modifier.fillMaxWidth()
            .padding(vertical = 4.dp)
            .then(focusModifier)
            .onFocusChanged(remember { AudioTrackFocusHandler(isFocused) })
            .focusable().onPreviewKeyEvent(
                remember(onDismiss, sharedPlayer, group, trackIndex, onTrackSelected) {
                    // The handler is rebuilt only when one of its keys changes. It also uses
                    // onDismiss, so onDismiss is a key here but not for the click action.
                    AudioTrackKeyHandler(onDismiss, sharedPlayer, group, trackIndex, onTrackSelected)
                }
            )
            .clickable(
                onClick = remember(sharedPlayer, group, trackIndex, onTrackSelected) {
                    AudioTrackSelectAction(sharedPlayer, group, trackIndex, onTrackSelected)
                }
            )
            .background(
                color = if (isFocused.value) Color(0xFF0A84FF).copy(alpha = 0.4f) else Color.Transparent,
                shape = RoundedCornerShape(10.dp)
            )
            .border(
                1.dp,
                if (isSelected) Color(0xFF0A84FF) else Color.Transparent,
                RoundedCornerShape(10.dp)
            )
            .padding(horizontal = 16.dp, vertical = 14.dp)) {
            Row(verticalAlignment = Alignment.Companion.CenterVertically) {
                // This is a radio-style marker: a white ring when unselected and a filled green
                // dot when selected.
                Box(
                    modifier = Modifier.size(16.dp)
                        .background(
                            if (isSelected) Color(0xFF53D769) else Color.Transparent,
                            shape = CircleShape
                        )
                        .border(
                            2.dp, if (isSelected) Color(0xFF53D769) else Color.White,
                            CircleShape
                        )
                )
                Spacer(modifier = Modifier.width(12.dp))
                Text(
                    text = displayLabel, color = Color.White, fontSize = 15.sp,
                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium
                )
            }
        }
    }

}
