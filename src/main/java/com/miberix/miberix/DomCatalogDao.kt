/*
 * Room data-access layer for a locally cached catalog of categories and items, each partitioned by
 * playlistKey and section, plus per-section totals, per-section sync state and per-stream movie
 * detail rows. Reads come in two forms: suspend functions return one snapshot, and Flow functions
 * re-run their query and emit again whenever Room sees a write to the tables they read. The
 * @Transaction methods at the end bundle deletes and chunked upserts, so a section or playlist
 * swaps contents in one commit. The streaming pair expects beginStreamingReplaceForSection first
 * and finishStreamingReplaceForSection last, with item writes in between.
 */
package com.miberix.miberix

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
abstract class DomCatalogDao {
    /**
     * Categories sort by sortIndex first; the name, compared case-insensitively, only breaks ties
     * between equal sortIndex values.
     */
    @Query(
        "SELECT * FROM catalog_categories " +
            "WHERE playlistKey = :playlistKey AND section = :section " +
            "ORDER BY sortIndex ASC, name COLLATE NOCASE ASC"
    )
    abstract suspend fun getCategories(playlistKey: String, section: String): List<CatalogCategoryEntity>

    @Query(
        "SELECT * FROM catalog_categories " +
            "WHERE playlistKey = :playlistKey AND section = :section " +
            "ORDER BY sortIndex ASC, name COLLATE NOCASE ASC"
    )
    abstract fun observeCategories(playlistKey: String, section: String): Flow<List<CatalogCategoryEntity>>

    @Query(
        "SELECT * FROM catalog_items " +
            "WHERE playlistKey = :playlistKey AND section = :section " +
            "ORDER BY name COLLATE NOCASE ASC"
    )
    abstract suspend fun getItemsBySection(playlistKey: String, section: String): List<CatalogItemEntity>

    @Query(
        "SELECT * FROM catalog_items " +
            "WHERE playlistKey = :playlistKey AND section = :section " +
            "ORDER BY name COLLATE NOCASE ASC"
    )
    abstract fun observeItemsBySection(playlistKey: String, section: String): Flow<List<CatalogItemEntity>>

    /**
     * Offset paging over the same name order as getItemsBySection. With a page size of 50, the
     * third page is limit 50, offset 100.
     */
    @Query(
        "SELECT * FROM catalog_items " +
            "WHERE playlistKey = :playlistKey AND section = :section " +
            "ORDER BY name COLLATE NOCASE ASC " +
            "LIMIT :limit OFFSET :offset"
    )
    abstract suspend fun getItemsBySectionPage(
        playlistKey: String,
        section: String,
        limit: Int,
        offset: Int
    ): List<CatalogItemEntity>

    @Query(
        "SELECT * FROM catalog_items " +
            "WHERE playlistKey = :playlistKey AND section = :section AND categoryId = :categoryId " +
            "ORDER BY name COLLATE NOCASE ASC"
    )
    abstract suspend fun getItemsByCategory(playlistKey: String, section: String, categoryId: String): List<CatalogItemEntity>

    @Query(
        "SELECT * FROM catalog_items " +
            "WHERE playlistKey = :playlistKey AND section = :section AND categoryId = :categoryId " +
            "ORDER BY name COLLATE NOCASE ASC " +
            "LIMIT :limit OFFSET :offset"
    )
    abstract suspend fun getItemsByCategoryPage(
        playlistKey: String,
        section: String,
        categoryId: String,
        limit: Int,
        offset: Int
    ): List<CatalogItemEntity>

    @Query(
        "SELECT * FROM catalog_items " +
            "WHERE playlistKey = :playlistKey AND section = :section AND categoryId = :categoryId " +
            "ORDER BY name COLLATE NOCASE ASC"
    )
    abstract fun observeItemsByCategory(playlistKey: String, section: String, categoryId: String): Flow<List<CatalogItemEntity>>

    /**
     * Counts rows actually stored for the category, as opposed to the itemCount field kept on the
     * category row that getCategoryCounts returns.
     */
    @Query(
        "SELECT COUNT(*) FROM catalog_items " +
            "WHERE playlistKey = :playlistKey AND section = :section AND categoryId = :categoryId"
    )
    abstract suspend fun getActualItemCountByCategory(playlistKey: String, section: String, categoryId: String): Int

