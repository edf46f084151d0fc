/*
 * Loads the playlist's recent and favorite radios from PlaylistStorage, returned as a pair with
 * recents first and favorites second.
 */
package com.miberix.miberix

import android.content.Context

internal fun loadStoredRadioLists(
    context: Context,
    currentPlaylist: Playlist
): Pair<List<XtreamRadio>, List<XtreamRadio>> {
    return Pair(
        PlaylistStorage.loadRecentRadios(context, currentPlaylist),
        PlaylistStorage.loadFavoriteRadios(context, currentPlaylist)
    )
}
