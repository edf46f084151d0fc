/*
 * Renders one row of a subtitle track list: the lazy list calls invoke with a row index, and the
 * row is built from the matching pair of track group and track index in items. The title comes
 * from the track's format. The selected look comes from the group's selection state, unless
 * subtitles are disabled. Focus changes go through FocusChangeHandler into isFocused, which drives
 * the highlight. Key presses go to TrackSelectionKeyHandler and clicks go to TrackSelectionAction,
 * each built from the shared player, the group, the track index and the callbacks.
 */
package com.miberix.miberix

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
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

class SubtitleTrackItem(private val items: List<Pair<Tracks.Group, Int>>, private val subtitlesDisabled: Boolean, private val subtitleInitialFocusIndex: Int, private val subtitleInitialFocusRequester: FocusRequester, private val onDismiss: () -> Unit, private val sharedPlayer: ExoPlayer, private val onTrackSelected: () -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index comes from the lazy list and must be below items.size, or this lookup throws.
        val (group, trackIndex) = items[index]
        val format = group.mediaTrackGroup.getFormat(trackIndex)
        // "INCONNU" marks a missing language, so the next lines can leave it out of the title. For
        // example, language "en" with no label at track index 0 gives "EN - Piste 1".
        val lang = format.language?.uppercase() ?: "INCONNU"
        val label = format.label ?: "Piste ${trackIndex + 1}"
        val rawTitle = if (lang != "INCONNU") "$lang - $label" else label
        val language = LocalDomLanguageController.current.language
        // French keeps the raw language/label title
        val displayTitle = if (language != DomAppLanguage.FRENCH) {
            domTrackPresentation(language, format, true, trackIndex).title
        } else {
            rawTitle
        }
        val isFocused = remember { mutableStateOf(false) }
        // Subtitles being disabled overrides whatever the group reports, so no row looks selected
        // then.
        val isSelected = !subtitlesDisabled && group.isTrackSelected(trackIndex)
        val itemNumber = index + 1
        // subtitleInitialFocusIndex is compared with the 1-based row number, so a value of 1
        // attaches the requester to the first row.
        val requestFocusModifier = if (subtitleInitialFocusIndex == itemNumber) {
            Modifier.focusRequester(subtitleInitialFocusRequester)
        } else {
            Modifier
        }
        val focusListener = remember { FocusChangeHandler(isFocused) }
        // The key handler is rebuilt only when one of these keys changes. Otherwise it keeps
        // pointing at an old group or callback across recompositions.
        val keyHandler = remember(onDismiss, sharedPlayer, group, trackIndex, onTrackSelected) {
            TrackSelectionKeyHandler(onDismiss, sharedPlayer, group, trackIndex, onTrackSelected)
        }
        val clickHandler = remember(sharedPlayer, group, trackIndex, onTrackSelected) {
            TrackSelectionAction(sharedPlayer, group, trackIndex, onTrackSelected)
        }
        // The focus requester and the focus listener come before focusable() so that they act on
        // this row. The preview key handler sees keys before clickable does.
        Box(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).then(requestFocusModifier).onFocusChanged(focusListener).focusable().onPreviewKeyEvent(keyHandler).clickable(onClick = clickHandler).background(if (isFocused.value) Color(0xFF0A84FF).copy(alpha = 0.4f) else Color.Transparent, RoundedCornerShape(10.dp)).border(1.dp, if (isSelected) Color(0xFF0A84FF) else Color.Transparent, RoundedCornerShape(10.dp)).padding(horizontal = 16.dp, vertical = 14.dp)) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // Selected rows show a filled green dot, and other rows show an empty white ring.
                Box(modifier = Modifier.size(16.dp).background(if (isSelected) Color(0xFF53D769) else Color.Transparent, CircleShape).border(2.dp, if (isSelected) Color(0xFF53D769) else Color.White, CircleShape))
                Spacer(modifier = Modifier.width(12.dp))
                Text(text = displayTitle, color = Color.White, fontSize = 15.sp, fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium)
            }
        }
    }
}
