/*
 * Sends the connected playlist's category customizations to the device sync repository once the
 * app can be entered, is in the foreground and has a playlist, logging failures instead of
 * rethrowing them.
 */
package com.miberix.miberix

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.delay

internal suspend fun immediateCategorySnapshotSync(
    activationUiState: State<ActivationUiState>,
    appInForeground: MutableState<Boolean>,
    connectedPlaylist: MutableState<Playlist?>,
    devicePlaylistSyncRepository: DevicePlaylistSyncRepository,
    catalogRepository: DomCatalogRepository
) {
    if (!activationUiState.value.canEnterApp) return
    if (!appInForeground.value) return
    val playlist = connectedPlaylist.value ?: return
    // A coroutine cancelled during this pause stops before any sync starts.
    delay(200L)
    runCatching {
        devicePlaylistSyncRepository.syncCategoryCustomizations(catalogRepository, listOf(playlist))
    }.onFailure {
        Log.w("DFP_CATEGORY_SYNC", "immediate category snapshot sync failed: ${it.message}")
    }
}
