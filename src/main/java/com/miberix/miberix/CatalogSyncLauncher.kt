/*
 * Clears the home sync statuses, then starts one child coroutine per catalog section, each
 * watching that section's sync state for the connected playlist through syncStateObserver.
 */
package com.miberix.miberix

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.launchCatalogSyncs(
    connectedPlaylistCacheKey: String?,
    catalogRepository: DomCatalogRepository,
    homeCatalogSyncStatuses: MutableState<Map<String, String>>,
    categoryCatalogSyncTrigger: MutableState<Long>
) {
    homeCatalogSyncStatuses.value = emptyMap()
    // A null key leaves the status map empty and starts no observers.
    val playlistKey = connectedPlaylistCacheKey ?: return
    val sections = listOf("live", "movies", "series", "radios")
    sections.forEach { section ->
        launch {
            syncStateObserver(catalogRepository, playlistKey, section, connectedPlaylistCacheKey, homeCatalogSyncStatuses, categoryCatalogSyncTrigger)
        }
    }
}