    @Query(
        "SELECT COUNT(*) FROM catalog_items " +
            "WHERE playlistKey = :playlistKey AND section = :section AND categoryId = :categoryId"
    )
    abstract fun observeActualItemCountByCategory(playlistKey: String, section: String, categoryId: String): Flow<Int>

    @Query(
        "SELECT COUNT(*) FROM catalog_items WHERE playlistKey = :playlistKey AND section = :section"
    )
    abstract suspend fun getActualItemCountBySection(playlistKey: String, section: String): Int

    @Query(
        "SELECT COUNT(*) FROM catalog_items WHERE playlistKey = :playlistKey AND section = :section"
    )
    abstract fun observeActualItemCountBySection(playlistKey: String, section: String): Flow<Int>

    /**
     * Null when no item with this id exists in the given playlist and section.
     */
    @Query(
        "SELECT * FROM catalog_items " +
            "WHERE playlistKey = :playlistKey AND section = :section AND id = :itemId LIMIT 1"
    )
    abstract suspend fun getItemById(playlistKey: String, section: String, itemId: String): CatalogItemEntity?

    @Query(
        "SELECT * FROM catalog_items " +
            "WHERE playlistKey = :playlistKey AND section = :section AND id IN (:itemIds)"
    )
    /**
     * Room expands the list into one bound parameter per id, so very long lists can run into
     * SQLite's limit on bound parameters. Ids with no matching row are simply absent from the
     * result, and result order is not tied to the order of itemIds.
     */
    abstract suspend fun getItemsByIds(
        playlistKey: String,
        section: String,
        itemIds: List<String>
    ): List<CatalogItemEntity>

    /**
     * Same rows as getItemsByIds, but Room fills only the fields of CatalogMovieIndexRow from the
     * matching columns of the full row. The series variant below does the same with
     * CatalogSeriesIndexRow.
     */
    @Query(
        "SELECT * FROM catalog_items " +
            "WHERE playlistKey = :playlistKey AND section = :section AND id IN (:itemIds)"
    )
    abstract suspend fun getMovieIndexRowsByIds(
        playlistKey: String,
        section: String,
        itemIds: List<String>
    ): List<CatalogMovieIndexRow>

    @Query(
        "SELECT * FROM catalog_items " +
            "WHERE playlistKey = :playlistKey AND section = :section AND id IN (:itemIds)"
    )
    abstract suspend fun getSeriesIndexRowsByIds(
        playlistKey: String,
        section: String,
        itemIds: List<String>
    ): List<CatalogSeriesIndexRow>

    @Query(
        "SELECT * FROM catalog_items " +
            "WHERE playlistKey = :playlistKey AND section = :section " +
            "ORDER BY name COLLATE NOCASE ASC " +
            "LIMIT :limit OFFSET :offset"
    )
    /**
     * Offset-paged projection rows in name order. The series variant below pages the same way.
     */
    abstract suspend fun getMovieIndexRowsBySectionPage(
        playlistKey: String,
        section: String,
        limit: Int,
        offset: Int
    ): List<CatalogMovieIndexRow>

    @Query(
        "SELECT * FROM catalog_items " +
            "WHERE playlistKey = :playlistKey AND section = :section " +
            "ORDER BY name COLLATE NOCASE ASC " +
            "LIMIT :limit OFFSET :offset"
    )
    abstract suspend fun getSeriesIndexRowsBySectionPage(
        playlistKey: String,
        section: String,
        limit: Int,
        offset: Int
    ): List<CatalogSeriesIndexRow>

    /**
     * Batch reader that orders by id read as an integer, so ids 9, 10 and 100 come back in that
     * order rather than the text order 10, 100, 9. The caller passes the last id of the previous
     * batch as afterItemId to fetch the next batch of at most limit rows. The series and
     * actor-seed readers below use the same query.
     */
    @Query(
        "SELECT * FROM catalog_items " +
            "WHERE playlistKey = :playlistKey AND section = :section AND (:afterItemId IS NULL OR id > CAST(:afterItemId AS INTEGER)) " +
            "ORDER BY CAST(id AS INTEGER) ASC " +
            "LIMIT :limit"
    )
    abstract suspend fun getMovieIndexRowsBySectionAfterItemId(
        playlistKey: String,
        section: String,
        afterItemId: String,
        limit: Int
    ): List<CatalogMovieIndexRow>

