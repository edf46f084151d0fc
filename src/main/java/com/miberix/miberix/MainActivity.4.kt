package com.miberix.miberix

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

private const val TAG_SYNC = "DFP_PLAYLIST_SYNC"

class MainActivity : ComponentActivity() {

    private suspend fun applyPlaylistMutation(
        playlists: SnapshotStateList<Playlist>,
        previousPlaylist: Playlist?,
        playlist: Playlist
    ): Boolean {
        val activeBeforeSave = readConnectedPlaylist(connectedPlaylist)
        val shouldKeepActiveSelection = previousPlaylist != null || playlists.isNotEmpty()
        val wasEquivalentActive = PlaylistStorage.isSamePlaylist(activeBeforeSave, previousPlaylist)
        val currentPinSnapshot = readCurrentPin(currentPin)
        // When editing, the stored PIN fields and remote id win over the incoming ones. Incoming
        // values only fill gaps, and a non-positive iteration count counts as unset.
        val protectedPlaylist = if (previousPlaylist != null) {
            playlist.copy(
                pinProtected = previousPlaylist.pinProtected,
                pinSalt = previousPlaylist.pinSalt ?: playlist.pinSalt,
                pinHash = previousPlaylist.pinHash ?: playlist.pinHash,
                pinIterations = previousPlaylist.pinIterations.takeIf { it > 0 } ?: playlist.pinIterations,
                remoteId = previousPlaylist.remoteId ?: playlist.remoteId
            )
        } else {
            playlist
        }

        // The migration and cache clearing are keyed on the old playlist, so they run before the
        // upsert replaces it.
        if (previousPlaylist != null && hasPlaylistSourceChanged(previousPlaylist, playlist)) {
            // The playlist source changed: carry its customizations over and drop the old cached content.
            migrateSynchronizedPlaylistCustomizations(this, previousPlaylist, protectedPlaylist)
            clearSynchronizedPlaylistContentCache(
                moviesViewModel,
                seriesViewModel,
                radioViewModel,
                liveViewModel,
                this,
                previousPlaylist
            )
        }

        val localResult = PlaylistStorage.upsertPlaylist(this, protectedPlaylist, previousPlaylist)
        // If the local write fails, nothing in memory, selection or sync is changed.
        if (!localResult.wasPersisted) {
            markStorageFailure()
            return false
        }

        playlists.clear()
        playlists.addAll(localResult.playlists)
        val acceptedPlaylist = localResult.playlists.firstOrNull { PlaylistStorage.isSamePlaylist(it, protectedPlaylist) }
        // A first playlist, or an edit of the playlist that was active, selects the saved entry
        // directly. Otherwise the previous active choice is resolved again by priority. The saved
        // entry can be null if storage did not return a match.
        val selectedByPriority = if (!shouldKeepActiveSelection || wasEquivalentActive) {
            acceptedPlaylist
        } else {
            resolveActivePlaylist(
                savedPlaylists = localResult.playlists,
                currentPlaylist = activeBeforeSave,
                lastPlaylist = PlaylistStorage.loadLastPlaylist(this)
            )
        }
        setConnectedPlaylist(connectedPlaylist, selectedByPriority)
        val active = readConnectedPlaylist(connectedPlaylist)
        if (active != null) {
            if (!PlaylistStorage.saveLastPlaylist(this, active)) markStorageFailure()
        } else if (!PlaylistStorage.clearLastPlaylist(this)) {
            markStorageFailure()
        }

        setSelectedPlaylist(selectedPlaylist, null)
        setCurrentPin(currentPin, null)
        setOpenedSection(openedSection, "playlist")

        // The remote sync runs after this method has returned. True means only that the local save
        // succeeded, and a sync failure leaves local state untouched apart from a toast.
        lifecycleScope.launch {
            when (val syncResult = devicePlaylistSyncRepository.upsert(protectedPlaylist, previousPlaylist, currentPinSnapshot)) {
                is DevicePlaylistMutationResult.Applied -> {
                    playlists.clear()
                    playlists.addAll(syncResult.playlists)
                    // This resolves against whatever is connected when the sync answers, which may
                    // differ from the state at save time.
                    val remoteActive = resolveActivePlaylist(
                        savedPlaylists = syncResult.playlists,
                        currentPlaylist = readConnectedPlaylist(connectedPlaylist),
                        lastPlaylist = PlaylistStorage.loadLastPlaylist(this@MainActivity)
                    )
                    setConnectedPlaylist(connectedPlaylist, remoteActive)
                    val syncedActive = readConnectedPlaylist(connectedPlaylist)
                    if (syncedActive != null) {
                        if (!PlaylistStorage.saveLastPlaylist(this@MainActivity, syncedActive)) markStorageFailure()
                    } else if (!PlaylistStorage.clearLastPlaylist(this@MainActivity)) {
                        markStorageFailure()
                    }
                    Log.i(TAG_SYNC, "playlist saved locally and synchronized with site")
                }
                DevicePlaylistMutationResult.NoActivation -> {
                    Log.w(TAG_SYNC, "playlist saved locally; site sync pending: no activation")
                    Toast.makeText(
                        this@MainActivity,
                        "Liste enregistrée sur l'appareil. Synchronisation avec le site en attente.",
                        Toast.LENGTH_LONG
                    ).show()
                }
                is DevicePlaylistMutationResult.Failed -> {
                    Log.w(TAG_SYNC, "playlist saved locally; site sync pending: ${syncResult.message}")
                    Toast.makeText(
                        this@MainActivity,
                        "Liste enregistrée sur l'appareil. Synchronisation avec le site en attente.",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
        return true
    }

    private suspend fun deletePlaylistEverywhere(
        playlists: SnapshotStateList<Playlist>,
        playlist: Playlist,
        pinCode: String?
    ): Boolean {
        // This is read before the delete, because the result replaces the list.
        val wasActive = PlaylistStorage.isSamePlaylist(readConnectedPlaylist(connectedPlaylist), playlist)
        // The remote delete comes first. Local lists and selection change only when it is applied.
        when (val result = devicePlaylistSyncRepository.delete(playlist, pinCode)) {
            is DevicePlaylistMutationResult.Applied -> {
                clearSynchronizedPlaylistCache(
                    moviesViewModel,
                    seriesViewModel,
                    radioViewModel,
                    liveViewModel,
                    this,
                    playlist
                )
                playlists.clear()
                playlists.addAll(result.playlists)
                // The active playlist is chosen again only if the deleted one was active or
                // nothing is connected.
                if (wasActive || readConnectedPlaylist(connectedPlaylist) == null) {
                    setConnectedPlaylist(
                        connectedPlaylist,
                        resolveActivePlaylist(
                            savedPlaylists = result.playlists,
                            currentPlaylist = readConnectedPlaylist(connectedPlaylist),
                            lastPlaylist = PlaylistStorage.loadLastPlaylist(this)
                        )
                    )
                    val active = readConnectedPlaylist(connectedPlaylist)
                    if (active != null) {
                        if (!PlaylistStorage.saveLastPlaylist(this, active)) markStorageFailure()
                    } else if (!PlaylistStorage.clearLastPlaylist(this)) {
                        markStorageFailure()
                    }
                }
                // The selection is cleared only if it pointed at the deleted playlist.
                if (PlaylistStorage.isSamePlaylist(readSelectedPlaylist(selectedPlaylist), playlist)) setSelectedPlaylist(selectedPlaylist, null)
                setCurrentPin(currentPin, null)
                setOpenedSection(openedSection, "playlist")
                return true
            }
            else -> {
                Toast.makeText(
                    this,
                    when (result) {
                        DevicePlaylistMutationResult.NoActivation -> "Activez d'abord cet appareil."
                        is DevicePlaylistMutationResult.Failed -> result.message
                        else -> "La suppression n'a pas pu être synchronisée."
                    },
                    Toast.LENGTH_LONG
                ).show()
                return false
            }
        }
    }

    private fun readTimestamp(state: MutableState<Long>): Long = state.value

    private fun setTimestamp(state: MutableState<Long>, value: Long) {
        state.value = value
    }

    private fun readSectionPreparationRequest(
        state: MutableState<DomSectionPreparationRequest?>
    ): DomSectionPreparationRequest? = state.value

    private fun readSectionPreparationUiState(
        state: MutableState<DomSectionPreparationUiState>
    ): DomSectionPreparationUiState = state.value

    private fun resolvePlaylistForSection(): Playlist? = readConnectedPlaylist(connectedPlaylist)
}
