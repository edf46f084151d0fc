/*
 * Loads the opening snapshot of live categories and channels for the connected playlist and copies
 * it into a set of Compose states. States held for a different playlist key are cleared first. The
 * snapshot is then read on the IO dispatcher and is published only when it has both categories and
 * channels.
 */
package com.miberix.miberix

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadLiveOpeningSnapshot(
    connectedPlaylistCacheKey: String?,
    liveOpeningPlaylistKey: MutableState<String?>,
    liveOpeningCategories: MutableState<List<XtreamCategory>>,
    liveOpeningChannels: MutableState<List<XtreamChannel>>,
    liveOpeningChannelsByCategoryId: MutableState<Map<String, List<XtreamChannel>>>,
    liveOpeningCategoryCounts: MutableState<Map<String, Int>>,
    liveOpeningTotal: MutableState<Int>,
    connectedPlaylist: MutableState<Playlist?>,
    catalogRepository: DomCatalogRepository,
    context: Context
) {
    if (liveOpeningPlaylistKey.value != connectedPlaylistCacheKey) {
        liveOpeningPlaylistKey.value = null
        liveOpeningCategories.value = emptyList()
        liveOpeningChannels.value = emptyList()
        liveOpeningChannelsByCategoryId.value = emptyMap()
        liveOpeningCategoryCounts.value = emptyMap()
        liveOpeningTotal.value = 0
    }
    // With no cache key or no connected playlist, nothing is loaded and the states stay as they
    // are after the check above.
    val target = connectedPlaylistCacheKey ?: return
    val playlist = connectedPlaylist.value ?: return
    val snapshot = withContext(Dispatchers.IO) {
        OpeningSnapshotLoader(
            catalogRepository = catalogRepository,
            playlistKey = target,
            context = context,
            currentPlaylist = playlist
        ).load()
    }
    // An empty snapshot leaves the states untouched, so data already held for this same key stays
    // in place.
    if (connectedPlaylistCacheKey == target && snapshot.categories.isNotEmpty() && snapshot.allChannels.isNotEmpty()) {
        liveOpeningPlaylistKey.value = target
        liveOpeningCategories.value = snapshot.categories
        liveOpeningChannels.value = snapshot.allChannels
        liveOpeningChannelsByCategoryId.value = snapshot.channelsByCategoryId
        liveOpeningCategoryCounts.value = snapshot.categoryCounts
        // A non-positive total falls back to the channel list size, e.g. a total of 0 with 250
        // channels gives 250.
        liveOpeningTotal.value = snapshot.total.takeIf { it > 0 } ?: snapshot.allChannels.size
    }
}
