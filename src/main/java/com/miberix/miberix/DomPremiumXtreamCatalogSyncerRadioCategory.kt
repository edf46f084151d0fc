/*
 * Fetches one radio category from the remote source, retrying once if the first answer is empty,
 * stores the result locally, then updates shared counters and reports progress. Several categories
 * may run at the same time: the semaphore limits how many fetch at once, and the mutex makes the
 * counter updates and progress calls one at a time so the reported totals stay consistent.
 */
package com.miberix.miberix

import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlin.jvm.internal.Ref

internal suspend fun DomPremiumXtreamCatalogSyncer.syncRadioCategory(
    categorySemaphore: Semaphore,
    playlist: Playlist,
    category: XtreamCategory,
    playlistKey: String,
    progressMutex: Mutex,
    completedCategories: Ref.IntRef,
    totalRadiosFetched: Ref.IntRef,
    onProgress: suspend (PremiumXtreamSyncProgress) -> Unit,
    categories: Ref.ObjectRef<List<XtreamCategory>>
) {
    categorySemaphore.withPermit {
        // Entries with a repeated stream_id are dropped before saving and counting, so a stream
        // listed twice counts once.
        var remoteItems = radiosRepository.getRadiosByCategory(
            playlist = playlist,
            categoryId = category.category_id,
            forceRefresh = true
        ).distinctBy { it.stream_id }
        // An empty first answer is retried once after a short pause
        if (remoteItems.isEmpty()) {
            delay(250L)
            remoteItems = radiosRepository.getRadiosByCategory(
                playlist = playlist,
                categoryId = category.category_id,
                forceRefresh = true
            ).distinctBy { it.stream_id }
        }
        // Saving still runs if both answers were empty, passing an empty list.
        catalogRepository.saveRadiosForCategory(
            playlistKey = playlistKey,
            category = category,
            radios = remoteItems
        )
        progressMutex.withLock {
            completedCategories.element += 1
            totalRadiosFetched.element += remoteItems.size
            onProgress(
                PremiumXtreamSyncProgress(
                    section = "radios",
                    sectionLabel = "Radios",
                    finishedCategories = completedCategories.element,
                    totalCategories = categories.element.size,
                    syncedItems = totalRadiosFetched.element,
                    statusLabel = "Enregistrement local..."
                )
            )
        }
    }
}
