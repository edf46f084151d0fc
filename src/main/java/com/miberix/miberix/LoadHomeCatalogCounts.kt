/*
 * Builds the per-section counts for the home screen and publishes them as one map into a Compose
 * state. Stored section totals form the base, counts read on the IO dispatcher override them
 * section by section, and m3u or m3u8 playlists without a positive live count take the channel
 * total from PlaylistStorage.
 */
package com.miberix.miberix

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadHomeCatalogCounts(
    storedSectionCounts: List<CatalogSectionCountEntity>,
    homeSections: List<String>,
    currentPlaylist: Playlist,
    context: Context,
    catalogRepository: DomCatalogRepository,
    playlistKey: String,
    homeCatalogCounts: MutableState<Map<String, Int>>
) {
    val actualCounts = withContext(Dispatchers.IO) {
        loadActualCounts(
            homeSections = homeSections,
            catalogRepository = catalogRepository,
            playlistKey = playlistKey
        )
    }

    val materialized = storedSectionCounts.associate { entry ->
        entry.section to entry.totalCount
    }.toMutableMap()

    for (section in homeSections) {
        val count = actualCounts[section]
        // A null count, from a failed read, keeps the stored total for that section.
        if (count != null) materialized[section] = count
    }

    if ((currentPlaylist.type.equals("m3u", ignoreCase = true) || currentPlaylist.type.equals("m3u8", ignoreCase = true)) &&
        (materialized["live"] ?: 0) <= 0
    ) {
        materialized["live"] = PlaylistStorage.loadTotalChannels(context, currentPlaylist).coerceAtLeast(0)
    }
    homeCatalogCounts.value = materialized
}
