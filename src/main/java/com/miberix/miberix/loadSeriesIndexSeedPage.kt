/*
 * Fetches the next batch of series index seed rows after a shared item-id cursor, moves that
 * cursor forward, and turns the rows into id and title seeds.
 */
package com.miberix.miberix

import kotlin.jvm.internal.Ref

suspend fun loadSeriesIndexSeedPage(
    actorIndexCursorItemId: Ref.ObjectRef<String?>,
    catalogRepository: DomCatalogRepository,
    playlistKey: String,
    batchSize: Int,
): List<ActorSeriesCatalogTitleIndexStorage.IndexSeed> {
    val rows = catalogRepository.getActorIndexSeedRowsBySectionAfterItemId(
        playlistKey = playlistKey,
        section = "series",
        afterItemId = actorIndexCursorItemId.element.orEmpty(),
        limit = batchSize,
    )
    // Move the cursor past the last fetched row so the next call continues after it.
    if (rows.isNotEmpty()) {
        actorIndexCursorItemId.element = rows.last().itemId
    }
    return rows.mapNotNull { row ->
        val seriesId = row.itemId.toIntOrNull()?.takeIf { id -> id > 0 } ?: return@mapNotNull null
        ActorSeriesCatalogTitleIndexStorage.IndexSeed(
            seriesId = seriesId,
            title = row.title,
        )
    }
}