    @Query(
        "SELECT * FROM catalog_items " +
            "WHERE playlistKey = :playlistKey AND section = :section AND (:afterItemId IS NULL OR id > CAST(:afterItemId AS INTEGER)) " +
            "ORDER BY CAST(id AS INTEGER) ASC " +
            "LIMIT :limit"
    )
    abstract suspend fun getSeriesIndexRowsBySectionAfterItemId(
        playlistKey: String,
        section: String,
        afterItemId: String,
        limit: Int
    ): List<CatalogSeriesIndexRow>

    @Query(
        "SELECT * FROM catalog_items " +
            "WHERE playlistKey = :playlistKey AND section = :section AND (:afterItemId IS NULL OR id > CAST(:afterItemId AS INTEGER)) " +
            "ORDER BY CAST(id AS INTEGER) ASC " +
            "LIMIT :limit"
    )
    abstract suspend fun getActorIndexSeedRowsBySectionAfterItemId(
        playlistKey: String,
        section: String,
        afterItemId: String,
        limit: Int
    ): List<CatalogActorIndexSeedRow>

    /**
     * Ids only, with no ORDER BY, so the order of the returned list is whatever SQLite yields.
     */
    @Query(
        "SELECT id FROM catalog_items WHERE playlistKey = :playlistKey AND section = :section"
    )
    abstract suspend fun getItemIdsBySection(playlistKey: String, section: String): List<String>

    /**
     * The query string is passed straight to LIKE, so the caller supplies any % or _ wildcards,
     * for example "%news%" to match anywhere in searchText. SQLite's LIKE ignores case only for
     * ASCII letters by default.
     */
    @Query(
        "SELECT * FROM catalog_items " +
            "WHERE playlistKey = :playlistKey AND section = :section AND searchText LIKE :query " +
            "ORDER BY name COLLATE NOCASE ASC " +
            "LIMIT :limit"
    )
    abstract suspend fun searchItemsBySection(
        playlistKey: String,
        section: String,
        query: String,
        limit: Int
    ): List<CatalogItemEntity>

    /**
     * Emits null while the section has no row in catalog_section_counts, and emits again after
     * each write to that table.
     */
    @Query(
        "SELECT totalCount FROM catalog_section_counts " +
            "WHERE playlistKey = :playlistKey AND section = :section LIMIT 1"
    )
    /**
     * The non-null getSectionTotal below reads the same single row without a Flow.
     */
    abstract fun observeSectionTotal(playlistKey: String, section: String): Flow<Int?>

    @Query(
        "SELECT totalCount FROM catalog_section_counts " +
            "WHERE playlistKey = :playlistKey AND section = :section LIMIT 1"
    )
    abstract suspend fun getSectionTotal(playlistKey: String, section: String): Int

    /**
     * All section count rows for one playlist, one per section that has been written.
     */
    @Query(
        "SELECT * FROM catalog_section_counts " +
            "WHERE playlistKey = :playlistKey"
    )
    abstract fun observeSectionCounts(playlistKey: String): Flow<List<CatalogSectionCountEntity>>

    /**
     * Emits null until upsertSyncState has written a row for this playlist and section.
     */
    @Query(
        "SELECT * FROM catalog_sync_state " +
            "WHERE playlistKey = :playlistKey AND section = :section LIMIT 1"
    )
    abstract fun observeSyncState(playlistKey: String, section: String): Flow<CatalogSyncStateEntity?>

    /**
     * Movie detail is keyed by the numeric streamId within a playlist, not by section and string
     * item id.
     */
    @Query(
        "SELECT * FROM catalog_movie_detail " +
            "WHERE playlistKey = :playlistKey AND streamId = :streamId LIMIT 1"
    )
    abstract fun observeMovieDetail(
        playlistKey: String,
        streamId: Int
    ): Flow<CatalogMovieDetailEntity?>

    /**
     * One row per category: the itemCount stored in catalog_categories as last written.
     */
    @Query(
        "SELECT categoryId, itemCount FROM catalog_categories " +
            "WHERE playlistKey = :playlistKey AND section = :section"
    )
    abstract suspend fun getCategoryCounts(
        playlistKey: String,
        section: String
    ): List<CatalogCategoryCount>

