package com.miberix.miberix

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

class MainActivity : ComponentActivity() {

    suspend fun synchronizeDevicePlaylists(
        playlists: SnapshotStateList<Playlist>,
        repository: DevicePlaylistSyncRepository,
        context: Context,
        onPersistenceFailure: () -> Unit,
        activity: MainActivity,
        selectedPlaylist: MutableState<Playlist?>,
        moviesViewModel: MoviesViewModel,
        seriesViewModel: SeriesViewModel,
        radioViewModel: RadioViewModel,
        liveViewModel: LiveViewModel,
        selectedXtream: MutableState<DomXtreamAccessSnapshot?>,
        playlistCategoryCounts: MutableState<Map<String, Int>>,
        selectedTitle: MutableState<String?>,
        selectedCategory: MutableState<String?>,
        categories: MutableState<List<XtreamCategory>>,
        channels: MutableState<List<XtreamChannel>>,
        channelsByCategory: MutableState<Map<String, List<XtreamChannel>>>,
        categoryCounts: MutableState<Map<String, Int>>,
        selectedIndex: MutableState<Int>,
        catalogVersion: MutableState<Long>,
        catalogRepository: DomCatalogRepository,
        showToast: Boolean
    ): DevicePlaylistSyncResult {
        // Snapshot the list and selection before sync rewrites storage; toList() keeps the diff
        // below intact when the state list is cleared.
        val previousPlaylists = playlists.toList()
        val previousSelectedPlaylist = selectedPlaylist.value
        val syncResult = repository.sync()
        when (syncResult) {
            is DevicePlaylistSyncResult.Applied,
            DevicePlaylistSyncResult.NoChanges -> {
                // Reloaded for NoChanges as well, so the in-memory list always matches storage
                // after a successful sync.
                val reloadedPlaylists = PlaylistStorage.loadPlaylists(context)
                // Removed playlists lose their whole cache; playlists whose source changed keep
                // their customizations but lose their cached content.
                previousPlaylists.forEach { previousPlaylist ->
                    val updatedPlaylist = reloadedPlaylists.firstOrNull { current ->
                        PlaylistStorage.isSamePlaylist(current, previousPlaylist)
                    }
                    when {
                        // No stored playlist matches by isSamePlaylist, so it counts as removed.
                        updatedPlaylist == null -> {
                            clearSynchronizedPlaylistCache(
                                moviesViewModel,
                                seriesViewModel,
                                radioViewModel,
                                liveViewModel,
                                context,
                                previousPlaylist
                            )
                        }

                        hasPlaylistSourceChanged(previousPlaylist, updatedPlaylist) -> {
                            // Customizations are migrated to the updated playlist before the old
                            // playlist's content cache is cleared.
                            migrateSynchronizedPlaylistCustomizations(
                                context,
                                previousPlaylist,
                                updatedPlaylist
                            )
                            clearSynchronizedPlaylistContentCache(
                                moviesViewModel,
                                seriesViewModel,
                                radioViewModel,
                                liveViewModel,
                                context,
                                previousPlaylist
                            )
                        }
                    }
                }
                // Contents are replaced in place, so holders of this SnapshotStateList keep the
                // same instance.
                playlists.clear()
                playlists.addAll(reloadedPlaylists)

                // The choice draws on the reloaded list, the prior selection and the persisted
                // last playlist.
                val nextSelectedPlaylist = resolveActivePlaylist(
                    reloadedPlaylists,
                    previousSelectedPlaylist,
                    PlaylistStorage.loadLastPlaylist(context)
                )
                selectedPlaylist.value = nextSelectedPlaylist
                if (nextSelectedPlaylist != null) {
                    // A persistence failure is reported but does not stop the rest of the sync.
                    if (!PlaylistStorage.saveLastPlaylist(context, nextSelectedPlaylist)) {
                        onPersistenceFailure()
                    }
                } else if (!PlaylistStorage.clearLastPlaylist(context)) {
                    onPersistenceFailure()
                }

                // Browsing state is reset only when the active playlist changes; otherwise the
                // current category and position survive.
                if (previousSelectedPlaylist != nextSelectedPlaylist) {
                    selectedXtream.value = null
                    playlistCategoryCounts.value = emptyMap()
                    selectedTitle.value = null
                    selectedCategory.value = null
                    categories.value = emptyList()
                    channels.value = emptyList()
                    channelsByCategory.value = emptyMap()
                    categoryCounts.value = emptyMap()
                    selectedIndex.value = 0
                    // The bump changes catalogVersion even when the reset lists equal the old
                    // ones.
                    catalogVersion.value += 1L
                }

                // Remote customization propagation is best-effort. A failed read
                // or partial write must not make a successful M3U/Xtream catalog
                // sync look like the whole synchronization failed.
                runCatching {
                    repository.syncCategoryCustomizations(
                        catalogRepository,
                        reloadedPlaylists
                    )
                }.onFailure { throwable ->
                    Log.w("DFP_CATEGORY_SYNC", "category customization sync failed: ${throwable.message}")
                }
            }

            is DevicePlaylistSyncResult.Failed,
            DevicePlaylistSyncResult.NoActivation -> Unit
        }

        // Feedback comes after the state updates above; Failed and NoActivation leave playlists,
        // selection and caches untouched.
        when (syncResult) {
            is DevicePlaylistSyncResult.Applied -> {
                Log.i(
                    "DFP_PLAYLIST_SYNC",
                    "sync applied added=${syncResult.added} updated=${syncResult.updated} removed=${syncResult.removed}"
                )
                if (showToast) {
                    Toast.makeText(
                        context,
                        "Synchronisation terminee : ${syncResult.added} ajout(s), ${syncResult.updated} modification(s), ${syncResult.removed} suppression(s).",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

            is DevicePlaylistSyncResult.Failed -> {
                Log.w("DFP_PLAYLIST_SYNC", "sync failed: ${syncResult.message}")
                if (showToast) {
                    Toast.makeText(
                        context,
                        "Synchronisation impossible : ${syncResult.message}",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

            DevicePlaylistSyncResult.NoActivation -> {
                Log.d("DFP_PLAYLIST_SYNC", "sync skipped: no activation")
                if (showToast) {
                    Toast.makeText(
                        context,
                        "Activez d'abord cet appareil.",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

            DevicePlaylistSyncResult.NoChanges -> {
                Log.d("DFP_PLAYLIST_SYNC", "sync complete: no changes")
                if (showToast) {
                    Toast.makeText(
                        context,
                        "Synchronisation terminee : aucun changement.",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
        // The catalog sync result is returned as is; a failed customization sync never changes it.
        return syncResult
    }
}
