/*
 * Builds a DomSectionRoomSnapshot for one playlist section from locally stored catalog data, or a
 * not-ready snapshot when that data is judged unusable. build gathers the sync state, the stored
 * item count, the section total and the categories, and decides readiness from them. It then maps
 * the stored rows to Xtream-style models for the requested section. For movies and series it reads
 * the saved navigation state, so the loaded items match the category last selected. Each item list
 * is deduplicated by its id.
 */
package com.miberix.miberix

import android.content.Context

internal class RoomSnapshotBuilder(
    private val catalogRepository: DomCatalogRepository,
    private val playlistKey: String,
    private val request: DomSectionPreparationRequest,
    private val context: Context
) {
    suspend fun build(): DomSectionRoomSnapshot {
        val section = request.section
        val syncState = catalogRepository.getSyncState(playlistKey, section)
        // Radios also depend on a second sync record under its own key. A successful radio sync
        // counts as ready only when that record is also "success", and radios can never qualify
        // through the idle-state branch.
        val completeCountsState = if (section == "radios") {
            catalogRepository.getSyncState(playlistKey, "radios_complete_counts_v1")
        } else {
            null
        }
        // itemCount is the number of rows actually stored, and sectionTotal is the total recorded
        // for the section. The idle branch accepts a snapshot only when, for example, 500 stored
        // items meet a recorded total of 500.
        val itemCount = catalogRepository.getActualItemCountBySection(playlistKey, section)
        val sectionTotal = catalogRepository.getSectionTotal(playlistKey, section)
        val categories = catalogRepository.getCategories(playlistKey, section)

        // Usable when a sync succeeded, or when no sync is running and the stored items already cover the section total
        val roomHasSnapshot =
            (syncState?.status == "success" &&
                itemCount > 0 &&
                categories.isNotEmpty() &&
                !(section == "radios" && completeCountsState?.status != "success"))
                ||
            (section != "radios" && (syncState == null || syncState.status == "idle") && sectionTotal > 0 && itemCount >= sectionTotal && categories.isNotEmpty())

        if (!roomHasSnapshot) {
            // Only isReady is passed here, so no categories, items or counts reach the caller.
            return DomSectionRoomSnapshot(isReady = false)
        }

        val xtreamCategories = categories.map { it.toXtreamCategory() }
        // A positive sectionTotal wins even when fewer items are stored. With a total of 0 and 120
        // stored items, targetCount becomes 120.
        val targetCount = if (sectionTotal > 0) sectionTotal else itemCount

        val selectedMovieCategoryId = if (section == "movies") {
            // selectedCategoryIndex is used as a position in the categories list in repository
            // order. An index outside the list gives null through getOrNull, and the first page is
            // loaded instead.
            val snapshot = MoviesNavigationStorage.load(context.applicationContext, request.playlist)
            if (snapshot.activeSection == MovieCategoryType.IPTV_CATEGORY) {
                xtreamCategories.getOrNull(snapshot.selectedCategoryIndex)?.category_id
            } else null
        } else null

        val selectedSeriesCategoryId = if (section == "series") {
            val snapshot = SeriesNavigationStorage.load(context.applicationContext, request.playlist)
            if (snapshot.activeSection == SeriesCategoryType.IPTV_CATEGORY) {
                xtreamCategories.getOrNull(snapshot.selectedCategoryIndex)?.category_id
            } else null
        } else null

        return when (section) {
            "live" -> {
                // Only the first 480 live items from offset 0 are loaded, while liveTotal reports
                // targetCount, so the total can exceed the number of channels returned.
                val liveChannels = catalogRepository
                    .getItemsBySectionPage(playlistKey, "live", 480, 0)
                    .map { it.toXtreamChannel() }
                    .distinctBy { it.stream_id }
                val liveCounts = catalogRepository.getCategoryCounts(playlistKey, "live")
                DomSectionRoomSnapshot(
                    isReady = true,
                    liveCategories = xtreamCategories,
                    liveChannels = liveChannels,
                    liveCategoryCounts = liveCounts,
                    liveTotal = targetCount
                )
            }
            "movies" -> {
                // A selected category loads every stored item of that category with no page limit.
                // Without one, only the first 240 movies are loaded.
                val items = if (selectedMovieCategoryId != null) {
                    catalogRepository.getItemsByCategory(playlistKey, "movies", selectedMovieCategoryId)
                } else {
                    catalogRepository.getItemsBySectionPage(playlistKey, "movies", 240, 0)
                }
                val movieItems = items
                    .map { it.toXtreamMovie() }
                    .distinctBy { it.stream_id }
                val movieCounts = catalogRepository.getCategoryCounts(playlistKey, "movies")
                DomSectionRoomSnapshot(
                    isReady = true,
                    movieCategories = xtreamCategories,
                    movies = movieItems,
                    movieCategoryCounts = movieCounts,
                    movieTotal = targetCount
                )
            }
            "series" -> {
                val items = if (selectedSeriesCategoryId != null) {
                    catalogRepository.getItemsByCategory(playlistKey, "series", selectedSeriesCategoryId)
                } else {
                    // Series use a smaller first page of 180 and are deduplicated by series_id
                    // rather than stream_id.
                    catalogRepository.getItemsBySectionPage(playlistKey, "series", 180, 0)
                }
                val seriesItems = items
                    .map { it.toXtreamSeries() }
                    .distinctBy { it.series_id }
                val seriesCounts = catalogRepository.getCategoryCounts(playlistKey, "series")
                DomSectionRoomSnapshot(
                    isReady = true,
                    seriesCategories = xtreamCategories,
                    series = seriesItems,
                    seriesCategoryCounts = seriesCounts,
                    seriesTotal = targetCount
                )
            }
            "radios" -> {
                // Radios load every stored item in the section without paging.
                val allItems = catalogRepository.getItemsBySection(playlistKey, "radios")
                val radioItems = allItems
                    .map { it.toXtreamRadio() }
                    .distinctBy { it.stream_id }
                val radioCounts = catalogRepository.getCategoryCounts(playlistKey, "radios")
                DomSectionRoomSnapshot(
                    isReady = true,
                    radioCategories = xtreamCategories,
                    radios = radioItems,
                    radioCategoryCounts = radioCounts,
                    radioTotal = targetCount
                )
            }
            else -> DomSectionRoomSnapshot(isReady = true)
        }
    }
}
