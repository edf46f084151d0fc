/*
 * Picks the active playlist by priority: the preferred one, then the persisted one, then the first
 * available.
 */
package com.miberix.miberix

fun resolveActivePlaylist(
    availablePlaylists: List<Playlist>,
    preferredPlaylist: Playlist?,
    persistedPlaylist: Playlist?,
): Playlist? {
    // Returns the matching entry from availablePlaylists, not the given object, and moves on if
    // there is no match.
    preferredPlaylist?.let { preferred ->
        availablePlaylists.firstOrNull { candidate ->
            PlaylistStorage.isSamePlaylist(candidate, preferred)
        }?.let { return it }
    }

    persistedPlaylist?.let { persisted ->
        availablePlaylists.firstOrNull { candidate ->
            PlaylistStorage.isSamePlaylist(candidate, persisted)
        }?.let { return it }
    }

    // Null when the list is empty.
    return availablePlaylists.firstOrNull()
}
