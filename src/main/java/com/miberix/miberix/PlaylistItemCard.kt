/*
 * Builds one row of the playlist list, along with the helpers the list uses to wire it: focus
 * links, a derived status and click lambdas. The list keeps settled statuses in
 * playlistStatusCache and marks the keys still reloading in pendingReloadStatusKeys.
 * pendingStatusHandler merges the two into a State that changes only when this card's derived
 * value changes. The card uses statusRaw to decide whether a click connects or asks to remove the
 * playlist, and statusText to decide which status chip to draw.
 */
package com.miberix.miberix

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

/**
 * The status a playlist card shows while its account check of a reload is still running. Settled
 * statuses are PlaylistAccountState names.
 */
internal const val PLAYLIST_STATUS_PENDING = "PENDING"

/**
 * The first card goes up to the back button and the last one down to the add button; the others
 * follow the list order.
 */
internal fun cardFocusProperties(
    rowIndex: Int,
    backFocus: FocusRequester,
    lastIndex: Int,
    addBtnFocus: FocusRequester
): FocusProperties.() -> Unit = {
    if (rowIndex == 0) up = backFocus
    if (rowIndex == lastIndex) down = addBtnFocus
}

/**
 * The status line of one card: pending while a reload checks it, then the cached account state.
 */
internal fun pendingStatusHandler(
    playlistStatusCache: SnapshotStateMap<String, String>,
    statusKey: String,
    pendingReloadStatusKeys: SnapshotStateMap<String, Boolean>
): State<String?> = derivedStateOf {
    // Pending wins over the cached value. With false or no pending mark the cached status is used,
    // and a key absent from both gives null, which draws no chip.
    if (pendingReloadStatusKeys[statusKey] == true) PLAYLIST_STATUS_PENDING else playlistStatusCache[statusKey]
}

/**
 * These helpers return launcher objects as the click lambdas, so each launcher class is itself a
 * () -> Unit that the card simply calls.
 */
internal fun expireHandler(
    coroutineScope: CoroutineScope,
    playlist: Playlist,
    expiredPlaylistToManage: MutableState<Playlist?>
): () -> Unit = ExpiredPlaylistLauncher(coroutineScope, playlist, expiredPlaylistToManage)

internal fun clickHandler(
    coroutineScope: CoroutineScope,
    playlist: Playlist,
    onPlaylistClick: (Playlist, String?) -> Unit,
    protectedPlaylistRequest: MutableState<ProtectedPlaylistRequest?>
): () -> Unit = ProtectedOpenLauncher(coroutineScope, playlist, onPlaylistClick, protectedPlaylistRequest)

internal fun longClickHandler(
    coroutineScope: CoroutineScope,
    playlist: Playlist,
    onPlaylistLongClick: (Playlist, String?) -> Unit,
    protectedPlaylistRequest: MutableState<ProtectedPlaylistRequest?>
): () -> Unit = ProtectedManageLauncher(coroutineScope, playlist, onPlaylistLongClick, protectedPlaylistRequest)

/**
 * One playlist of the list: name, kind and server, the connected mark, the PIN lock and the account
 * status. Clicking connects it (onClick); a long click opens its options (onLongClick). An expired
 * or offline account makes the click ask to remove it instead (onExpire).
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun PlaylistItemCard(
    playlist: Playlist,
    isConnected: Boolean,
    focusGreen: Color,
    midnightBlue: Color,
    midnightBorder: Color,
    modifier: Modifier = Modifier,
    statusRaw: String?,
    statusText: State<String?>,
    onExpire: () -> Unit,
    onClick: () -> Unit,
    onLongClick: () -> Unit
) {
    val language = LocalDomLanguageController.current.language
    var isFocused by remember { mutableStateOf(false) }
    // The focused card grows by 2% with an animation, and shrinks back when focus leaves.
    val scale by animateFloatAsState(if (isFocused) 1.02f else 1f, label = "playlistCardScale")
    // Only EXPIRED and OFFLINE change the click. PENDING, VALID, UNAVAILABLE or null keep the
    // normal connect click.
    val isUnusable = statusRaw == PlaylistAccountState.EXPIRED.name || statusRaw == PlaylistAccountState.OFFLINE.name
    val shape = RoundedCornerShape(16.dp)
    // Trimmed and uppercased without locale rules, so " xtream " shows as "XTREAM".
    val typeLabel = playlist.type.trim().uppercase()

    // Scale comes before background and border, so the drawn card grows with focus. indication is
    // null, so the focus look comes only from the background and border, with no ripple.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(78.dp)
            .scale(scale)
            .onFocusChanged { isFocused = it.isFocused }
            .background(if (isFocused) focusGreen.copy(alpha = 0.18f) else midnightBlue, shape)
            .border(if (isFocused) 2.dp else 1.dp, if (isFocused) focusGreen else midnightBorder, shape)
            .combinedClickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onLongClick = onLongClick,
                onClick = if (isUnusable) onExpire else onClick
            )
            .focusable()
            .padding(horizontal = 22.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // A small round dot that is lit only for the connected playlist.
        Box(
            modifier = Modifier
                .width(10.dp)
                .height(10.dp)
                .background(if (isConnected) focusGreen else Color.White.copy(alpha = 0.18f), RoundedCornerShape(50))
        )
        Column(modifier = Modifier.weight(1f)) {
            // A blank name falls back to the generic playlist label.
            Text(
                text = playlist.name.ifBlank { domText(language, DomTextKey.PLAYLIST_LABEL) },
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(modifier = Modifier.height(2.dp))
            Text(
                text = "$typeLabel  ·  ${playlist.server}",
                color = Color.White.copy(alpha = 0.55f),
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        if (playlist.pinProtected) {
            PlaylistCardChip(domText(language, DomTextKey.PROTECTED_LABEL), Color(0xFFFFC857))
        }
        // Only pending, expired and offline draw a chip, so VALID, UNAVAILABLE and null show none.
        when (statusText.value) {
            PLAYLIST_STATUS_PENDING -> PlaylistCardChip(domText(language, DomTextKey.LOADING_GENERIC), Color.White.copy(alpha = 0.6f))
            PlaylistAccountState.EXPIRED.name -> PlaylistCardChip(domText(language, DomTextKey.EXPIRED_LABEL), Color(0xFFFF5A5F))
            PlaylistAccountState.OFFLINE.name -> PlaylistCardChip(domText(language, DomTextKey.OFFLINE_LABEL), Color(0xFFFF9800))
        }
        if (isConnected) {
            PlaylistCardChip(domText(language, DomTextKey.CONNECTED_LABEL), focusGreen)
        }
    }
}

/**
 * Text is uppercased and framed by a border in the same color at 70% alpha.
 */
@Composable
private fun PlaylistCardChip(text: String, color: Color) {
    Text(
        text = text.uppercase(),
        color = color,
        fontSize = 11.sp,
        fontWeight = FontWeight.ExtraBold,
        modifier = Modifier
            .border(1.dp, color.copy(alpha = 0.7f), RoundedCornerShape(8.dp))
            .padding(horizontal = 8.dp, vertical = 3.dp)
    )
}
