/*
 * Deletes one playlist everywhere. It reads the current access PIN and hands it to
 * deletePlaylistEverywhere, together with the repository, view models, screen state and error
 * callback held here.
 */
package com.miberix.miberix

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * All the state the deletion touches is gathered in the constructor, so run needs no arguments and
 * can be launched later from a coroutine.
 */
class PlaylistDeletion(
    private val playlist: Playlist,
    private val selectedPlaylistAccessPin: MutableState<String>,
    private val repository: DevicePlaylistSyncRepository,
    private val context: Context,
    private val playlists: SnapshotStateList<Playlist>,
    private val activity: MainActivity,
    private val connectedPlaylist: MutableState<Playlist?>,
    private val moviesViewModel: MoviesViewModel,
    private val seriesViewModel: SeriesViewModel,
    private val radioViewModel: RadioViewModel,
    private val liveViewModel: LiveViewModel,
    private val showPlaylistStorageError: () -> Unit,
    private val selectedPlaylist: MutableState<Playlist?>,
    private val currentScreen: MutableState<String>
) {
    /**
     * Returns the Boolean from deletePlaylistEverywhere unchanged. The PIN is read once, at call
     * time, and passed as adminAccessPin next to the state holder itself.
     */
    suspend fun run(): Boolean {
        val adminAccessPin = readAccessPin(selectedPlaylistAccessPin)
        return deletePlaylistEverywhere(
            repository = repository,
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
            adminAccessPin = adminAccessPin
        )
    }
}
