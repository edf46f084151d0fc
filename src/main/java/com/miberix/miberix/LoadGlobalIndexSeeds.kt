/*
 * Reads one page of movie index rows after a shared cursor, moves that cursor forward, and turns
 * the rows into index seeds. Callers page through the section by passing the same Ref on each call
 * until an empty list comes back.
 */
package com.miberix.miberix

import kotlin.jvm.internal.Ref

suspend fun loadGlobalIndexSeeds(
    catalogRepository: DomCatalogRepository,
    playlistKey: String,
    actorIndexCursorItemId: Ref.ObjectRef<String>,
    indexedCount: Int,
    safeLimit: Int
): List<ActorCatalogTitleIndexStorage.IndexSeed> {
    val rows = catalogRepository.getActorIndexSeedRowsBySectionAfterItemId(
        playlistKey,
        "movies",
        actorIndexCursorItemId.element,
        safeLimit
    )
    // Move the cursor so the next page starts after the last row read
    if (rows.isNotEmpty()) actorIndexCursorItemId.element = rows.last().itemId

    return rows.mapNotNull { row ->
        val id = row.itemId.toIntOrNull()?.takeIf { it > 0 } ?: return@mapNotNull null
        ActorCatalogTitleIndexStorage.IndexSeed(
            streamId = id,
            title = row.title
        )
    }
}
