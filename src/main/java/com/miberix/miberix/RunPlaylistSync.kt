/*
 * Starts the background catalog sync for the connected playlist and polls each section's status
 * every 500 ms until the catalog work stops or another playlist is connected. If the playlist
 * changed while polling, it returns without reporting anything. Otherwise it sets an error message
 * when no section succeeded before the closing updates. The finally block lowers the loading and
 * syncing flags on every exit from the try, including the return for an unsupported type.
 */
package com.miberix.miberix

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.util.Date
import kotlinx.coroutines.delay

/**
 * The polled sections. The list size is the divisor of the progress fraction, so 3 of 4 finished
 * sections give 0.75.
 */
private val PLAYLIST_SYNC_SECTIONS = listOf("live", "movies", "series", "radios")

/**
 * Runs the catalog sync of the playlist just connected and follows it to the end. What was
 * prepared or checked for another playlist is dropped first. The loading flag falls once a first
 * section is synced, the progress counts the finished sections, and at the end the screens reload
 * (refreshCounter), the time is kept as the last sync, and the site is told which playlist is in use.
 */
internal suspend fun runPlaylistSync(
    context: Context,
    installCriticalPlaylistGuards: () -> Unit,
    activity: MainActivity,
    playlistItems: SnapshotStateList<Playlist>,
    syncRepository: DevicePlaylistSyncRepository,
    moviesViewModel: MoviesViewModel,
    seriesViewModel: SeriesViewModel,
    radioViewModel: RadioViewModel,
    liveViewModel: LiveViewModel,
    currentPlaylistState: MutableState<Playlist?>,
    navigationSectionState: MutableState<String>,
    preparationUiState: MutableState<DomSectionPreparationUiState?>,
    preparationRequestState: MutableState<DomSectionPreparationRequest?>,
    requestCounterState: MutableState<Long>,
    accessSnapshotState: MutableState<DomXtreamAccessSnapshot?>,
    isLoadingState: MutableState<Boolean>,
    errorMessageState: MutableState<String>,
    syncProgressState: MutableState<Float>,
    refreshCounterState: MutableState<Long>,
    isSyncingState: MutableState<Boolean>,
    catalogRepository: DomCatalogRepository,
    lastSyncState: MutableState<String>,
) {
    val playlist = currentPlaylistState.value ?: return
    // A playlist removed from the list in the meantime is not synced.
    if (playlistItems.none { PlaylistStorage.isSamePlaylist(it, playlist) }) return
    val cacheKey = domCacheKey(playlist)

    // An access snapshot for another playlist's cache key is cleared, while one for this key is
    // kept.
    if (accessSnapshotState.value?.playlistKey != cacheKey) accessSnapshotState.value = null
    preparationRequestState.value = null
    preparationUiState.value = null
    isSyncingState.value = true
    isLoadingState.value = true
    errorMessageState.value = ""
    syncProgressState.value = 0f

    // Keeps the last status seen for each section. A section with no sync state yet has no entry,
    // so it counts neither as finished nor as a success.
    val statuses = mutableMapOf<String, String>()
    try {
        when {
            playlist.type.equals("xtream", ignoreCase = true) || hasEmbeddedXtreamApiAccess(playlist) ->
                DomPremiumBackgroundSync.startXtreamSync(context = context, playlist = playlist)
            isM3uPlaylistType(playlist) -> DomPremiumBackgroundSync.startM3uSync(context = context, playlist = playlist)
            else -> return
        }
        // Followed while the same playlist stays connected and its catalog work runs.
        do {
            delay(500L)
            PLAYLIST_SYNC_SECTIONS.forEach { section ->
                catalogRepository.getSyncState(cacheKey, section)?.status?.let { statuses[section] = it }
            }
            // Both success and error count as finished, so a section that failed still advances
            // the progress.
            val finished = statuses.values.count { it == "success" || it == "error" }
            syncProgressState.value = finished / PLAYLIST_SYNC_SECTIONS.size.toFloat()
            if (statuses.values.any { it == "success" }) isLoadingState.value = false
        } while (
            PlaylistStorage.isSamePlaylist(currentPlaylistState.value, playlist) &&
            DomPremiumBackgroundSync.isPlaylistCatalogWorkRunning(cacheKey)
        )
        // A playlist switch during polling ends the function here. The finally block still lowers
        // the flags, but the error, last sync, refresh counter and report are left as they were.
        if (!PlaylistStorage.isSamePlaylist(currentPlaylistState.value, playlist)) return

        // An error needs at least one status and none of them success, so no message is set when
        // no status was seen at all. The first section with a stored errorMessage supplies it,
        // otherwise a localized generic text does.
        if (statuses.isNotEmpty() && statuses.values.none { it == "success" }) {
            errorMessageState.value = PLAYLIST_SYNC_SECTIONS
                .firstNotNullOfOrNull { catalogRepository.getSyncState(cacheKey, it)?.errorMessage }
                ?: domText(LanguageStorage.loadAppLanguage(context), DomTextKey.UNKNOWN_REFRESH_ERROR)
        }
        syncProgressState.value = 1f
        lastSyncState.value = formatDomDateTime(context, Date())
        refreshCounterState.value += 1L
        MainActivity.reportPlaylistRuntimeStatus(
            context = context,
            repository = syncRepository,
            connectedPlaylist = currentPlaylistState,
            xtreamAccessSnapshot = accessSnapshotState,
            homeCatalogSyncStatuses = mutableStateOf(statuses.toMap())
        )
    } finally {
        isLoadingState.value = false
        isSyncingState.value = false
    }
}
