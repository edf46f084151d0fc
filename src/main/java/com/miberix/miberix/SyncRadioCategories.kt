/*
 * Syncs every radio category concurrently, with one async child per category in the receiver
 * scope, then waits for all of them. The children share the semaphore, progress mutex and counter
 * refs passed in.
 */
package com.miberix.miberix

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlin.jvm.internal.Ref

/**
 * awaitAll fails as soon as any child fails, and an empty category list returns an empty list at
 * once.
 */
private suspend fun CoroutineScope.syncRadioCategories(
    categories: Ref.ObjectRef<List<XtreamCategory>>,
    categorySemaphore: Semaphore,
    syncer: DomPremiumXtreamCatalogSyncer,
    playlist: Playlist,
    playlistKey: String,
    progressMutex: Mutex,
    completedCategories: Ref.IntRef,
    totalRadiosFetched: Ref.IntRef,
    onProgress: suspend (PremiumXtreamSyncProgress) -> Unit,
) = categories.element.map { category ->
    async {
        syncer.syncRadioCategory(
            categorySemaphore = categorySemaphore,
            playlist = playlist,
            category = category,
            playlistKey = playlistKey,
            progressMutex = progressMutex,
            completedCategories = completedCategories,
            totalRadiosFetched = totalRadiosFetched,
            onProgress = onProgress,
            categories = categories,
        )
    }
}.awaitAll()
