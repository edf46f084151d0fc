/*
 * Gathers the playlist's stored favourites, recent channels, last section, last category index and
 * last stream ID from PlaylistStorage into one StoredPlaylistPreferences; the arguments are
 * positional, so their order must match the constructor.
 */
package com.miberix.miberix

import android.content.Context

internal fun loadStoredPreferences(
    context: Context,
    currentPlaylist: Playlist
): StoredPlaylistPreferences =
    StoredPlaylistPreferences(
        PlaylistStorage.loadFavoriteIds(context, currentPlaylist),
        PlaylistStorage.loadRecentChannels(context, currentPlaylist),
        PlaylistStorage.loadLastSection(context, currentPlaylist),
        PlaylistStorage.loadLastCategoryIndex(context, currentPlaylist),
        PlaylistStorage.loadLastStreamId(context, currentPlaylist)
    )
