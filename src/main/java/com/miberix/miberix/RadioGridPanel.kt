/*
 * Shows radio stations in a remote-driven lazy grid of eight fixed columns, with a logical focus
 * index kept apart from Compose focus, which stays on the grid as a whole. Arrow keys move that
 * index, report it through onRadioSelected and bump a version counter, and an effect then scrolls
 * the target into full view. An external request counter can pull focus into the grid, but that
 * request is confirmed only after the grid reports focus. Pressing and releasing a validate key
 * makes a click, and holding it for 600 ms makes a long click instead. A placeholder-aware logo
 * URL filter and a fallback logo tile are defined alongside.
 */
package com.miberix.miberix

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * Returns the trimmed string, or null when it is blank or a placeholder: "null", "none" and "n/a"
 * in any case, or "0". For example, " N/A " gives null and " logo.png " gives "logo.png".
 */
internal fun String?.toUsableRadioLogoUrl(): String? {
    val trimmed = this?.trim().orEmpty()
    if (trimmed.isEmpty() || trimmed.equals("null", ignoreCase = true) || trimmed.equals("none", ignoreCase = true) || trimmed.equals("n/a", ignoreCase = true) || trimmed == "0") return null
    return trimmed
}

/**
 * Fills its parent with a radial gradient and centres a 72 dp rounded, bordered tile holding the
 * radio icon. The icon's Unspecified tint keeps the icon's own colours.
 */
@Composable
internal fun RadioLogoFallback() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.radialGradient(listOf(Color(0xFF233043), Color(0xFF151A22), Color(0xFF0D1118)))),
        contentAlignment = Alignment.Center
    ) {
        Box(
            modifier = Modifier
                .size(72.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(Color.Black.copy(alpha = 0.24f))
                .border(1.dp, Color(0x66FF6600), RoundedCornerShape(18.dp)),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = cyberRadioOutline,
                contentDescription = null,
                modifier = Modifier.size(44.dp),
                tint = Color.Unspecified
            )
        }
    }
}

/**
 * radioFocusRequest acts as a counter: each positive value not yet handled pulls focus into the
 * grid once, at radioFocusTargetIndex or else selectedRadio, and onRadioFocusConfirmed receives
 * that value once the grid holds focus.
 */
