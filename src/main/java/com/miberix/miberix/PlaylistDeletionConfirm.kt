/*
 * Suspending wrapper for deleting a playlist: it hands the playlist and pin, together with the
 * playlist list, sync repository, context, view models, selection state and current screen, to
 * deletePlaylistEverywhere.
 */
package com.miberix.miberix

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal suspend fun confirmPlaylistDeletion(
    devicePlaylistSyncRepository: DevicePlaylistSyncRepository,
    context: Context,
    playlists: SnapshotStateList<Playlist>,
    activity: MainActivity,
    connectedPlaylist: MutableState<Playlist?>,
    moviesViewModel: MoviesViewModel,
    seriesViewModel: SeriesViewModel,
    radioViewModel: RadioViewModel,
    liveViewModel: LiveViewModel,
    showPlaylistStorageError: () -> Unit,
    selectedPlaylist: MutableState<Playlist?>,
    selectedPlaylistAccessPin: MutableState<String>,
    currentScreen: MutableState<String>,
    playlist: Playlist,
    pin: String,
): Boolean {
    // Nothing is checked or changed here; the Boolean comes straight from
    // deletePlaylistEverywhere, and anything it throws reaches the caller because nothing catches
    // it.
    return deletePlaylistEverywhere(
        devicePlaylistSyncRepository = devicePlaylistSyncRepository,
        context = context,
        playlists = playlists,
        activity = activity,
        connectedPlaylist = connectedPlaylist,
        moviesViewModel = moviesViewModel,
        seriesViewModel = seriesViewModel,
        radioViewModel = radioViewModel,
        liveViewModel = liveViewModel,
        showPlaylistStorageError = showPlaylistStorageError,
        selectedPlaylist = selectedPlaylist,
        selectedPlaylistAccessPin = selectedPlaylistAccessPin,
        currentScreen = currentScreen,
        playlist = playlist,
        pin = pin,
    )
}
