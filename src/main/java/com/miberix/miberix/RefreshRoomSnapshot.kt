/*
 * Re-reads the Room snapshot for a playlist and, if it reports ready, passes it with the current
 * radio UI state to applyRoomSnapshot. Errors from the read are caught and only logged, so the
 * caller continues either way.
 */
package com.miberix.miberix

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.delay

internal suspend fun refreshRoomSnapshot(
    list: List<CatalogCategoryEntity>,
    repository: RadiosRepository,
    playlist: Playlist,
    catalogRepository: DomCatalogRepository,
    latestRadioUiState: State<RadioScreenUiState>,
    hiddenRadioCategoryIds: Set<String>,
    categoryOrderIds: List<String>,
    recentRadios: SnapshotStateList<XtreamRadio>,
    favoriteRadios: SnapshotStateList<XtreamRadio>,
    viewModel: RadioViewModel,
    playlistStateKey: String,
    radioUiState: State<RadioScreenUiState>,
    activatedRadioStreamId: MutableState<Int?>
) {
    // An empty category list skips both the wait and the read.
    if (list.isEmpty()) return
    // This 80 ms pause is a cancellable suspend point, so cancelling the calling coroutine ends
    // the function here.
    delay(80L)

    // Any exception from the read is caught and logged as a warning, and no state is changed.
    runCatching {
        repository.readRoomSnapshot(
            playlist = playlist,
            catalogRepository = catalogRepository
        )
    }.onSuccess { snapshot ->
        if (snapshot.isReady) {
            // A snapshot that is not ready is dropped without logging; latestRadioUiState is read
            // here, after the delay, so its current value is passed.
            applyRoomSnapshot(
                hiddenRadioCategoryIds,
                categoryOrderIds,
                recentRadios,
                favoriteRadios,
                viewModel,
                playlistStateKey,
                radioUiState,
                activatedRadioStreamId,
                snapshot,
                latestRadioUiState.value
            )
        }
    }.onFailure { error ->
        Log.w("DOMPLAYER_RADIOS", "Relecture Room après actualisation ignorée : ${error.message}")
    }
}