@Composable
fun RadioGridPanel(
    modifier: Modifier = Modifier,
    radios: List<XtreamRadio>,
    selectedRadio: Int,
    onRadioSelected: (Int) -> Unit,
    radioFocusRequest: Int = 0,
    radioFocusTargetIndex: Int? = null,
    onRadioFocusConfirmed: (Int) -> Unit = {},
    onRadioClick: (XtreamRadio) -> Unit = {},
    onRadioLongClick: (XtreamRadio) -> Unit = {},
    onMoveLeftToCategories: () -> Unit = {}
) {
    val gridState = rememberLazyGridState()
    // This is -1 for an empty list and serves as the reset key for the state and effects below.
    val firstRadioId = radios.firstOrNull()?.stream_id ?: -1
    // The same count sets the grid cells and the key arithmetic, so row moves of ±8 line up with
    // what is drawn.
    val columns = 8
    val radioFocusRequester = remember { FocusRequester() }
    // Keyed on the first item's id, so loading a list with a different first radio resets the
    // focus index and press state.
    // Held as state objects, which the grid items read and bump; the delegated names share them.
    val logicalFocusIndexState = remember(firstRadioId) { mutableIntStateOf(if (radios.isEmpty()) 0 else selectedRadio.coerceIn(0, radios.lastIndex)) }
    var logicalFocusIndex by logicalFocusIndexState
    val navigationRequestVersionState = remember(firstRadioId) { mutableIntStateOf(0) }
    var navigationRequestVersion by navigationRequestVersionState
    // This is not keyed on the list, so a request number stays handled across list changes and is
    // not replayed.
    var lastHandledExternalFocusRequest by remember { mutableIntStateOf(0) }
    var pendingExternalFocusConfirmation by remember { mutableStateOf<Int?>(null) }
    val gridHasFocusState = remember(firstRadioId) { mutableStateOf(false) }
    var gridHasFocus by gridHasFocusState
    var validateKeyPressed by remember(firstRadioId) { mutableStateOf(false) }
    var validateLongPressHandled by remember(firstRadioId) { mutableStateOf(false) }
    // The confirmation effect calls the latest callback without having to restart when the caller
    // passes a new lambda.
    val currentOnRadioFocusConfirmed by rememberUpdatedState(onRadioFocusConfirmed)

    // Holding the validate key for 600 ms turns the press into a long click.
    LaunchedEffect(validateKeyPressed, firstRadioId) {
        if (validateKeyPressed && radios.isNotEmpty()) {
            delay(600)
            // Key up or focus loss sets the flag to false, which restarts this effect and cancels
            // the delay. The long click therefore fires only while the key is still held.
            if (validateKeyPressed) {
                radios.getOrNull(logicalFocusIndex)?.let { radio ->
                    validateLongPressHandled = true
                    onRadioLongClick(radio)
                }
            }
        }
    }

    val scrollTop = 0.dp
    val contentPadding = PaddingValues(start = 8.dp, top = scrollTop, end = 12.dp, bottom = 0.dp)
    val vSpacing = 4.dp
    val hSpacing = 8.dp

    // A new or resized list moves the index back to selectedRadio, clamped into range, and bumps
    // the version so it scrolls into view. An empty list just resets to 0.
    LaunchedEffect(firstRadioId, radios.size) {
        if (radios.isEmpty()) {
            logicalFocusIndex = 0
        } else {
            logicalFocusIndex = selectedRadio.coerceIn(0, radios.lastIndex)
            navigationRequestVersion += 1
        }
    }

    // Bumping the version makes the scroll effect run again even when clamping leaves the index
    // unchanged, such as Right on the last item.
    fun moveLogicalFocus(index: Int) {
        if (radios.isEmpty()) return
        val clamped = index.coerceIn(0, radios.lastIndex)
        logicalFocusIndex = clamped
        onRadioSelected(clamped)
        navigationRequestVersion += 1
    }

    LaunchedEffect(navigationRequestVersion, logicalFocusIndex, radios.size) {
        // Version 0 means no navigation has happened yet, so the first composition leaves the
        // scroll position alone.
        if (navigationRequestVersion <= 0 || radios.isEmpty()) return@LaunchedEffect
        val target = logicalFocusIndex.coerceIn(0, radios.lastIndex)
        if (gridState.isItemFullyVisible(target)) return@LaunchedEffect
        // This first scroll puts the row above the target at the top. For example, target 20
        // scrolls to item 12, so items 12–19 come first and the target's row follows.
        gridState.scrollToItem((target - columns).coerceAtLeast(0))
        // Waiting one frame lets layoutInfo reflect the scroll before visibility is checked again.
        withFrameNanos { }
        if (!gridState.isItemFullyVisible(target)) {
            // This fallback puts the target row at the top, for viewports too short to show two
            // rows.
            gridState.scrollToItem(target)
            withFrameNanos { }
        }
    }

    LaunchedEffect(radioFocusRequest, radioFocusTargetIndex, radios.size) {
        // Non-positive, already handled or empty cases are ignored. Because the check compares
        // only the last confirmed number, a request still waiting can run again if radios.size
        // changes.
        if (radioFocusRequest <= 0 || radioFocusRequest == lastHandledExternalFocusRequest || radios.isEmpty()) return@LaunchedEffect
        val target = (radioFocusTargetIndex ?: selectedRadio).coerceIn(0, radios.lastIndex)
        pendingExternalFocusConfirmation = radioFocusRequest
        moveLogicalFocus(target)
        // One frame passes so the index change and scroll are composed before focus is requested.
        withFrameNanos { }
        radioFocusRequester.requestFocus()
    }

    LaunchedEffect(gridHasFocus, pendingExternalFocusConfirmation) {
        val pending = pendingExternalFocusConfirmation
        // Both the grid focus and a pending request are needed. Recording the number as handled
        // stops it from being acted on again.
        if (gridHasFocus && pending != null) {
            lastHandledExternalFocusRequest = pending
            pendingExternalFocusConfirmation = null
            currentOnRadioFocusConfirmed(pending)
        }
    }

    LazyVerticalGrid(
        columns = GridCells.Fixed(columns),
        modifier = modifier
            .fillMaxSize()
            .background(Color.Transparent)
            .focusRequester(radioFocusRequester)
            .onFocusChanged { focusState ->
                gridHasFocus = focusState.isFocused || focusState.hasFocus
                if (!gridHasFocus) {
                    // Clearing the press state cancels any long-press timer and stops a later key
                    // up from clicking.
                    validateKeyPressed = false
                    validateLongPressHandled = false
                }
                if (gridHasFocus && radios.isNotEmpty()) {
                    // Gaining focus re-announces the current index and bumps the version, so the
                    // host's selection matches and the item scrolls into view.
                    if (logicalFocusIndex !in radios.indices) logicalFocusIndex = selectedRadio.coerceIn(0, radios.lastIndex)
                    onRadioSelected(logicalFocusIndex)
                    navigationRequestVersion += 1
                }
            }
            .onPreviewKeyEvent { event ->
                if (radios.isEmpty()) return@onPreviewKeyEvent false
                when {
                    event.key == Key.DirectionDown && event.type == KeyEventType.KeyDown -> {
                        // The move is clamped to the last item. With 41 radios, Down from 37 lands
                        // on 40.
                        moveLogicalFocus((logicalFocusIndex + columns).coerceAtMost(radios.lastIndex))
                        true
                    }
                    event.key == Key.DirectionUp && event.type == KeyEventType.KeyDown -> {
                        // On the top row (indices 0–7) the event is not consumed, so focus can
                        // leave the grid upward.
                        if (logicalFocusIndex <= columns - 1) return@onPreviewKeyEvent false
                        moveLogicalFocus(logicalFocusIndex - columns)
                        true
                    }
                    (event.key == Key.DirectionRight || event.key == Key.Tab) && event.type == KeyEventType.KeyDown -> {
                        // Because the index is linear, Right from the last column moves on to the
                        // first item of the next row.
                        moveLogicalFocus((logicalFocusIndex + 1).coerceAtMost(radios.lastIndex))
                        true
                    }
                    event.key == Key.DirectionLeft && event.type == KeyEventType.KeyDown -> {
                        // Left from a first-column index, such as 0, 8 or 16, hands control to the
                        // categories instead of moving.
                        if (logicalFocusIndex % columns == 0) { onMoveLeftToCategories(); true } else { moveLogicalFocus((logicalFocusIndex - 1).coerceAtLeast(0)); true }
                    }
                    // Repeated KeyDown events while the key is held are swallowed, so the 600 ms
                    // timer is not restarted. The remote's OK (centre) validates like Enter, as on
                    // the category rows.
                    (event.key == Key.Enter || event.key == Key.DirectionCenter || event.key == Key.NumPadEnter) && event.type == KeyEventType.KeyDown -> { if (!validateKeyPressed) { validateKeyPressed = true; validateLongPressHandled = false }; true }
                    (event.key == Key.Enter || event.key == Key.DirectionCenter || event.key == Key.NumPadEnter) && event.type == KeyEventType.KeyUp -> { radios.getOrNull(logicalFocusIndex)?.let { selected -> if (validateKeyPressed && !validateLongPressHandled) onRadioClick(selected) }; validateKeyPressed = false; validateLongPressHandled = false; true }
                    else -> false
                }
            }
            .focusable(),
        state = gridState,
        contentPadding = contentPadding,
        verticalArrangement = Arrangement.spacedBy(vSpacing),
        horizontalArrangement = Arrangement.spacedBy(hSpacing)
    ) {
        // Each item gets the shared state objects rather than their values, so it reads the
        // current index, version and grid focus directly. Its selection lambda sets the index
        // without bumping the version.
        itemsIndexed(radios, key = { _, radio -> radio.stream_id }) { index, _ ->
            RadioGridItem(
                index = index,
                items = radios,
                logicalFocusIndex = logicalFocusIndexState,
                onRadioSelected = { selected ->
                    logicalFocusIndex = selected
                    onRadioSelected(selected)
                },
                navigationRequestVersion = navigationRequestVersionState,
                onRadioClick = onRadioClick,
                gridHasFocus = gridHasFocusState
            )
        }
    }
}

/**
 * Returns false for items not currently laid out. Otherwise it checks that the item's top and
 * bottom both fall inside the viewport bounds, so a partly clipped item counts as not visible.
 */
private fun LazyGridState.isItemFullyVisible(index: Int): Boolean {
    val layout = layoutInfo
    val item = layout.visibleItemsInfo.firstOrNull { it.index == index } ?: return false
    val top = item.offset.y
    val bottom = top + item.size.height
    return top >= layout.viewportStartOffset && bottom <= layout.viewportEndOffset
}
