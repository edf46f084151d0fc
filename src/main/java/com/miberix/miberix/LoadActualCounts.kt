package com.miberix.miberix

internal suspend fun loadActualCounts(
    homeSections: List<String>,
    catalogRepository: DomCatalogRepository,
    playlistKey: String
): Map<String, Int?> {
    // A section whose count cannot be read maps to null
    return homeSections.associateWith { section ->
        runCatching {
            // Negative counts become 0, not null, so they still count as readable.
            catalogRepository.getActualItemCountBySection(playlistKey, section).coerceAtLeast(0)
        }.getOrNull()
    }
}
