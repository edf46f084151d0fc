package com.miberix.miberix

import android.content.Context
import android.util.Log
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class MainActivity : ComponentActivity() {

    private fun showParentalStorageError(context: Context, language: DomAppLanguage) {
        Toast.makeText(
            context,
            domText(language, DomTextKey.PARENTAL_STORAGE_ERROR),
            Toast.LENGTH_LONG
        ).show()
    }

    // Keeps the foreground flag in step with the activity lifecycle while the effect is active.
    private fun DisposableEffectScope.observeForegroundState(
        lifecycle: Lifecycle,
        isInForeground: MutableState<Boolean>
    ): DisposableEffectResult {
        val observer = LifecycleEventObserver { _: LifecycleOwner, event: Lifecycle.Event ->
            when (event) {
                Lifecycle.Event.ON_START, Lifecycle.Event.ON_RESUME -> isInForeground.value = true
                // ON_PAUSE is ignored, so a paused but still started activity keeps counting as
                // foreground.
                Lifecycle.Event.ON_STOP, Lifecycle.Event.ON_DESTROY -> isInForeground.value = false
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        // Removing the observer when the effect leaves stops later lifecycle events from writing
        // into stale state.
        return onDispose { lifecycle.removeObserver(observer) }
    }

    private fun hasPlaylistSourceChanged(previous: Playlist, updated: Playlist): Boolean {
        // Only these four fields count as a source change; renaming or other edits leave caches
        // alone.
        return previous.type != updated.type ||
            previous.server != updated.server ||
            previous.username != updated.username ||
            previous.password != updated.password
    }

    private fun clearSynchronizedPlaylistContentCache(
        moviesViewModel: MoviesViewModel,
        seriesViewModel: SeriesViewModel,
        radioViewModel: RadioViewModel,
        liveViewModel: LiveViewModel,
        context: Context,
        playlist: Playlist
    ) {
        moviesViewModel.clearPlaylist(domCacheKey(playlist))
        seriesViewModel.clearPlaylist(domCacheKey(playlist))
        radioViewModel.clearPlaylist(domCacheKey(playlist))
        liveViewModel.clearPlaylist(domCacheKey(playlist))
        DomPremiumBackgroundSync.deletePlaylistCache(context, playlist)
        DomCategoryCatalogSyncStorage.clearPlaylist(context, playlist)
    }

    private fun clearSynchronizedPlaylistCustomizations(context: Context, playlist: Playlist) {
        DomCategoryOrderStorage.clearPlaylist(context, playlist)
        DomCategoryVisibilityStorage.clearPlaylist(context, playlist)
    }

    /**
     * Clears content caches first, then category order and visibility settings.
     */
    private fun clearSynchronizedPlaylistCache(
        moviesViewModel: MoviesViewModel,
        seriesViewModel: SeriesViewModel,
        radioViewModel: RadioViewModel,
        liveViewModel: LiveViewModel,
        context: Context,
        playlist: Playlist
    ) {
        clearSynchronizedPlaylistContentCache(
            moviesViewModel,
            seriesViewModel,
            radioViewModel,
            liveViewModel,
            context,
            playlist
        )
        clearSynchronizedPlaylistCustomizations(context, playlist)
    }

    private fun migrateSynchronizedPlaylistCustomizations(
        context: Context,
        previous: Playlist,
        updated: Playlist
    ) {
        // Both migrations always run; a failure in either is only logged.
        val orderMigrated = DomCategoryOrderStorage.migratePlaylist(context, previous, updated)
        val visibilityMigrated = DomCategoryVisibilityStorage.migratePlaylist(context, previous, updated)
        // Each migration runs before this check, so one failing never skips the other.
        if (orderMigrated && visibilityMigrated) {
            return
        }
        Log.w("DFP_CATEGORY_SYNC", "playlist customization migration incomplete")
    }

    // Reports the selected playlist only while its account is still usable; otherwise reports none.
    private suspend fun reportPlaylistRuntimeStatus(
        context: Context,
        repository: DevicePlaylistSyncRepository,
        selectedPlaylist: MutableState<Playlist?>,
        xtreamAccessSnapshot: MutableState<DomXtreamAccessSnapshot?>,
        liveLoadErrors: MutableState<Map<String, String>>
    ) {
        val playlists = PlaylistStorage.loadPlaylists(context)
        val currentPlaylist = selectedPlaylist.value
        // Not reported if persisted as expired; Xtream playlists with credentials also need a
        // matching access snapshot in the VALID state, and others only need the live load not to
        // have failed.
        val reportedPlaylist = currentPlaylist
            ?.takeUnless { playlist -> loadPersistedExpiredStatus(context, playlist) }
            ?.takeIf { playlist ->
                val operationalPlaylist = forXtreamApiRequest(playlist)
                when {
                    operationalPlaylist.type.equals("xtream", ignoreCase = true) &&
                        operationalPlaylist.username.isNotBlank() &&
                        operationalPlaylist.password.isNotBlank() -> {
                        val snapshot = xtreamAccessSnapshot.value
                            ?.takeIf { it.playlistKey == domCacheKey(playlist) }
                        snapshot != null && resolvePlaylistAccountState(
                            isXtream = true,
                            authenticated = snapshot.auth,
                            accountStatus = snapshot.status,
                            expirationTimestamp = snapshot.expirationTimestamp,
                            hasServerExpiredMarker = loadPersistedExpiredStatus(context, playlist)
                        ) == PlaylistAccountState.VALID
                    }
                    else -> liveLoadErrors.value["live"] != "error"
                }
            }

        // A null playlist reports that nothing is selected; the full stored list is sent either
        // way.
        when (val result = repository.reportRuntimeStatus(reportedPlaylist, playlists)) {
            DevicePlaylistRuntimeReportResult.Reported ->
                Log.d("DFP_PLAYLIST_RUNTIME", "playlist runtime status reported")
            DevicePlaylistRuntimeReportResult.NoActivation ->
                Log.d("DFP_PLAYLIST_RUNTIME", "runtime status skipped: no activation")
            is DevicePlaylistRuntimeReportResult.Failed ->
                Log.w("DFP_PLAYLIST_RUNTIME", "runtime status failed: ${result.message}")
        }
    }

}
