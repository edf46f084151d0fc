/*
 * Renders one row of a lazy playlist list. For a row index it picks the playlist, builds that
 * row's focus rules and status text, wraps click, long-click and expiry handlers, and hands
 * everything to PlaylistItemCard. The instance holds state shared with the parent list: the status
 * cache, the pending-reload keys, and the expired-playlist and protected-request MutableStates.
 * The handler helpers receive these same objects, so a card's writes land in state the parent
 * reads.
 */
package com.miberix.miberix

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.CoroutineScope

internal class PlaylistItemContent(
    private val items: List<Playlist>,
    private val lastIndex: Int,
    private val firstItemFocus: FocusRequester,
    private val connectedPlaylist: Playlist?,
    private val focusGreen: Color,
    private val midnightBlue: Color,
    private val midnightBorder: Color,
    private val playlistStatusCache: SnapshotStateMap<String, String>,
    private val coroutineScope: CoroutineScope,
    private val onPlaylistClick: (Playlist, String?) -> Unit,
    private val onPlaylistLongClick: (Playlist, String?) -> Unit,
    private val backFocus: FocusRequester,
    private val addBtnFocus: FocusRequester,
    private val pendingReloadStatusKeys: SnapshotStateMap<String, Boolean>,
    private val expiredPlaylistToManage: MutableState<Playlist?>,
    private val protectedPlaylistRequest: MutableState<ProtectedPlaylistRequest?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, rowIndex: Int) {
        // rowIndex must be inside items; an out-of-range index throws IndexOutOfBoundsException.
        val playlist = items[rowIndex]
        // Focus rules are rebuilt only when the row index or the list's last index changes.
        val cardFocus = remember(rowIndex, lastIndex) {
            cardFocusProperties(rowIndex, backFocus, lastIndex, addBtnFocus)
        }
        val rowModifier = Modifier
            .focusProperties(cardFocus)
            .then(if (rowIndex == 0) Modifier.focusRequester(firstItemFocus) else Modifier)
        // Marks the card when PlaylistStorage.isSamePlaylist matches it to the connected playlist.
        val isConnected = PlaylistStorage.isSamePlaylist(connectedPlaylist, playlist)
        val statusKey = playlist.playlistKey()
        // Reading the map entry during composition makes this row recompose when that key's status
        // changes.
        val statusRaw = playlistStatusCache[statusKey]
        // The text is derived by pendingStatusHandler and kept across recompositions until the
        // cache or the key changes.
        val statusText = remember(playlistStatusCache, statusKey) {
            pendingStatusHandler(
                playlistStatusCache = playlistStatusCache,
                statusKey = statusKey,
                pendingReloadStatusKeys = pendingReloadStatusKeys
            )
        }
        // The handlers are remembered per scope and playlist (and callback) so each card keeps a
        // stable lambda. The MutableStates are passed by reference and are not keys.
        val onExpire = remember(coroutineScope, playlist) {
            expireHandler(
                coroutineScope = coroutineScope,
                playlist = playlist,
                expiredPlaylistToManage = expiredPlaylistToManage
            )
        }
        val onClick = remember(coroutineScope, playlist, onPlaylistClick) {
            clickHandler(
                coroutineScope = coroutineScope,
                playlist = playlist,
                onPlaylistClick = onPlaylistClick,
                protectedPlaylistRequest = protectedPlaylistRequest
            )
        }
        val onLongClick = remember(coroutineScope, playlist, onPlaylistLongClick) {
            longClickHandler(
                coroutineScope = coroutineScope,
                playlist = playlist,
                onPlaylistLongClick = onPlaylistLongClick,
                protectedPlaylistRequest = protectedPlaylistRequest
            )
        }
        PlaylistItemCard(
            playlist = playlist,
            isConnected = isConnected,
            focusGreen = focusGreen,
            midnightBlue = midnightBlue,
            midnightBorder = midnightBorder,
            modifier = rowModifier,
            statusRaw = statusRaw,
            statusText = statusText,
            onExpire = onExpire,
            onClick = onClick,
            onLongClick = onLongClick
        )
    }
}
