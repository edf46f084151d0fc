/*
 * Reports the playlist runtime status at once, then every 60 seconds, until the coroutine is
 * cancelled. It starts only if the app can be entered and is in the foreground.
 */
package com.miberix.miberix

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.delay

internal suspend fun runPlaylistRuntimeStatusLoop(
    activationUiState: State<ActivationUiState>,
    appInForeground: MutableState<Boolean>,
    context: Context,
    repository: DevicePlaylistSyncRepository,
    connectedPlaylist: MutableState<Playlist?>,
    xtreamAccessSnapshot: MutableState<DomXtreamAccessSnapshot?>,
    homeCatalogSyncStatuses: MutableState<Map<String, String>>
) {
    // Both conditions are read only here; later changes do not stop the loop once it has started.
    if (!activationUiState.value.canEnterApp || !appInForeground.value) return

    MainActivity.reportPlaylistRuntimeStatus(
        context = context,
        repository = repository,
        connectedPlaylist = connectedPlaylist,
        xtreamAccessSnapshot = xtreamAccessSnapshot,
        homeCatalogSyncStatuses = homeCatalogSyncStatuses
    )
    // The wait follows each report, so reports are 60 seconds plus the report's own duration
    // apart.
    delay(60_000L)
    while (true) {
        MainActivity.reportPlaylistRuntimeStatus(
            context = context,
            repository = repository,
            connectedPlaylist = connectedPlaylist,
            xtreamAccessSnapshot = xtreamAccessSnapshot,
            homeCatalogSyncStatuses = homeCatalogSyncStatuses
        )
        delay(60_000L)
    }
}
