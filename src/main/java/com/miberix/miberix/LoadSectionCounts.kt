/*
 * Returns the movies section's item count and content revision as a pair, with negative values
 * raised to zero (for example, -1 becomes 0).
 */
package com.miberix.miberix

suspend fun loadSectionCounts(
    catalogRepository: DomCatalogRepository,
    playlistKey: String
): Pair<Int, Long> {
    val roomCount = catalogRepository.getActualItemCountBySection(playlistKey, "movies").coerceAtLeast(0)
    val revision = catalogRepository.getSectionContentRevision(playlistKey, "movies").coerceAtLeast(0L)
    return Pair(roomCount, revision)
}
