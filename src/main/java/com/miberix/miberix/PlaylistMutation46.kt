/*
 * Wraps a playlist change as a suspend function object that takes an optional playlist and returns
 * a Boolean. Each call forwards the captured Compose state holders, the four view models and the
 * sync repository, together with the incoming playlist, to MainActivity.applyPlaylistMutation.
 * MainActivity.resolveSelectedPlaylist is called on every invocation rather than once at
 * construction, so it reads selectedPlaylist as it stands when the mutation runs.
 */
package com.miberix.miberix

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * The constructor only keeps references, so the MutableState and SnapshotStateList objects are
 * shared with the caller and any writes made during the mutation are seen by everyone holding
 * them.
 */
class PlaylistMutation46(
    private val selectedPlaylist: MutableState<Playlist?>,
    private val playlists: SnapshotStateList<Playlist>,
    private val context: Context,
    private val showPlaylistStorageError: () -> Unit,
    private val activity: MainActivity,
    private val connectedPlaylist: MutableState<Playlist?>,
    private val selectedPlaylistAccessPin: MutableState<String?>,
    private val moviesViewModel: MoviesViewModel,
    private val seriesViewModel: SeriesViewModel,
    private val radioViewModel: RadioViewModel,
    private val liveViewModel: LiveViewModel,
    private val currentScreen: MutableState<String>,
    private val devicePlaylistSyncRepository: DevicePlaylistSyncRepository,
) : suspend (Playlist?) -> Boolean {
    /**
     * Returns the Boolean from applyPlaylistMutation unchanged; selectedPlaylist is passed twice,
     * once as the raw state and last as the value resolveSelectedPlaylist derives from it.
     */
    override suspend operator fun invoke(playlist: Playlist?): Boolean =
        MainActivity.applyPlaylistMutation(
            playlists,
            context,
            showPlaylistStorageError,
            activity,
            connectedPlaylist,
            selectedPlaylistAccessPin,
            moviesViewModel,
            seriesViewModel,
            radioViewModel,
            liveViewModel,
            selectedPlaylist,
            currentScreen,
            devicePlaylistSyncRepository,
            playlist,
            MainActivity.resolveSelectedPlaylist(selectedPlaylist)
        )
}
