/*
 * Toggles whether a single channel is a favorite by adding or removing its stream_id in the
 * favoriteIds set. When a playlist is present, it then persists the new set through
 * PlaylistStorage. It also calls tvScreenRefreshFavoriteChannelsAsync in the given scope to
 * rebuild the favorites list from the shared channel caches.
 */
package com.miberix.miberix

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope

internal class TvScreenFavoriteToggleAction(
    private val channel: XtreamChannel,
    private val playlist: Playlist?,
    private val favoriteIds: MutableState<Set<Int>>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val favoriteChannels: SnapshotStateList<XtreamChannel>,
    private val latestPlaylistStateKey: State<String>,
    private val catalogRepository: DomCatalogRepository,
    private val channelsByCategoryId: SnapshotStateMap<String, List<XtreamChannel>>,
    private val recentChannels: SnapshotStateList<XtreamChannel>,
    private val allChannelsCache: MutableState<List<XtreamChannel>>,
    private val playingChannel: MutableState<XtreamChannel?>
) : () -> Unit {
    override fun invoke() {
        val wasFavorite = favoriteIds.value.contains(channel.stream_id)
        // The set is replaced rather than mutated, so the MutableState receives a new value. For
        // example, toggling 7 in {3, 7} gives {3}, and toggling 9 gives {3, 7, 9}.
        if (wasFavorite) {
            favoriteIds.value = favoriteIds.value - channel.stream_id
        } else {
            favoriteIds.value = favoriteIds.value + channel.stream_id
        }
        // With a null playlist only the in-memory set changes; nothing is saved or refreshed.
        playlist?.let {
            // favoriteIds.value is read after the assignment above, so the saved set already
            // includes the toggle.
            PlaylistStorage.saveFavoriteIds(context, it, favoriteIds.value)
            tvScreenRefreshFavoriteChannelsAsync(
                scope,
                favoriteChannels,
                favoriteIds,
                latestPlaylistStateKey,
                catalogRepository,
                channelsByCategoryId,
                recentChannels,
                allChannelsCache,
                playingChannel,
                it
            )
        }
    }
}
