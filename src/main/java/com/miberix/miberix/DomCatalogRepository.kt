/*
 * Stores and reads a local catalog for each playlistKey and section ("live", "movies", "series",
 * "radios") through DomCatalogDao. The catalog holds categories, items, per-section counts, sync
 * state and movie details. Reads mostly pass straight to the dao, after clamping paging arguments,
 * cleaning id lists or sanitising search text. Writes turn Xtream* models into entities through
 * the toCatalog*Entity mappers, in one of three ways. Live uses a one-shot replace. Movies, series
 * and radios use begin, append, finish sequences that must run in that order. Incremental upserts
 * write only new or changed rows and, for live, delete ids that vanished. Category counts are
 * keyed by domSafeCategoryId.
 */
package com.miberix.miberix

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull

/**
 * Keeps no state besides dao. Each write method reads System.currentTimeMillis once and stamps
 * every entity it builds in that call with the same value.
 */
class DomCatalogRepository(
    private val dao: DomCatalogDao
) {

    /**
     * Returns the dao Flow unchanged. Throughout this class, observe* and get* pairs differ only
     * in returning a Flow versus a one-shot suspend result.
     */
    fun observeCategories(
        playlistKey: String,
        section: String
    ): Flow<List<CatalogCategoryEntity>> {
        return dao.observeCategories(playlistKey, section)
    }

    suspend fun getCategories(
        playlistKey: String,
        section: String
    ): List<CatalogCategoryEntity> {
        return dao.getCategories(playlistKey, section)
    }

    fun observeItemsByCategory(
        playlistKey: String,
        section: String,
        categoryId: String
    ): Flow<List<CatalogItemEntity>> {
        return dao.observeItemsByCategory(playlistKey, section, categoryId)
    }

    suspend fun getItemsByCategory(
        playlistKey: String,
        section: String,
        categoryId: String
    ): List<CatalogItemEntity> {
        return dao.getItemsByCategory(playlistKey, section, categoryId)
    }

    fun observeActualItemCountByCategory(
        playlistKey: String,
        section: String,
        categoryId: String
    ): Flow<Int> {
        return dao.observeActualItemCountByCategory(playlistKey, section, categoryId)
    }

    suspend fun getActualItemCountByCategory(
        playlistKey: String,
        section: String,
        categoryId: String
    ): Int {
        return dao.getActualItemCountByCategory(playlistKey, section, categoryId)
    }

    /**
     * Arguments are clamped before reaching the dao. For example, limit 0 becomes 1 and offset -5
     * becomes 0, so a bad page request still asks for one row from the start.
     */
    suspend fun getItemsByCategoryPage(
        playlistKey: String,
        section: String,
        categoryId: String,
        limit: Int,
        offset: Int = 0
    ): List<CatalogItemEntity> {
        return dao.getItemsByCategoryPage(
            playlistKey = playlistKey,
            section = section,
            categoryId = categoryId,
            limit = limit.coerceAtLeast(1),
            offset = offset.coerceAtLeast(0)
        )
    }

    fun observeItemsBySection(
        playlistKey: String,
        section: String
    ): Flow<List<CatalogItemEntity>> {
        return dao.observeItemsBySection(playlistKey, section)
    }

    suspend fun getItemsBySection(
        playlistKey: String,
        section: String
    ): List<CatalogItemEntity> {
        return dao.getItemsBySection(playlistKey, section)
    }

    suspend fun getItemById(
        playlistKey: String,
        section: String,
        itemId: String
    ): CatalogItemEntity? {
        return dao.getItemById(playlistKey, section, itemId)
    }

    /**
     * Accepts any Collection and may call the dao several times. Ids with no stored row are simply
     * absent from the result. Rows are appended chunk by chunk in the order of the cleaned ids'
     * chunks.
     */
    suspend fun getItemsByIds(
        playlistKey: String,
        section: String,
        itemIds: Collection<String>
    ): List<CatalogItemEntity> {
        // Blank ids are dropped and duplicates collapsed, keeping first occurrence order. For
        // example, ["a", " ", "a", "b"] becomes ["a", "b"].
        val cleanIds = itemIds
            .asSequence()
            .filter { it.isNotBlank() }
            .distinct()
            .toList()

        // An empty or all-blank input returns without touching the dao.
        if (cleanIds.isEmpty()) return emptyList()

        val resolved = mutableListOf<CatalogItemEntity>()
        // Ids are sent in slices of at most 800 per dao call. For example, 2000 ids become calls
        // of 800, 800 and 400.
        cleanIds.chunked(800).forEach { chunkIds ->
            resolved += dao.getItemsByIds(
                playlistKey = playlistKey,
                section = section,
                itemIds = chunkIds
            )
        }
        return resolved
    }

    suspend fun getItemIdsBySection(
        playlistKey: String,
        section: String
    ): List<String> {
        return dao.getItemIdsBySection(playlistKey, section)
    }

    /**
     * Returns the sum of the counts the dao reports for each chunk. An input that cleans down to
     * nothing returns 0 without a dao call.
     */
    suspend fun deleteItemsByIds(
        playlistKey: String,
        section: String,
        itemIds: Collection<String>
    ): Int {
        val cleanIds = itemIds
            .asSequence()
            .filter { it.isNotBlank() }
            .distinct()
            .toList()

        if (cleanIds.isEmpty()) return 0

        var deleted = 0
        // Same 800-id slicing as getItemsByIds. For example, 1700 ids give three calls of 800, 800
        // and 100, and their returned counts are added together.
        cleanIds.chunked(800).forEach { chunkIds ->
            deleted += dao.deleteItemsByIds(
                playlistKey = playlistKey,
                section = section,
                itemIds = chunkIds
            )
        }
        return deleted
    }

    fun observeActualItemCountBySection(
        playlistKey: String,
        section: String
    ): Flow<Int> {
        return dao.observeActualItemCountBySection(playlistKey, section)
    }

    suspend fun getActualItemCountBySection(
        playlistKey: String,
        section: String
    ): Int {
        return dao.getActualItemCountBySection(playlistKey, section)
    }

    suspend fun getItemsBySectionPage(
        playlistKey: String,
        section: String,
        limit: Int,
        offset: Int = 0
    ): List<CatalogItemEntity> {
        return dao.getItemsBySectionPage(
            playlistKey = playlistKey,
            section = section,
            limit = limit.coerceAtLeast(1),
            offset = offset.coerceAtLeast(0)
        )
    }


    suspend fun getMovieIndexRowsBySectionPage(
        playlistKey: String,
        section: String,
        limit: Int,
        offset: Int = 0
    ): List<CatalogMovieIndexRow> {
        return dao.getMovieIndexRowsBySectionPage(
            playlistKey = playlistKey,
            section = section,
            limit = limit.coerceAtLeast(1),
            offset = offset.coerceAtLeast(0)
        )
    }

    /**
     * There is no offset parameter here. Only limit is coerced to at least 1, and afterItemId is
     * passed through unchanged.
     */
    suspend fun getMovieIndexRowsBySectionAfterItemId(
        playlistKey: String,
        section: String,
        afterItemId: String,
        limit: Int
    ): List<CatalogMovieIndexRow> {
        return dao.getMovieIndexRowsBySectionAfterItemId(
            playlistKey = playlistKey,
            section = section,
            afterItemId = afterItemId,
            limit = limit.coerceAtLeast(1)
        )
    }

    suspend fun getSeriesIndexRowsBySectionPage(
        playlistKey: String,
        section: String,
        limit: Int,
        offset: Int = 0
    ): List<CatalogSeriesIndexRow> {
        return dao.getSeriesIndexRowsBySectionPage(
            playlistKey = playlistKey,
            section = section,
            limit = limit.coerceAtLeast(1),
            offset = offset.coerceAtLeast(0)
        )
    }

    suspend fun getSeriesIndexRowsBySectionAfterItemId(
        playlistKey: String,
        section: String,
        afterItemId: String,
        limit: Int
    ): List<CatalogSeriesIndexRow> {
        return dao.getSeriesIndexRowsBySectionAfterItemId(
            playlistKey = playlistKey,
            section = section,
            afterItemId = afterItemId,
            limit = limit.coerceAtLeast(1)
        )
    }

    suspend fun getActorIndexSeedRowsBySectionAfterItemId(
        playlistKey: String,
        section: String,
        afterItemId: String,
        limit: Int
    ): List<CatalogActorIndexSeedRow> {
        return dao.getActorIndexSeedRowsBySectionAfterItemId(
            playlistKey = playlistKey,
            section = section,
            afterItemId = afterItemId,
            limit = limit.coerceAtLeast(1)
        )
    }

    /**
     * An empty id list returns an empty list without a dao call. Otherwise the list is passed as
     * given, with no blank filtering or chunking.
     */
    suspend fun getMovieIndexRowsByIds(
        playlistKey: String,
        section: String,
        itemIds: List<String>
    ): List<CatalogMovieIndexRow> {
        if (itemIds.isEmpty()) return emptyList()
        return dao.getMovieIndexRowsByIds(
            playlistKey = playlistKey,
            section = section,
            itemIds = itemIds
        )
    }

    suspend fun getSeriesIndexRowsByIds(
        playlistKey: String,
        section: String,
        itemIds: List<String>
    ): List<CatalogSeriesIndexRow> {
        if (itemIds.isEmpty()) return emptyList()
        return dao.getSeriesIndexRowsByIds(
            playlistKey = playlistKey,
            section = section,
            itemIds = itemIds
        )
    }


    suspend fun searchItemsBySection(
        playlistKey: String,
        section: String,
        query: String,
        limit: Int
    ): List<CatalogItemEntity> {
        // Trims the query, turns every '%' and '_' into a space, collapses whitespace runs to one
        // space and trims again. For example, "  50%_off " becomes "50 off".
        val cleanedQuery = query
            .trim()
            .replace("%", " ")
            .replace("_", " ")
            .replace("\\s+".toRegex(), " ")
            .trim()
        // A query made only of spaces, '%' or '_' (such as "%_%") cleans down to empty and returns
        // no results without a dao call.
        if (cleanedQuery.isEmpty()) return emptyList()
        return dao.searchItemsBySection(
            playlistKey = playlistKey,
            section = section,
            query = cleanedQuery,
            limit = limit.coerceAtLeast(1)
        )
    }


    fun observeSectionCounts(
        playlistKey: String
    ): Flow<List<CatalogSectionCountEntity>> {
        return dao.observeSectionCounts(playlistKey)
    }

    fun observeSectionTotal(
        playlistKey: String,
        section: String
    ): Flow<Int?> {
        return dao.observeSectionTotal(playlistKey, section)
    }

    suspend fun getSectionTotal(
        playlistKey: String,
        section: String
    ): Int {
        return dao.getSectionTotal(playlistKey, section)
    }


    suspend fun getSectionContentRevision(
        playlistKey: String,
        section: String
    ): Long {
        return dao.getSectionContentRevision(playlistKey, section)
    }

    fun observeSyncState(
        playlistKey: String,
        section: String
    ): Flow<CatalogSyncStateEntity?> {
        return dao.observeSyncState(playlistKey, section)
    }

    suspend fun getSyncState(
        playlistKey: String,
        section: String
    ): CatalogSyncStateEntity? {
        // Takes the first value the observing Flow emits. The result is null when that value is
        // null or when the Flow completes without emitting.
        return dao.observeSyncState(playlistKey, section).firstOrNull()
    }

    suspend fun getCategoryCounts(
        playlistKey: String,
        section: String
    ): Map<String, Int> {
        // associate keeps the last row when two rows share a categoryId, so duplicate ids collapse
        // to one map entry.
        return dao.getCategoryCounts(playlistKey, section).associate {
            it.categoryId to it.itemCount
        }
    }

    suspend fun getActualCategoryCountsBySection(
        playlistKey: String,
        section: String
    ): Map<String, Int> {
        return dao.getActualCategoryCountsBySection(playlistKey, section).associate {
            it.categoryId to it.itemCount
        }
    }

    /**
     * Category sortOrder is the index in the given list. itemCount is looked up under
     * domSafeCategoryId of each category, and a missing key gives 0. For example, counts {"5": 12}
     * and categories [5, 9] give counts 12 and 0.
     */
    suspend fun saveCategories(
        playlistKey: String,
        section: String,
        categories: List<XtreamCategory>,
        categoryCounts: Map<String, Int> = emptyMap()
    ) {
        val now = System.currentTimeMillis()

        val entities = categories.mapIndexed { index, category ->
            category.toCatalogCategoryEntity(
                playlistKey = playlistKey,
                section = section,
                sortOrder = index,
                itemCount = categoryCounts[domSafeCategoryId(category.category_id)] ?: 0,
                updatedAtMillis = now
            )
        }

        // The whole list built above goes to the dao in one replaceCategoriesForSection call for
        // this section.
        dao.replaceCategoriesForSection(
            playlistKey = playlistKey,
            section = section,
            categories = entities
        )
    }


    /**
     * Builds the full live catalog in memory and hands categories, items and the section count to
     * one dao call, replaceLiveCatalogAtomically. Nothing is written before that call.
     */
    suspend fun saveLiveChannelsForPlaylist(
        playlistKey: String,
        categories: List<XtreamCategory>,
        channels: List<XtreamChannel>
    ) {
        val now = System.currentTimeMillis()

        // Channels are counted per domSafeCategoryId over the list as passed in, before the
        // stream_id dedup below.
        val channelCounts = channels
            .groupingBy { domSafeCategoryId(it.category_id) }
            .eachCount()

        val categoryEntities = categories.mapIndexed { index, category ->
            category.toCatalogCategoryEntity(
                playlistKey = playlistKey,
                section = "live",
                sortOrder = index,
                itemCount = channelCounts[domSafeCategoryId(category.category_id)] ?: 0,
                updatedAtMillis = now
            )
        }

        // Channels are deduplicated by stream_id, keeping the first occurrence, so each item's
        // sortOrder is its index among the kept channels.
        val channelEntities = channels
            .distinctBy { it.stream_id }
            .mapIndexed { index, channel ->
                channel.toCatalogItemEntity(
                    playlistKey = playlistKey,
                    section = "live",
                    sortOrder = index,
                    updatedAtMillis = now
                )
            }

        // The section total is the number of deduplicated channel entities built here, not a count
        // read back from the dao.
        val counts = CatalogSectionCountEntity(
            playlistKey = playlistKey,
            section = "live",
            totalCount = channelEntities.size,
            updatedAtMillis = now
        )

        dao.replaceLiveCatalogAtomically(
            playlistKey = playlistKey,
            section = "live",
            categories = categoryEntities,
            items = channelEntities,
            sectionCount = counts
        )
    }

    /**
     * Runs the movies streaming sequence in one call: begin, then one appendMoviesBatch per 250
     * deduplicated movies, then finish with the summed per-category counts.
     */
    suspend fun saveMoviesForPlaylist(
        playlistKey: String,
        categories: List<XtreamCategory>,
        movies: List<XtreamMovie>
    ) {
        beginMoviesStreamingReplace(
            playlistKey = playlistKey,
            categories = categories
        )

        val totalByCategory = mutableMapOf<String, Int>()
        var offset = 0

        // For example, 600 distinct movies give chunks of 250, 250 and 100, with start sort orders
        // 0, 250 and 500.
        movies
            .distinctBy { it.stream_id }
            .chunked(250)
            .forEach { chunk ->
                val batchWrite = appendMoviesBatch(
                    playlistKey = playlistKey,
                    movies = chunk,
                    startSortOrder = offset
                )

                // Advancing by insertedCount keeps sortOrder continuous across batches, because
                // each batch numbers its rows from startSortOrder.
                offset += batchWrite.insertedCount

                // Merges each batch's counts into the running map. For example, {"a": 200} then
                // {"a": 50, "b": 10} gives {"a": 250, "b": 10}.
                batchWrite.categoryCounts.forEach { (categoryId, count) ->
                    totalByCategory[categoryId] = (totalByCategory[categoryId] ?: 0) + count
                }
            }

        finishMoviesStreamingReplace(
            playlistKey = playlistKey,
            categories = categories,
            categoryCounts = totalByCategory
        )
    }


    /**
     * First step of the movies streaming replace. It must run before appendMoviesBatch and
     * finishMoviesStreamingReplace. Categories are sent with itemCount 0 and the section count
     * with totalCount 0, and finish fills the real numbers in later.
     */
    suspend fun beginMoviesStreamingReplace(
        playlistKey: String,
        categories: List<XtreamCategory>
    ) {
        val now = System.currentTimeMillis()

        // distinctBy keeps the first category for each domSafeCategoryId, and sortOrder follows
        // the kept order.
        val categoryEntities = categories
            .distinctBy { domSafeCategoryId(it.category_id) }
            .mapIndexed { index, category ->
                category.toCatalogCategoryEntity(
                    playlistKey = playlistKey,
                    section = "movies",
                    sortOrder = index,
                    itemCount = 0,
                    updatedAtMillis = now
                )
            }

        val pendingCounts = CatalogSectionCountEntity(
            playlistKey = playlistKey,
            section = "movies",
            totalCount = 0,
            updatedAtMillis = now
        )

        dao.beginStreamingReplaceForSection(
            playlistKey = playlistKey,
            section = "movies",
            categories = categoryEntities,
            emptySectionCount = pendingCounts
        )
    }

    /**
     * Returns insertedCount 0 and empty counts for an empty list without touching the dao.
     * Otherwise insertedCount is the number of distinct stream_ids in the batch.
     */
    suspend fun appendMoviesBatch(
        playlistKey: String,
        movies: List<XtreamMovie>,
        startSortOrder: Int
    ): DomMovieBatchWriteResult {

        if (movies.isEmpty()) {
            return DomMovieBatchWriteResult(
                insertedCount = 0,
                categoryCounts = emptyMap()
            )
        }

        val now = System.currentTimeMillis()

        // sortOrder is startSortOrder plus the index after dedup. For example, startSortOrder 250
        // with three movies gives 250, 251 and 252.
        val entities = movies
            .distinctBy { it.stream_id }
            .mapIndexed { index, movie ->
                movie.toCatalogItemEntity(
                    playlistKey = playlistKey,
                    section = "movies",
                    sortOrder = startSortOrder + index,
                    updatedAtMillis = now
                )
            }

        // Entities are upserted in slices of at most 1000 per dao call.
        entities.chunked(1000).forEach { chunk ->
            dao.upsertItems(chunk)
        }

        // Counts are grouped by each entity's categoryId as the mapper set it. finish later looks
        // them up by domSafeCategoryId of each category.
        return DomMovieBatchWriteResult(
            insertedCount = entities.size,
            categoryCounts = entities.groupingBy { it.categoryId }.eachCount()
        )
    }

    /**
     * Last step of the movies streaming replace. It rebuilds category rows with the accumulated
     * counts, reads the stored movie row count and passes both to
     * finishStreamingReplaceForSection. It returns that stored count.
     */
    suspend fun finishMoviesStreamingReplace(
        playlistKey: String,
        categories: List<XtreamCategory>,
        categoryCounts: Map<String, Int>
    ): Int {

        val now = System.currentTimeMillis()

        val sourceCategories = categories
            .distinctBy { domSafeCategoryId(it.category_id) }
            .toMutableList()

        // A category with id "0" named "Non classé" is appended only when items counted under "0"
        // exist and no source category maps to "0". Counts under any other unknown id get no
        // category row here.
        if ((categoryCounts["0"] ?: 0) > 0 &&
            sourceCategories.none { domSafeCategoryId(it.category_id) == "0" }
        ) {
            sourceCategories.add(
                XtreamCategory(
                    category_id = "0",
                    category_name = "Non classé"
                )
            )
        }

        val categoryEntities = sourceCategories.mapIndexed { index, category ->
            category.toCatalogCategoryEntity(
                playlistKey = playlistKey,
                section = "movies",
                sortOrder = index,
                itemCount = categoryCounts[domSafeCategoryId(category.category_id)] ?: 0,
                updatedAtMillis = now
            )
        }

        // The total comes from the rows the dao actually holds for the section, not from summing
        // categoryCounts.
        val totalCount = dao.getActualItemCountBySection(playlistKey, "movies")

        val counts = CatalogSectionCountEntity(
            playlistKey = playlistKey,
            section = "movies",
            totalCount = totalCount,
            updatedAtMillis = now
        )

        dao.finishStreamingReplaceForSection(
            playlistKey = playlistKey,
            section = "movies",
            categories = categoryEntities,
            finalSectionCount = counts
        )

        return totalCount
    }

    /**
     * Same begin, append in chunks of 250, finish sequence as saveMoviesForPlaylist, with series
     * deduplicated by series_id.
     */
    suspend fun saveSeriesForPlaylist(
        playlistKey: String,
        categories: List<XtreamCategory>,
        series: List<XtreamSeries>
    ) {
        beginSeriesStreamingReplace(
            playlistKey = playlistKey,
            categories = categories
        )

        val totalByCategory = mutableMapOf<String, Int>()
        var offset = 0

        series
            .distinctBy { it.series_id }
            .chunked(250)
            .forEach { chunk ->
                val batchWrite = appendSeriesBatch(
                    playlistKey = playlistKey,
                    series = chunk,
                    startSortOrder = offset
                )

                offset += batchWrite.insertedCount

                batchWrite.categoryCounts.forEach { (categoryId, count) ->
                    totalByCategory[categoryId] = (totalByCategory[categoryId] ?: 0) + count
                }
            }

        finishSeriesStreamingReplace(
            playlistKey = playlistKey,
            categories = categories,
            categoryCounts = totalByCategory
        )
    }

    /**
     * First step of the series streaming replace. It mirrors beginMoviesStreamingReplace, with
     * zeroed category counts and a zero section total for "series".
     */
    suspend fun beginSeriesStreamingReplace(
        playlistKey: String,
        categories: List<XtreamCategory>
    ) {
        val now = System.currentTimeMillis()

        val categoryEntities = categories
            .distinctBy { domSafeCategoryId(it.category_id) }
            .mapIndexed { index, category ->
                category.toCatalogCategoryEntity(
                    playlistKey = playlistKey,
                    section = "series",
                    sortOrder = index,
                    itemCount = 0,
                    updatedAtMillis = now
                )
            }

        val pendingCounts = CatalogSectionCountEntity(
            playlistKey = playlistKey,
            section = "series",
            totalCount = 0,
            updatedAtMillis = now
        )

        dao.beginStreamingReplaceForSection(
            playlistKey = playlistKey,
            section = "series",
            categories = categoryEntities,
            emptySectionCount = pendingCounts
        )
    }

    /**
     * Same contract as appendMoviesBatch. The empty input returns an empty result, dedup is by
     * series_id, and upserts go in slices of 1000.
     */
    suspend fun appendSeriesBatch(
        playlistKey: String,
        series: List<XtreamSeries>,
        startSortOrder: Int
    ): DomSeriesBatchWriteResult {

        if (series.isEmpty()) {
            return DomSeriesBatchWriteResult(
                insertedCount = 0,
                categoryCounts = emptyMap()
            )
        }

        val now = System.currentTimeMillis()

        val entities = series
            .distinctBy { it.series_id }
            .mapIndexed { index, item ->
                item.toCatalogItemEntity(
                    playlistKey = playlistKey,
                    section = "series",
                    sortOrder = startSortOrder + index,
                    updatedAtMillis = now
                )
            }

        entities.chunked(1000).forEach { chunk ->
            dao.upsertItems(chunk)
        }

        return DomSeriesBatchWriteResult(
            insertedCount = entities.size,
            categoryCounts = entities.groupingBy { it.categoryId }.eachCount()
        )
    }

    /**
     * Last step of the series streaming replace. Unlike movies, it adds a category for every
     * counted id that no source category covers, not only "0".
     */
    suspend fun finishSeriesStreamingReplace(
        playlistKey: String,
        categories: List<XtreamCategory>,
        categoryCounts: Map<String, Int>
    ): Int {

        val now = System.currentTimeMillis()

        val sourceCategories = categories
            .distinctBy { domSafeCategoryId(it.category_id) }
            .toMutableList()

        // Missing ids are added in string-sorted order after the source categories. For example,
        // counted keys {"7", "12"} absent from the source are appended as "Catégorie 12" then
        // "Catégorie 7", because "12" sorts before "7" as text. Id "0" is named "Non classé".
        categoryCounts.keys.sorted().forEach { rawCategoryId ->
            val safeCategoryId = domSafeCategoryId(rawCategoryId)

            if (sourceCategories.none { domSafeCategoryId(it.category_id) == safeCategoryId }) {
                sourceCategories.add(
                    XtreamCategory(
                        category_id = safeCategoryId,
                        category_name = if (safeCategoryId == "0") {
                            "Non classé"
                        } else {
                            "Catégorie ${safeCategoryId}"
                        }
                    )
                )
            }
        }

        val categoryEntities = sourceCategories.mapIndexed { index, category ->
            category.toCatalogCategoryEntity(
                playlistKey = playlistKey,
                section = "series",
                sortOrder = index,
                itemCount = categoryCounts[domSafeCategoryId(category.category_id)] ?: 0,
                updatedAtMillis = now
            )
        }

        // As for movies, the returned total is the stored row count for "series", read after all
        // appends.
        val totalCount = dao.getActualItemCountBySection(playlistKey, "series")

        val counts = CatalogSectionCountEntity(
            playlistKey = playlistKey,
            section = "series",
            totalCount = totalCount,
            updatedAtMillis = now
        )

        dao.finishStreamingReplaceForSection(
            playlistKey = playlistKey,
            section = "series",
            categories = categoryEntities,
            finalSectionCount = counts
        )

        return totalCount
    }

    /**
     * Replaces radios category by category. begin resets categories and the total, then each group
     * of radios sharing a domSafeCategoryId goes through saveRadiosForCategory, and finish
     * recounts from stored rows.
     */
    suspend fun saveRadiosForPlaylist(
        playlistKey: String,
        categories: List<XtreamCategory>,
        radios: List<XtreamRadio>
    ) {
        beginRadiosCompleteReplace(
            playlistKey = playlistKey,
            categories = categories
        )

        val categoryById = categories.associateBy { domSafeCategoryId(it.category_id) }
        val radiosByCategory = radios
            .distinctBy { it.stream_id }
            .groupBy { domSafeCategoryId(it.category_id) }

        // A radio group whose category id is not in the given list gets a placeholder
        // XtreamCategory, "Non classé" for "0" or "Catégorie <id>" otherwise.
        radiosByCategory.forEach { (categoryId, categoryRadios) ->
            val category = categoryById[categoryId]
                ?: XtreamCategory(
                    category_id = categoryId,
                    category_name = if (categoryId == "0") "Non classé" else "Catégorie $categoryId"
                )

            saveRadiosForCategory(
                playlistKey = playlistKey,
                category = category,
                radios = categoryRadios
            )
        }

        finishRadiosCompleteReplace(
            playlistKey = playlistKey,
            categories = categories
        )
    }

    /**
     * First step of the radios replace, mirroring the movies and series begin steps with zeroed
     * counts for "radios".
     */
    suspend fun beginRadiosCompleteReplace(
        playlistKey: String,
        categories: List<XtreamCategory>
    ) {
        val now = System.currentTimeMillis()

        val categoryEntities = categories
            .distinctBy { domSafeCategoryId(it.category_id) }
            .mapIndexed { index, category ->
                category.toCatalogCategoryEntity(
                    playlistKey = playlistKey,
                    section = "radios",
                    sortOrder = index,
                    itemCount = 0,
                    updatedAtMillis = now
                )
            }

        val pendingCounts = CatalogSectionCountEntity(
            playlistKey = playlistKey,
            section = "radios",
            totalCount = 0,
            updatedAtMillis = now
        )

        dao.beginStreamingReplaceForSection(
            playlistKey = playlistKey,
            section = "radios",
            categories = categoryEntities,
            emptySectionCount = pendingCounts
        )
    }

    suspend fun finishRadiosCompleteReplace(
        playlistKey: String,
        categories: List<XtreamCategory>
    ): Int {
        val now = System.currentTimeMillis()
        // Unlike the movies and series finish steps, counts are not passed in. They are read back
        // from stored radio rows, so they match what saveRadiosForCategory wrote.
        val actualCounts = getActualCategoryCountsBySection(playlistKey, "radios")

        val sourceCategories = categories
            .distinctBy { domSafeCategoryId(it.category_id) }
            .toMutableList()

        // Adds a category for each stored category id missing from the source list, in
        // string-sorted order, using the same naming rule as the series finish step.
        actualCounts.keys.sorted().forEach { rawCategoryId ->
            val safeCategoryId = domSafeCategoryId(rawCategoryId)
            if (sourceCategories.none { domSafeCategoryId(it.category_id) == safeCategoryId }) {
                sourceCategories.add(
                    XtreamCategory(
                        category_id = safeCategoryId,
                        category_name = if (safeCategoryId == "0") "Non classé" else "Catégorie $safeCategoryId"
                    )
                )
            }
        }

        val categoryEntities = sourceCategories.mapIndexed { index, category ->
            category.toCatalogCategoryEntity(
                playlistKey = playlistKey,
                section = "radios",
                sortOrder = index,
                itemCount = actualCounts[domSafeCategoryId(category.category_id)] ?: 0,
                updatedAtMillis = now
            )
        }

        // The returned total is the stored "radios" row count, which is also written as the
        // section count.
        val totalCount = dao.getActualItemCountBySection(playlistKey, "radios")
        val counts = CatalogSectionCountEntity(playlistKey, "radios", totalCount, now)

        dao.finishStreamingReplaceForSection(
            playlistKey = playlistKey,
            section = "radios",
            categories = categoryEntities,
            finalSectionCount = counts
        )

        return totalCount
    }

    /**
     * Replaces the movie rows of one category and then sets that category's count to the number of
     * distinct stream_ids written. Sort order restarts at 0 within the category.
     */
    suspend fun saveMoviesForCategory(
        playlistKey: String,
        category: XtreamCategory,
        movies: List<XtreamMovie>
    ) {
        val now = System.currentTimeMillis()

        val entities = movies
            .distinctBy { it.stream_id }
            .mapIndexed { index, movie ->
                movie.toCatalogItemEntity(
                    playlistKey = playlistKey,
                    section = "movies",
                    sortOrder = index,
                    updatedAtMillis = now
                )
            }

        // The raw category_id is used as is for both the item replace and the count update.
        val categoryId = category.category_id

        dao.replaceItemsForCategory(
            playlistKey = playlistKey,
            section = "movies",
            categoryId = categoryId,
            items = entities
        )

        val updated = dao.updateCategoryCount(
            playlistKey = playlistKey,
            section = "movies",
            categoryId = categoryId,
            itemCount = entities.size,
            updatedAtMillis = now
        )

        // A result of 0 from updateCategoryCount is treated as "no category row matched", so the
        // category is upserted with sortOrder 0 and the same count.
        if (updated == 0) {
            dao.upsertCategories(
                listOf(
                    category.toCatalogCategoryEntity(
                        playlistKey = playlistKey,
                        section = "movies",
                        sortOrder = 0,
                        itemCount = entities.size,
                        updatedAtMillis = now
                    )
                )
            )
        }
    }

    /**
     * Same steps as saveMoviesForCategory for series, with dedup by series_id.
     */
    suspend fun saveSeriesForCategory(
        playlistKey: String,
        category: XtreamCategory,
        series: List<XtreamSeries>
    ) {
        val now = System.currentTimeMillis()

        val entities = series
            .distinctBy { it.series_id }
            .mapIndexed { index, s ->
                s.toCatalogItemEntity(
                    playlistKey = playlistKey,
                    section = "series",
                    sortOrder = index,
                    updatedAtMillis = now
                )
            }

        val categoryId = category.category_id

        dao.replaceItemsForCategory(
            playlistKey = playlistKey,
            section = "series",
            categoryId = categoryId,
            items = entities
        )

        val updated = dao.updateCategoryCount(
            playlistKey = playlistKey,
            section = "series",
            categoryId = categoryId,
            itemCount = entities.size,
            updatedAtMillis = now
        )

        if (updated == 0) {
            dao.upsertCategories(
                listOf(
                    category.toCatalogCategoryEntity(
                        playlistKey = playlistKey,
                        section = "series",
                        sortOrder = 0,
                        itemCount = entities.size,
                        updatedAtMillis = now
                    )
                )
            )
        }
    }

    /**
     * Uses domSafeCategoryId for the replace, the count update and the fallback upsert, so all
     * three address the same category key.
     */
    suspend fun saveRadiosForCategory(
        playlistKey: String,
        category: XtreamCategory,
        radios: List<XtreamRadio>
    ) {
        val now = System.currentTimeMillis()
        val safeCategoryId = domSafeCategoryId(category.category_id)

        // copy(categoryId = safeCategoryId) overrides whatever category the mapper set, so every
        // row written here sits under the key used by replaceItemsForCategory.
        val entities = radios
            .distinctBy { it.stream_id }
            .mapIndexed { index, radio ->
                radio
                    .toCatalogItemEntity(
                        playlistKey = playlistKey,
                        section = "radios",
                        sortOrder = index,
                        updatedAtMillis = now
                    )
                    .copy(categoryId = safeCategoryId)
            }

        dao.replaceItemsForCategory(
            playlistKey = playlistKey,
            section = "radios",
            categoryId = safeCategoryId,
            items = entities
        )

        val updated = dao.updateCategoryCount(
            playlistKey = playlistKey,
            section = "radios",
            categoryId = safeCategoryId,
            itemCount = entities.size,
            updatedAtMillis = now
        )

        if (updated == 0) {
            dao.upsertCategories(
                listOf(
                    category.toCatalogCategoryEntity(
                        playlistKey = playlistKey,
                        section = "radios",
                        sortOrder = 0,
                        itemCount = entities.size,
                        updatedAtMillis = now
                    )
                )
            )
        }
    }





    /**
     * Every candidate must share one playlistKey and section, because both are read from the first
     * element only. Existing rows are loaded in one pass and compared against the candidates. New
     * rows are written as given, changed rows are rewritten, and unchanged rows are not written at
     * all, so their updatedAtMillis and sortOrder stay as stored.
     */
    private suspend fun upsertCatalogItemsIncrementally(
        candidates: List<CatalogItemEntity>
    ): DomIncrementalBatchWriteResult {
        // An empty candidate list returns a default result without reading the dao, which also
        // avoids calling first() on an empty list.
        if (candidates.isEmpty()) return DomIncrementalBatchWriteResult()

        val playlistKey = candidates.first().playlistKey
        val section = candidates.first().section
        // Goes through getItemsByIds, so the lookup drops blank ids, removes duplicates and
        // queries in 800-id slices.
        val existingById = getItemsByIds(
            playlistKey = playlistKey,
            section = section,
            itemIds = candidates.map { it.itemId }
        ).associateBy { it.itemId }

        val writes = ArrayList<CatalogItemEntity>(candidates.size)
        var insertedCount = 0
        var updatedCount = 0
        var unchangedCount = 0

        candidates.forEach { candidate ->
            val existing = existingById[candidate.itemId]
            // Each candidate falls into exactly one bucket, so insertedCount + updatedCount +
            // unchangedCount equals candidates.size.
            when {
                existing == null -> {
                    insertedCount++
                    writes += candidate
                }
                // Whether a stored row counts as changed depends entirely on
                // hasSameCatalogPayload.
                !existing.hasSameCatalogPayload(candidate) -> {
                    updatedCount++
                    // Changed items keep their current position
                    writes += candidate.copy(sortOrder = existing.sortOrder)
                }
                else -> {
                    unchangedCount++
                }
            }
        }

        // When every candidate is unchanged, no dao write happens at all.
        if (writes.isEmpty()) {
            return DomIncrementalBatchWriteResult(insertedCount, updatedCount, unchangedCount)
        }

        // New and changed rows are upserted in slices of at most 500.
        writes.chunked(500).forEach { chunk ->
            dao.upsertItems(chunk)
        }
        return DomIncrementalBatchWriteResult(insertedCount, updatedCount, unchangedCount)
    }

    /**
     * Builds movie candidates with sortOrder counting up from startSortOrder after stream_id
     * dedup, then applies the incremental compare and write. Rows that already exist keep their
     * stored sortOrder.
     */
    suspend fun upsertMoviesIncrementalBatch(
        playlistKey: String,
        movies: List<XtreamMovie>,
        startSortOrder: Int
    ): DomIncrementalBatchWriteResult {
        val now = System.currentTimeMillis()
        val candidates = movies
            .distinctBy { it.stream_id }
            .mapIndexed { index, movie ->
                movie.toCatalogItemEntity(
                    playlistKey = playlistKey,
                    section = "movies",
                    sortOrder = startSortOrder + index,
                    updatedAtMillis = now
                )
            }

        return upsertCatalogItemsIncrementally(candidates)
    }

    /**
     * Same as the movie variant for series, with dedup by series_id.
     */
    suspend fun upsertSeriesIncrementalBatch(
        playlistKey: String,
        series: List<XtreamSeries>,
        startSortOrder: Int
    ): DomIncrementalBatchWriteResult {
        val now = System.currentTimeMillis()
        val candidates = series
            .distinctBy { it.series_id }
            .mapIndexed { index, item ->
                item.toCatalogItemEntity(
                    playlistKey = playlistKey,
                    section = "series",
                    sortOrder = startSortOrder + index,
                    updatedAtMillis = now
                )
            }

        return upsertCatalogItemsIncrementally(candidates)
    }

    /**
     * Same as the movie variant for radios. The categoryId is left as the mapper sets it, unlike
     * saveRadiosForCategory.
     */
    suspend fun upsertRadiosIncrementalBatch(
        playlistKey: String,
        radios: List<XtreamRadio>,
        startSortOrder: Int
    ): DomIncrementalBatchWriteResult {
        val now = System.currentTimeMillis()
        val candidates = radios
            .distinctBy { it.stream_id }
            .mapIndexed { index, item ->
                item.toCatalogItemEntity(
                    playlistKey = playlistKey,
                    section = "radios",
                    sortOrder = startSortOrder + index,
                    updatedAtMillis = now
                )
            }

        return upsertCatalogItemsIncrementally(candidates)
    }

    /**
     * Same as the movie variant for live channels. saveLiveChannelsIncrementally uses it for each
     * chunk.
     */
    suspend fun upsertLiveIncrementalBatch(
        playlistKey: String,
        channels: List<XtreamChannel>,
        startSortOrder: Int
    ): DomIncrementalBatchWriteResult {
        val now = System.currentTimeMillis()
        val candidates = channels
            .distinctBy { it.stream_id }
            .mapIndexed { index, channel ->
                channel.toCatalogItemEntity(
                    playlistKey = playlistKey,
                    section = "live",
                    sortOrder = startSortOrder + index,
                    updatedAtMillis = now
                )
            }

        return upsertCatalogItemsIncrementally(candidates)
    }

    /**
     * Refreshes live in place. Channels are upserted incrementally in chunks, live ids not seen in
     * the input are deleted, categories are rewritten with fresh counts, and the section total is
     * reset from stored rows.
     */
    suspend fun saveLiveChannelsIncrementally(
        playlistKey: String,
        categories: List<XtreamCategory>,
        channels: List<XtreamChannel>,
        batchSize: Int = 300
    ): DomIncrementalCatalogRefreshResult {
        val cleanChannels = channels.distinctBy { it.stream_id }
        // An empty channel list returns a default result and leaves stored live rows, categories
        // and the total untouched.
        if (cleanChannels.isEmpty()) return DomIncrementalCatalogRefreshResult()

        // Ids still present after the loop no longer exist upstream and get deleted
        val existingIds = getItemIdsBySection(playlistKey, "live").toMutableSet()
        // Counts are computed from the deduplicated channels, keyed by domSafeCategoryId, and
        // passed to saveCategories below.
        val freshCounts = cleanChannels
            .groupingBy { domSafeCategoryId(it.category_id) }
            .eachCount()

        var insertedCount = 0
        var updatedCount = 0
        var unchangedCount = 0
        var sortOrder = 0

        // Each chunk's stream_ids, turned into strings, are removed from existingIds before its
        // upsert. sortOrder advances by chunk size, so 700 channels with batchSize 300 start at 0,
        // 300 and 600. A batchSize of 0 or less becomes 1.
        cleanChannels
            .chunked(batchSize.coerceAtLeast(1))
            .forEach { chunk ->
                chunk.forEach { channel -> existingIds.remove(channel.stream_id.toString()) }
                val batchResult = upsertLiveIncrementalBatch(
                    playlistKey = playlistKey,
                    channels = chunk,
                    startSortOrder = sortOrder
                )
                insertedCount += batchResult.insertedCount
                updatedCount += batchResult.updatedCount
                unchangedCount += batchResult.unchangedCount
                sortOrder += chunk.size
            }

        // Runs only after all chunks, so existingIds holds exactly the stored ids that matched no
        // incoming stream_id.
        deleteItemsByIds(
            playlistKey = playlistKey,
            section = "live",
            itemIds = existingIds
        )

        saveCategories(
            playlistKey = playlistKey,
            section = "live",
            categories = categories,
            categoryCounts = freshCounts
        )

        // The total is read after the deletes, so it reflects inserts, updates and removals.
        val actualTotal = getActualItemCountBySection(playlistKey, "live")
        // contentChanged keeps its default of true, so each refresh stamps a new revision even
        // when nothing changed.
        saveSectionTotal(
            playlistKey = playlistKey,
            section = "live",
            totalCount = actualTotal
        )

        return DomIncrementalCatalogRefreshResult(
            categories = categories,
            categoryCounts = freshCounts,
            serverItemCount = actualTotal,
            insertedCount = insertedCount,
            updatedCount = updatedCount,
            unchangedCount = unchangedCount
        )
    }

    /**
     * With contentChanged true, or when no revision above 0 is stored, the revision becomes the
     * current time. Only an unchanged call with a stored revision above 0 keeps that revision.
     */
    suspend fun saveSectionTotal(
        playlistKey: String,
        section: String,
        totalCount: Int,
        contentChanged: Boolean = true
    ) {
        // updatedAtMillis of the section count doubles as the content revision.
        val existingRevision = dao.getSectionContentRevision(playlistKey, section)
        // Keep the previous revision when the content did not change
        val now = if (!contentChanged && existingRevision > 0L) {
            existingRevision
        } else {
            System.currentTimeMillis()
        }
        dao.upsertSectionCount(
            CatalogSectionCountEntity(
                playlistKey = playlistKey,
                section = section,
                totalCount = totalCount,
                updatedAtMillis = now
            )
        )
    }

    /**
     * Maps MovieInfo to a detail entity keyed by playlistKey and streamId, stamped with the
     * current time, and upserts it.
     */
    suspend fun saveMovieDetail(
        playlistKey: String,
        streamId: Int,
        info: MovieInfo
    ) {
        val now = System.currentTimeMillis()

        dao.upsertMovieDetail(
            info.toCatalogMovieDetailEntity(
                playlistKey = playlistKey,
                streamId = streamId,
                updatedAtMillis = now
            )
        )
    }

    /**
     * Sets status "running" with a new start time and clears errorMessage. lastFinishedAtMillis is
     * carried over from the previous state, or 0 when there is none.
     */
    suspend fun markSyncRunning(
        playlistKey: String,
        section: String
    ) {
        val previous = dao.observeSyncState(playlistKey, section).firstOrNull()

        dao.upsertSyncState(
            CatalogSyncStateEntity(
                playlistKey = playlistKey,
                section = section,
                status = "running",
                lastStartedAtMillis = System.currentTimeMillis(),
                lastFinishedAtMillis = previous?.lastFinishedAtMillis ?: 0L,
                errorMessage = null
            )
        )
    }

    /**
     * Sets status "success" with a new finish time and clears errorMessage. lastStartedAtMillis is
     * kept from the previous state, or 0 when there is none.
     */
    suspend fun markSyncSuccess(
        playlistKey: String,
        section: String
    ) {
        val previous = dao.observeSyncState(playlistKey, section).firstOrNull()

        dao.upsertSyncState(
            CatalogSyncStateEntity(
                playlistKey = playlistKey,
                section = section,
                status = "success",
                lastStartedAtMillis = previous?.lastStartedAtMillis ?: 0L,
                lastFinishedAtMillis = System.currentTimeMillis(),
                errorMessage = null
            )
        )
    }

    /**
     * Sets status "error" with a new finish time and stores message as given, which may be null.
     * lastStartedAtMillis is kept from the previous state, or 0 when there is none.
     */
    suspend fun markSyncError(
        playlistKey: String,
        section: String,
        message: String?
    ) {
        val previous = dao.observeSyncState(playlistKey, section).firstOrNull()

        dao.upsertSyncState(
            CatalogSyncStateEntity(
                playlistKey = playlistKey,
                section = section,
                status = "error",
                lastStartedAtMillis = previous?.lastStartedAtMillis ?: 0L,
                lastFinishedAtMillis = System.currentTimeMillis(),
                errorMessage = message
            )
        )
    }

    /**
     * Passes playlistKey straight to dao.deletePlaylist. This class does nothing else on deletion.
     */
    suspend fun deletePlaylist(playlistKey: String) {
        dao.deletePlaylist(playlistKey)
    }
}
