package com.miberix.miberix

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Serializes progress callbacks coming from concurrently running section syncs.
internal suspend fun safeOnProgress(
    progressMutex: Mutex,
    onProgress: suspend (PremiumXtreamSyncProgress) -> Unit,
    progress: PremiumXtreamSyncProgress,
) = progressMutex.withLock { onProgress(progress) }
