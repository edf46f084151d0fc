/*
 * Keeps the home screen's per-section counts tied to the connected playlist: it resets them when
 * the playlist key changes, then hands each section-count emission from the repository to
 * loadHomeCatalogCounts.
 */
package com.miberix.miberix

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.collectLatest

internal suspend fun homeCatalogCountsSync(
    connectedPlaylistCacheKey: String?,
    catalogRepository: DomCatalogRepository,
    homeCatalogCountsPlaylistKey: MutableState<String?>,
    homeCatalogCounts: MutableState<Map<String, Int>>,
    connectedPlaylist: MutableState<Playlist?>,
    context: Context
) {
    // Recording the key clears counts from a previous playlist before new ones load.
    if (homeCatalogCountsPlaylistKey.value != connectedPlaylistCacheKey) {
        homeCatalogCounts.value = emptyMap()
        homeCatalogCountsPlaylistKey.value = connectedPlaylistCacheKey
    }
    val playlist = connectedPlaylist.value ?: return
    val playlistKey = connectedPlaylistCacheKey ?: return
    val sections = listOf("live", "movies", "series", "radios")
    // collectLatest cancels an unfinished load when newer counts arrive.
    catalogRepository.observeSectionCounts(playlistKey).collectLatest { metadataCounts ->
        loadHomeCatalogCounts(metadataCounts, sections, playlist, context, catalogRepository, playlistKey, homeCatalogCounts)
    }
}