    /**
     * Recomputes each category's count from catalog_items with a correlated subquery, so the
     * itemCount returned is the current number of stored items rather than the stored field.
     * Categories with no items get 0, and rows follow the same sortIndex-then-name order as
     * getCategories.
     */
    @Query(
        "SELECT categoryId, name, " +
            "(SELECT COUNT(*) FROM catalog_items i WHERE i.playlistKey = c.playlistKey AND i.section = c.section AND i.categoryId = c.categoryId) AS itemCount " +
            "FROM catalog_categories c " +
            "WHERE playlistKey = :playlistKey AND section = :section " +
            "ORDER BY sortIndex ASC, name COLLATE NOCASE ASC"
    )
    abstract suspend fun getActualCategoryCountsBySection(
        playlistKey: String,
        section: String
    ): List<CatalogCategoryCount>

    /**
     * Returns the number of rows changed, which is 0 when no category row matches the key; it
     * never creates a missing category.
     */
    @Query(
        "UPDATE catalog_categories SET itemCount = :itemCount, updatedAtMillis = :updatedAtMillis " +
            "WHERE playlistKey = :playlistKey AND section = :section AND categoryId = :categoryId"
    )
    abstract suspend fun updateCategoryCount(
        playlistKey: String,
        section: String,
        categoryId: String,
        itemCount: Int,
        updatedAtMillis: Long
    ): Int

    /**
     * Each upsert inserts new rows and updates existing rows whose primary key already exists, so
     * writing the same entity twice leaves one row.
     */
    @Upsert
    abstract suspend fun upsertCategories(categories: List<CatalogCategoryEntity>)

    @Upsert
    abstract suspend fun upsertItems(items: List<CatalogItemEntity>)

    @Upsert
    abstract suspend fun upsertSectionCount(count: CatalogSectionCountEntity)

    @Upsert
    abstract suspend fun upsertSyncState(state: CatalogSyncStateEntity)

    @Upsert
    abstract suspend fun upsertMovieDetail(detail: CatalogMovieDetailEntity)

    @Query("DELETE FROM catalog_categories WHERE playlistKey = :playlistKey AND section = :section")
    abstract suspend fun deleteCategoriesForSection(playlistKey: String, section: String)

    @Query("DELETE FROM catalog_items WHERE playlistKey = :playlistKey AND section = :section")
    abstract suspend fun deleteItemsForSection(playlistKey: String, section: String)

    /**
     * Returns how many rows were removed; ids with no stored row do not count.
     */
    @Query(
        "DELETE FROM catalog_items " +
            "WHERE playlistKey = :playlistKey AND section = :section AND id IN (:itemIds)"
    )
    abstract suspend fun deleteItemsByIds(
        playlistKey: String,
        section: String,
        itemIds: List<String>
    ): Int

    /**
     * The five playlist-wide deletes below are combined in deletePlaylist.
     */
    @Query("DELETE FROM catalog_items WHERE playlistKey = :playlistKey")
    abstract suspend fun deleteItemsForPlaylist(playlistKey: String)

    @Query("DELETE FROM catalog_categories WHERE playlistKey = :playlistKey")
    abstract suspend fun deleteCategoriesForPlaylist(playlistKey: String)

    @Query("DELETE FROM catalog_movie_detail WHERE playlistKey = :playlistKey")
    abstract suspend fun deleteMovieDetailsForPlaylist(playlistKey: String)

    @Query("DELETE FROM catalog_section_counts WHERE playlistKey = :playlistKey")
    abstract suspend fun deleteSectionCountsForPlaylist(playlistKey: String)

    @Query("DELETE FROM catalog_sync_state WHERE playlistKey = :playlistKey")
    abstract suspend fun deleteSyncStateForPlaylist(playlistKey: String)

    /**
     * Clears only one category's items; other categories in the section keep theirs.
     */
    @Query("DELETE FROM catalog_items WHERE playlistKey = :playlistKey AND section = :section AND categoryId = :categoryId")
    abstract suspend fun deleteItemsForCategory(
        playlistKey: String,
        section: String,
        categoryId: String
    )

