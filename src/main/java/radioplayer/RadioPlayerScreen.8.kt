package radioplayer

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.miberix.miberix.domStreamLabel
import com.miberix.miberix.DomTextKey
import com.miberix.miberix.domUiLabel
import com.miberix.miberix.XtreamRadio

private val RadioPanel = Color(0xD90B1325)
private val RadioPanelBorder = Color(0x4D9EA8C0)
private val RadioPurple = Color(0xFF965EFF)
private val RadioPurpleBright = Color(0xFFBD8EFF)
private val RadioGoldBright = Color(0xFFFFD98D)
private val RadioWhite = Color(0xFFFFFFFF)
private val RadioWhiteSoft = Color(0xCCFFFFFF)
private val RadioWhiteMuted = Color(0x8AFFFFFF)

@Composable
private fun RadioControlButton(
    glyph: RadioGlyph,
    onClick: () -> Unit,
    tint: Color = RadioWhite,
    size: Dp = 40.dp,
    compact: Boolean,
    focusRequester: FocusRequester? = null,
    mainFocusRequester: FocusRequester? = null,
    listFocusRequester: FocusRequester? = null,
    leftFocusRequester: FocusRequester? = null,
    rightFocusRequester: FocusRequester? = null,
    upFocusRequester: FocusRequester? = null,
    downFocusRequester: FocusRequester? = null
) {
    val interactionSource = remember { MutableInteractionSource() }
    // One flag drives the background, border, 1.08 scale and glyph colour, so they switch
    // together.
    var focused by remember { mutableStateOf(false) }
    
    val buttonModifier = Modifier
        .size(size)
        .clip(CircleShape)
        .then(if (focused) Modifier.background(RadioPurple) else Modifier.background(RadioWhite.copy(alpha = 0.06f)))
        .then(
            if (focused) Modifier.border(1.5.dp, RadioPurpleBright, CircleShape)
            else Modifier.border(1.dp, RadioWhite.copy(alpha = 0.18f), CircleShape)
        )
        .scale(if (focused) 1.08f else 1f)
        .focusProperties {
            // Only the directions passed in are overridden. A null requester keeps the default
            // geometric search for that side.
            leftFocusRequester?.let { left = it }
            rightFocusRequester?.let { right = it }
            upFocusRequester?.let { up = it }
            downFocusRequester?.let { down = it }
        }
        .then(if (mainFocusRequester != null) Modifier.focusRequester(mainFocusRequester) else Modifier)
        .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
        .focusable(
            enabled = true,
            interactionSource = interactionSource
        )
        .onFocusChanged { focused = it.isFocused }
        .focusProperties { canFocus = true }
        .handleDPadKeyEvents(
            onUp = { if (mainFocusRequester != null) {
                // Up is consumed whenever a main requester is set. When the main and list
                // requesters are the same object there is nowhere new to go, so focus stays put
                // instead of falling through to default traversal.
                if (mainFocusRequester == listFocusRequester) {
                    true
                } else {
                    // requestFocus throws when the requester is not attached to any node, so an
                    // unattached list target is ignored and the key still counts as handled.
                    if (listFocusRequester != null) runCatching { listFocusRequester.requestFocus() }
                    true
                }
                  } else {
                      // With no main requester the key is left unhandled, so the default focus
                      // search moves up.
                      false
                  }
                },
            onDown = { if (mainFocusRequester != null) {
                // Down always sends focus to the main requester, even when that requester is on
                // this button. An unattached requester is ignored rather than throwing out of the
                // key handler.
                runCatching { mainFocusRequester.requestFocus() }
                true 
                } else {
                    false
                }
            },
            onSelect = { onClick(); true }
        )
        
    Box(
        modifier = buttonModifier,
        contentAlignment = Alignment.Center
    ) {
        // A focused button always draws its glyph white, whatever tint was passed.
        RadioGlyphCanvas(
            glyph = glyph,
            color = if (focused) RadioWhite else tint,
            modifier = Modifier.size(if (compact) 18.dp else 20.dp),
            active = focused
        )
    }
}

