package com.miberix.miberix

class DomPremiumXtreamCatalogSyncer(
    private val catalogRepository: DomCatalogRepository
) {

    private suspend fun canUseExistingSectionCache(
        playlistKey: String,
        section: String,
        forceServer: Boolean
    ): Boolean {
        // A forced server sync always skips the cache and the repository reads.
        if (forceServer) return false

        val sectionTotal = catalogRepository.getSectionTotal(playlistKey, section)
        // A stored total of zero or less gives no count to check against, so the cache is never
        // reused.
        if (sectionTotal <= 0) return false

        val actualCount = catalogRepository.getActualItemCountBySection(playlistKey, section)
        val state = catalogRepository.getSyncState(playlistKey, section)

        // Reuse depends on the saved sync status and the stored total compared with the rows
        // actually present.
        return isPersistedSectionCacheComplete(
            state?.status,
            sectionTotal,
            actualCount
        )
    }

    private suspend fun emitCachedSectionProgress(
        playlistKey: String,
        section: String,
        label: String,
        message: String,
        onProgress: suspend (PremiumXtreamSyncProgress) -> Unit
    ) {
        val total = catalogRepository.getSectionTotal(playlistKey, section)

        onProgress(
            PremiumXtreamSyncProgress(
                section,
                label,
                1,
                1,
                total,
                message
            )
        )
    }

}