    /**
     * 0 when the section has no stored count yet.
     */
    @Query(
        "SELECT contentRevision FROM catalog_sync_state " +
            "WHERE playlistKey = :playlistKey AND section = :section LIMIT 1"
    )
    abstract suspend fun getSectionContentRevision(playlistKey: String, section: String): Long

    /**
     * Opens a streaming replace: wipes the section's items and categories, writes the new
     * categories and stores emptySectionCount, all in one commit. Categories are written 500 per
     * call, so 1001 categories take three calls of 500, 500 and 1. A failure in any step rolls
     * back the deletes as well.
     */
    @Transaction
    open suspend fun beginStreamingReplaceForSection(
        playlistKey: String,
        section: String,
        categories: List<CatalogCategoryEntity>,
        emptySectionCount: CatalogSectionCountEntity
    ) {
        deleteItemsForSection(playlistKey, section)
        deleteCategoriesForSection(playlistKey, section)
        categories.chunked(500).forEach { chunk -> upsertCategories(chunk) }
        upsertSectionCount(emptySectionCount)
    }

    /**
     * Closes a streaming replace by rewriting the categories and storing finalSectionCount. Items
     * are not touched here, so any items written after beginStreamingReplaceForSection are kept.
     */
    @Transaction
    open suspend fun finishStreamingReplaceForSection(
        playlistKey: String,
        section: String,
        categories: List<CatalogCategoryEntity>,
        finalSectionCount: CatalogSectionCountEntity
    ) {
        deleteCategoriesForSection(playlistKey, section)
        categories.chunked(500).forEach { chunk -> upsertCategories(chunk) }
        upsertSectionCount(finalSectionCount)
    }

    /**
     * Deletes before upserting, so categories missing from the new list disappear instead of
     * lingering beside the new ones. An empty list leaves the section with no categories.
     */
    @Transaction
    open suspend fun replaceCategoriesForSection(
        playlistKey: String,
        section: String,
        categories: List<CatalogCategoryEntity>
    ) {
        deleteCategoriesForSection(playlistKey, section)
        categories.chunked(500).forEach { chunk -> upsertCategories(chunk) }
    }

    /**
     * Full replace of a section's items; the delete and every 500-row chunk commit together or not
     * at all.
     */
    @Transaction
    open suspend fun replaceItemsForSection(
        playlistKey: String,
        section: String,
        items: List<CatalogItemEntity>
    ) {
        deleteItemsForSection(playlistKey, section)
        items.chunked(500).forEach { chunk -> upsertItems(chunk) }
    }

    /**
     * Scoped to one category. Only that category's old rows are deleted, and each item's own
     * section and categoryId decide where its upserted row lands.
     */
    @Transaction
    open suspend fun replaceItemsForCategory(
        playlistKey: String,
        section: String,
        categoryId: String,
        items: List<CatalogItemEntity>
    ) {
        deleteItemsForCategory(playlistKey, section, categoryId)
        items.chunked(500).forEach { chunk -> upsertItems(chunk) }
    }

    /**
     * Replaces categories, items and the section count in a single transaction, so other readers
     * see either the old section or the new one, never a mix. Observing Flows are notified after
     * the commit, not after each step.
     */
    @Transaction
    open suspend fun replaceLiveCatalogAtomically(
        playlistKey: String,
        section: String,
        categories: List<CatalogCategoryEntity>,
        items: List<CatalogItemEntity>,
        sectionCount: CatalogSectionCountEntity
    ) {
        deleteCategoriesForSection(playlistKey, section)
        categories.chunked(500).forEach { chunk -> upsertCategories(chunk) }
        deleteItemsForSection(playlistKey, section)
        items.chunked(500).forEach { chunk -> upsertItems(chunk) }
        upsertSectionCount(sectionCount)
    }

    /**
     * Removes every row for the playlist from all five tables in one transaction; sections and
     * streams of other playlists are untouched.
     */
    @Transaction
    open suspend fun deletePlaylist(playlistKey: String) {
        deleteItemsForPlaylist(playlistKey)
        deleteCategoriesForPlaylist(playlistKey)
        deleteMovieDetailsForPlaylist(playlistKey)
        deleteSectionCountsForPlaylist(playlistKey)
        deleteSyncStateForPlaylist(playlistKey)
    }
}
