/*
 * Draws one selectable row of the player side panel as a Compose Row whose look follows two
 * states: focus, tracked locally through onFocusChanged, and selection, which is passed in. Focus
 * is wired through an optional requester and explicit up and down links. The clickable modifier
 * both runs onClick and gives the row its focus target.
 */
package elvitor

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.miberix.miberix.ui.theme.AccentGold
import com.miberix.miberix.ui.theme.PlayerGoldBright

/**
 * One choosable row of the player side panel: a title, an optional line below it and a check mark
 * on the selected row. previousFocusRequester and nextFocusRequester link the row into the
 * panel's up/down chain; a null requester leaves that direction to the default focus search.
 * onFocus runs each time the row gains focus, onClick on OK or a tap while enabled.
 */
@Composable
fun PanelChoiceRow(
    title: String,
    subtitle: String,
    selected: Boolean,
    focusRequester: FocusRequester?,
    previousFocusRequester: FocusRequester? = null,
    nextFocusRequester: FocusRequester? = null,
    enabled: Boolean = true,
    onFocus: () -> Unit = {},
    onClick: () -> Unit
) {
    // Local to this row and set only by onFocusChanged, so it starts at false again whenever the
    // row re-enters composition.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(12.dp)
    // Modifier order matters here. The requester, focus properties and focus observer come before
    // clickable, whose focus target they attach to. The clip comes before the background and
    // border so both follow the rounded shape, and the inner padding comes last so it pads only
    // the content.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp)
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .focusProperties {
                previousFocusRequester?.let { up = it }
                nextFocusRequester?.let { down = it }
            }
            .onFocusChanged { state ->
                focused = state.isFocused
                if (state.isFocused) onFocus()
            }
            .clip(shape)
            .background(
                when {
                    // Focus wins over selection: a focused selected row shows the focus fill, and
                    // only the bold title and the check mark still mark it as selected.
                    focused -> Color.White.copy(alpha = 0.16f)
                    selected -> AccentGold.copy(alpha = 0.12f)
                    else -> Color.White.copy(alpha = 0.04f)
                }
            )
            .border(
                width = if (focused) 2.dp else 1.dp,
                color = if (focused) PlayerGoldBright else Color.White.copy(alpha = 0.08f),
                shape = shape
            )
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The text column takes the width the check mark leaves, so a long title ends in an
        // ellipsis instead of pushing the mark out of the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                color = if (enabled) Color.White else Color.White.copy(alpha = 0.45f),
                fontSize = 15.sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // A blank subtitle draws no second line, so single-line rows stay compact.
            if (subtitle.isNotBlank()) {
                Text(
                    text = subtitle,
                    color = Color.White.copy(alpha = 0.6f),
                    fontSize = 12.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        // The check mark is added only for the selected row, and its null content description
        // leaves the title as the row's only text.
        if (selected) {
            Icon(
                imageVector = Icons.Filled.Check,
                contentDescription = null,
                tint = PlayerGoldBright,
                modifier = Modifier.size(20.dp)
            )
        }
    }
}