@Composable
private fun RadioProgramPanel(
    stationName: String,
    programTitle: String,
    radios: List<XtreamRadio>,
    currentIndex: Int,
    favoriteRadioIds: Set<Int>,
    stationFocusRequesters: List<FocusRequester>,
    listState: androidx.compose.foundation.lazy.LazyListState,
    backFocusRequester: FocusRequester?,
    playFocusRequester: FocusRequester?,
    favoriteFocusRequester: FocusRequester?,
    onRememberStationFocus: (Int) -> Unit,
    onStationSelected: (Int) -> Unit,
    compact: Boolean,
    modifier: Modifier = Modifier
) {
    // Keyed on the size as well as the index, so the scroll runs again when the list reloads with
    // a different length.
    LaunchedEffect(currentIndex, radios.size) {
        if (radios.isEmpty()) return@LaunchedEffect
        // Out-of-range indexes are clamped. With 5 radios, currentIndex 7 scrolls to item 4 and -1
        // scrolls to item 0. The row highlight below compares against the raw index, so an
        // out-of-range value highlights no row.
        val safeIndex = currentIndex.coerceIn(0, radios.lastIndex)
        // Any failure of the animated scroll is dropped. That includes cancellation when the keys
        // change mid-animation.
        runCatching {
            listState.animateScrollToItem(
                index = safeIndex
            )
        }
    }

    val panelShape = RoundedCornerShape(if (compact) 18.dp else 24.dp)
    Column(
        modifier = modifier
            .clip(panelShape)
            .background(RadioPanel)
            .border(1.dp, RadioPanelBorder, panelShape)
            .padding(horizontal = if (compact) 14.dp else 22.dp)
            .padding(vertical = if (compact) 12.dp else 22.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(if (compact) 26.dp else 30.dp)
                    .clip(CircleShape)
                    .background(RadioPurple.copy(alpha = 0.15f)),
                contentAlignment = Alignment.Center
            ) {
                RadioGlyphCanvas(
                    glyph = RadioGlyph.BROADCAST,
                    color = RadioPurpleBright,
                    modifier = Modifier.size(if (compact) 15.dp else 17.dp)
                )
            }
            Spacer(modifier = Modifier.width(if (compact) 7.dp else 10.dp))
            Text(
                text = domUiLabel(DomTextKey.CURRENT_PROGRAM, "\u00c9MISSION EN COURS"),
                color = RadioPurpleBright,
                fontSize = if (compact) 12.sp else 13.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 0.8.sp
            )
        }

        Spacer(modifier = Modifier.height(if (compact) 8.dp else 17.dp))
        Text(
            text = programTitle,
            color = RadioWhite,
            fontSize = if (compact) 19.sp else 24.sp,
            lineHeight = if (compact) 22.sp else 27.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )

        // The station line appears only when it would not repeat the title.
        if (programTitle != stationName) {
            Spacer(modifier = Modifier.height(if (compact) 4.dp else 9.dp))
            Text(
                text = stationName,
                color = RadioWhiteSoft,
                fontSize = if (compact) 13.sp else 15.sp,
                fontWeight = FontWeight.Normal,
                maxLines = if (compact) 1 else 2,
                overflow = TextOverflow.Ellipsis
            )
        }

        Spacer(modifier = Modifier.height(if (compact) 8.dp else 18.dp))
        PanelDivider()
        Spacer(modifier = Modifier.height(if (compact) 6.dp else 12.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text(
                text = domStreamLabel("STATIONS DE LA CAT\u00c9GORIE"),
                color = RadioGoldBright,
                fontSize = if (compact) 10.sp else 12.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 0.6.sp
            )
            Text(
                text = radios.size.toString(),
                color = RadioWhiteMuted,
                fontSize = if (compact) 10.sp else 12.sp,
                fontWeight = FontWeight.Medium
            )
        }

        Spacer(modifier = Modifier.height(if (compact) 5.dp else 10.dp))
        // The weight gives the list whatever height is left under the header, so the header never
        // scrolls away.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(if (compact) 3.dp else 6.dp)
        ) {
            // Lazy keys must be unique, and appending the index keeps them distinct when the same
            // stream_id appears twice. The cost is that rows are recreated when their position
            // shifts. Rows past the end of stationFocusRequesters get no requester.
            itemsIndexed(
                items = radios,
                key = { index, radio -> "${radio.stream_id}-$index" }
            ) { index, radio ->
                RadioProgramItem(
                    radio = radio,
                    index = index,
                    isCurrent = index == currentIndex,
                    isFavorite = radio.stream_id in favoriteRadioIds,
                    compact = compact,
                    backFocusRequester = backFocusRequester,
                    playFocusRequester = playFocusRequester,
                    favoriteFocusRequester = favoriteFocusRequester,
                    onEntered = { onRememberStationFocus(index) },
                    onClick = { onStationSelected(index) },
                    focusRequester = stationFocusRequesters.getOrNull(index)
                )
            }
        }
    }
}
