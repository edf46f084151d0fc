/*
 * Runs the series browsing section for one playlist. It loads series categories and items from the
 * Room catalogue, an older on-device cache or the provider, filters them by hidden categories,
 * custom order, parental policy and search, and shows them in a side menu, a category panel and a
 * poster grid. SeriesScreen owns the snapshot lists and states and passes them to the top-level
 * helpers, which replace list contents, move the selection and mirror the position into
 * SeriesViewModel under the playlist key. Focus moves by incrementing integer request counters
 * that the panels observe, so a request fires even when its target is unchanged. On first open an
 * effect restores favourites and recents, shows what Room holds or falls back to the provider,
 * restores focus after one frame and then starts a silent background refresh; paging of the All
 * section and the debounced search run as later coroutines.
 */
package com.miberix.miberix

import androidx.compose.ui.graphics.Color
import java.text.Normalizer
import java.util.Locale
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import android.content.Context
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusState
import kotlin.jvm.internal.Ref
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Matches runs of Unicode nonspacing marks (category Mn). After NFD decomposition an accented
 * letter becomes its base letter plus such a mark, so removing the matches strips the accents.
 */
private val ACTOR_SERIES_DIACRITICS_REGEX = Regex("\\p{Mn}+")
/**
 * Matches any run of characters that are neither letters nor digits, across all scripts. Each run
 * becomes one space, so punctuation and repeated whitespace collapse the same way.
 */
private val ACTOR_SERIES_NON_ALPHANUMERIC_REGEX = Regex("[^\\p{L}\\p{N}]+")
/**
 * Splits a cast string on a comma, semicolon, pipe or newline and swallows the whitespace around
 * it. It is internal so that other code in the module splits cast lists the same way as the
 * matcher below.
 */
internal val ACTOR_SERIES_CAST_SEPARATOR_REGEX = Regex("\\s*[,;|\\n]\\s*")

/**
 * Accent colour of the series section; the loading spinner of the grid is drawn with it.
 */
val domSeries = Color(0xFF00A89D)
val domSeriesDark = Color(0xFF003F3F)

/**
 * Builds the comparison key used for search and cast matching. It decomposes the text, drops the
 * accent marks, lowercases with Locale.ROOT so the result does not depend on the device language,
 * turns punctuation runs into single spaces and trims. Example: "Élodie  O'Brien" becomes "Elodie
 * O'Brien", then "elodie  o'brien", then "elodie o brien". Blank input gives an empty string.
 */
internal fun normalizeActorSeriesSearchText(rawValue: String): String {
    return Normalizer.normalize(rawValue, Normalizer.Form.NFD)
        .replace(ACTOR_SERIES_DIACRITICS_REGEX, "")
        .lowercase(Locale.ROOT)
        .replace(ACTOR_SERIES_NON_ALPHANUMERIC_REGEX, " ")
        .trim()
}

/**
 * expectedName is compared with == against keys that normalizeActorSeriesSearchText has already
 * produced, but it is not normalized here, so callers must pass it in normalized form. Example:
 * cast "Jean Reno as Léon, Natalie Portman (Mathilda)" splits into two tokens; the first is cut to
 * "Jean Reno" and normalized to "jean reno", so "jean reno" matches. " as " is case-sensitive, so
 * "Jean Reno AS Léon" is not cut.
 */
internal fun normalizedActorNameMatchesSeriesCast(expectedName: String, rawCast: String?): Boolean {
    // A blank name would otherwise match an empty key, for instance from a token made only of
    // punctuation, so it is rejected first.
    if (expectedName.isBlank()) return false
    // A null cast is treated like an empty one, so the function returns false instead of failing.
    val normalizedCast = (rawCast ?: "").trim()
    if (normalizedCast.isBlank()) return false

    // Each cast entry may read "Actor as Role" or "Actor (Role)"; only the actor part is compared.
    return ACTOR_SERIES_CAST_SEPARATOR_REGEX
        .split(normalizedCast)
        .asSequence()
        .map { token ->
            token.trim()
                .substringBefore(" as ", token.trim())
                .substringBefore("(")
                .trim()
        }
        .map(::normalizeActorSeriesSearchText)
        .any { name -> name == expectedName }
}

// Removes duplicate ids, then puts the origin series first, newer years next, and sorts by name last.
internal fun sortActorSeriesResults(
    series: List<XtreamSeries>,
    originSeriesId: Int?
): List<XtreamSeries> {
    // HashSet.add returns false for an id it already holds. The filter therefore keeps the first
    // occurrence of each series_id, in input order, before any sorting.
    val seen = HashSet<Int>()
    // The comparator keys run in order. The first key is true only for the origin series, and
    // descending order puts true first; a null originSeriesId makes it false for all items. The
    // year key takes the last 19xx or 20xx run found in releaseDate joined with the name, and 0
    // when none is found, so items without a year sink. Example: releaseDate "2019-03-01" and name
    // "Show (2021)" give 2021. Ties fall back to the normalized name in ascending order.
    return series
        .filter { seen.add(it.series_id) }
        .sortedWith(
            compareByDescending<XtreamSeries> { originSeriesId != null && it.series_id == originSeriesId }
                .thenByDescending { item ->
                    Regex("(?:19|20)\\d{2}")
                        .findAll(listOf(item.releaseDate, item.name).joinToString(" "))
                        .lastOrNull()
                        ?.value
                        ?.toIntOrNull()
                        ?: 0
                }
                .thenBy { normalizeActorSeriesSearchText(it.name) }
        )
}

/**
 * Calls the action once, synchronously, on the caller's thread.
 */
private fun invokeAction(
    action: () -> Unit,
) {
    action()
}
/**
 * These six functions do nothing and return Unit; they can be passed by reference wherever a
 * callback with no effect is required.
 */
internal fun emptyActionA() = Unit
internal fun emptyActionB() = Unit
internal fun emptyActionC() = Unit
internal fun emptyActionD() = Unit
internal fun emptyActionE() = Unit
internal fun emptyActionF() = Unit

// Keeps a few rows above the remembered item visible.
internal fun SeriesListState(visibleIndex: Int): LazyListState = LazyListState(
    (visibleIndex - 3).coerceAtLeast(0),
)

/**
 * Reads the flag's current value once. When the call runs inside derivedStateOf, as SeriesScreen
 * does, the policy is rebuilt whenever the flag or the category list changes. The third argument
 * is true only when the category list is non-empty. Unclassified content is passed with the BLOCK
 * mode.
 */
internal fun parentalPolicyFor(
    parentalLockUnlocked: MutableState<Boolean>,
    categories: List<XtreamCategory>,
): DomParentalContentPolicy = DomParentalClassifier.build(
    parentalLockUnlocked.value,
    categories,
    categories.isNotEmpty(),
    DomParentalUnclassifiedMode.BLOCK,
)

/**
 * toList() hands the policy builder a plain copy of the state list. Reading the list inside a
 * derived state still records it as a dependency.
 */
internal fun SnapshotStateList<XtreamCategory>.parentalPolicy(
    parentalLockUnlocked: MutableState<Boolean>,
): DomParentalContentPolicy = parentalPolicyFor(parentalLockUnlocked, toList())

/**
 * Hiding and server ordering are applied first by visibleOrderedCategoryMenu, and the parental
 * policy then filters that menu. The result is the menu order that the category panel indexes.
 */
internal fun SnapshotStateList<XtreamCategory>.visibleCategories(
    hiddenCategoryIds: Set<String>,
    serverOrder: List<String>,
    policy: State<DomParentalContentPolicy>,
): List<XtreamCategory> = policy.value.filterCategories(
    visibleOrderedCategoryMenu(toList(), hiddenCategoryIds, serverOrder),
)

/**
 * A non-blank query replaces the receiver with the search hits in filteredNameSeries; a query of
 * only whitespace counts as blank. The parental filter applies in both cases.
 */
internal fun SnapshotStateList<XtreamSeries>.filteredSeries(
    searchQuery: String,
    filteredNameSeries: SnapshotStateList<XtreamSeries>,
    policy: State<DomParentalContentPolicy>,
): List<XtreamSeries> = policy.value.filterSeries(
    if (searchQuery.isNotBlank()) filteredNameSeries else this,
)

/**
 * Applies the same parental filter to a plain list held in a MutableState.
 */
internal fun filteredSeriesFrom(
    policy: State<DomParentalContentPolicy>,
    seriesState: MutableState<List<XtreamSeries>>,
): List<XtreamSeries> = policy.value.filterSeries(seriesState.value)

/**
 * Stores copies of the three lists in the view model under the playlist key, together with the
 * resolved category id. The toList() calls mean the view model holds snapshots, not the live state
 * lists.
 */
internal fun updateSeriesMemorySnapshot(
    viewModel: SeriesViewModel,
    playlistStateKey: String,
    currentSection: SeriesCategoryType,
    categories: SnapshotStateList<XtreamCategory>,
    selectedCategoryIndex: Int,
    currentSeriesSource: SnapshotStateList<XtreamSeries>,
    allSeries: SnapshotStateList<XtreamSeries>,
    activeCategoryId: String? = null,
    useGivenCategoryId: Boolean = false,
) {
    // Read before the update, so it is the id stored by the previous snapshot.
    val rememberedCategoryId = viewModel.memorySnapshotFor(playlistStateKey).activeCategoryId
    // Without an explicit category id, fall back to the selected IPTV category or the remembered one.
    val categoryId = if (!useGivenCategoryId && activeCategoryId == null) {
        if (currentSection == SeriesCategoryType.IPTV_CATEGORY) {
            // getOrNull keeps an index past the end of the list from throwing; the remembered id
            // is used instead. Example: index 5 with 3 categories falls back to the remembered id.
            categories.getOrNull(selectedCategoryIndex)?.category_id ?: rememberedCategoryId
        } else {
            rememberedCategoryId
        }
    } else {
        // With useGivenCategoryId set, the given value is stored even when it is null.
        // showRoomSeriesIfReady uses this to clear the category id for the recent, favourite and
        // All sections.
        activeCategoryId
    }
    viewModel.updateMemorySnapshot(
        playlistStateKey,
        categories.toList(),
        currentSeriesSource.toList(),
        allSeries.toList(),
        categoryId,
    )
}

/**
 * Chooses the category entry to focus from the selected section and then asks the panel to move
 * focus there. The index is checked against the visible menu, so it is a menu position. Example:
 * IPTV_CATEGORY with index 4 and only 3 visible categories falls back to the All entry at 0.
 */
private fun requestCategoryFocus(
    categoryFocusPending: MutableState<Boolean>,
    selectedCategoryType: MutableState<SeriesCategoryType>,
    visibleCategories: State<List<XtreamCategory>>,
    selectedCategoryIndex: MutableIntState,
    focusedCategoryType: MutableState<SeriesCategoryType>,
    focusedCategoryIndex: MutableIntState,
    categoryFocusRequest: MutableIntState,
) {
    // The pending flag is cleared before the request, so onSearchBack does not treat the request
    // as still outstanding.
    categoryFocusPending.value = false
    when (selectedCategoryType.value) {
        SeriesCategoryType.RECENT,
        SeriesCategoryType.FAVORITES,
        SeriesCategoryType.ALL -> {
            focusedCategoryType.value = selectedCategoryType.value
            focusedCategoryIndex.intValue = 0
        }
        SeriesCategoryType.IPTV_CATEGORY -> {
            val size = visibleCategories.value.size
            val index = selectedCategoryIndex.intValue
            if (index in 0 until size) {
                focusedCategoryType.value = SeriesCategoryType.IPTV_CATEGORY
                focusedCategoryIndex.intValue = selectedCategoryIndex.intValue
            } else {
                focusedCategoryType.value = SeriesCategoryType.ALL
                focusedCategoryIndex.intValue = 0
            }
        }
    }
    // Only the change of the counter matters: incrementing it makes observers react even when the
    // focus target is the same as last time.
    categoryFocusRequest.intValue = categoryFocusRequest.intValue + 1
}

/**
 * Keeps focus on the entry that was just clicked. A negative IPTV index is raised to 0, and every
 * other section uses index 0. The counter is then incremented so the panel re-applies focus.
 */
private fun keepSelectedSeriesCategoryFocused(
    categoryFocusPending: MutableState<Boolean>,
    focusedCategoryType: MutableState<SeriesCategoryType>,
    focusedCategoryIndex: MutableIntState,
    categoryFocusRequest: MutableIntState,
    categoryType: SeriesCategoryType,
    categoryIndex: Int,
) {
    categoryFocusPending.value = false
    focusedCategoryType.value = categoryType
    focusedCategoryIndex.intValue =
        if (categoryType == SeriesCategoryType.IPTV_CATEGORY) categoryIndex.coerceAtLeast(0) else 0
    categoryFocusRequest.intValue = categoryFocusRequest.intValue + 1
}

/**
 * Returns the position of the selected series in the visible list. It returns 0 when no id is
 * selected or when the series is not visible, for instance because search or the parental policy
 * removed it.
 */
private fun smartSeriesFocusIndex(
    selectedSeriesId: MutableState<Int?>,
    visibleSeries: State<List<XtreamSeries>>,
): Int {
    val seriesId = selectedSeriesId.value ?: return 0
    val index = visibleSeries.value.indexOfFirst { series -> series.series_id == seriesId }
    return if (index >= 0) index else 0
}

/**
 * Prefers the remembered id over the selected one, and otherwise clamps the fallback into the
 * list. Example: 10 visible series, no match and fallback 25 give 9. The early return on an empty
 * list is needed because coerceIn(0, -1) would throw IllegalArgumentException.
 */
private fun rememberedSeriesFocusIndex(
    fallbackIndex: Int,
    visibleSeries: State<List<XtreamSeries>>,
    rememberedSeriesId: MutableState<Int?>,
    selectedSeriesId: MutableState<Int?>,
): Int {
    if (visibleSeries.value.isEmpty()) return 0
    val seriesId = rememberedSeriesId.value ?: selectedSeriesId.value
    val index = if (seriesId != null) {
        visibleSeries.value.indexOfFirst { series -> series.series_id == seriesId }
    } else {
        -1
    }
    if (index >= 0) return index
    return fallbackIndex.coerceIn(0, visibleSeries.value.lastIndex)
}

// Moves the index back to the first item of its row of eight.
private fun seriesFocusIndexAtCategoryEdge(
    fallbackIndex: Int,
    visibleSeries: State<List<XtreamSeries>>,
    rememberedSeriesId: MutableState<Int?>,
    selectedSeriesId: MutableState<Int?>,
): Int {
    val index = rememberedSeriesFocusIndex(fallbackIndex, visibleSeries, rememberedSeriesId, selectedSeriesId)
    // Example: index 19 gives 19 - 3 = 16, and index 7 gives 0. Focus coming from the category
    // panel on the left therefore lands in the first column of the row.
    return index - index % 8
}

/**
 * Only moves the stored selection to the row start. It does not hide the overlay or issue a focus
 * request; onCategorySelected uses it to prepare the grid before focus arrives.
 */
private fun prepareSeriesFocusFromCategory(
    viewModel: SeriesViewModel,
    subscriberKey: String,
    fallbackIndex: Int,
    visibleSeries: State<List<XtreamSeries>>,
    rememberedSeriesId: MutableState<Int?>,
    selectedSeriesId: MutableState<Int?>,
) {
    viewModel.setSelectedSeriesIndex(
        subscriberKey,
        seriesFocusIndexAtCategoryEdge(fallbackIndex, visibleSeries, rememberedSeriesId, selectedSeriesId),
    )
}

/**
 * The overlay is hidden first. With no visible series the function returns before the counter
 * changes, so no focus request is made toward an empty grid. Otherwise the selection moves to the
 * row start and the grid is asked to take focus.
 */
private fun requestSeriesFocusFromCategory(
    viewModel: SeriesViewModel,
    subscriberKey: String,
    showOverlay: MutableState<Boolean>,
    visibleSeries: State<List<XtreamSeries>>,
    fallbackIndex: Int,
    rememberedSeriesId: MutableState<Int?>,
    selectedSeriesId: MutableState<Int?>,
    seriesFocusRequest: MutableIntState,
) {
    showOverlay.value = false
    if (visibleSeries.value.isEmpty()) return
    viewModel.setSelectedSeriesIndex(
        subscriberKey,
        seriesFocusIndexAtCategoryEdge(fallbackIndex, visibleSeries, rememberedSeriesId, selectedSeriesId),
    )
    seriesFocusRequest.intValue = seriesFocusRequest.intValue + 1
}

private const val SERIES_REFRESH_DEBUG_TAG = "DOMPLAYER_SERIES"

/**
 * Replaces the shown series with newSeries, picks which one to select, optionally asks the grid
 * for focus and records the result in the view model's memory snapshot. isActorMode defaults to
 * false.
 */
internal fun showSeries(
    selectedSeries: Int,
    currentSeriesSource: SnapshotStateList<XtreamSeries>,
    normalizedSearchQuery: String,
    viewModel: SeriesViewModel,
    playlistStateKey: String,
    displayedSeries: State<List<XtreamSeries>>,
    activatedSeriesId: MutableState<Int?>,
    shouldFocusFirstSeries: MutableState<Boolean>,
    currentSection: SeriesCategoryType,
    categories: SnapshotStateList<XtreamCategory>,
    selectedCategoryIndex: Int,
    allSeries: SnapshotStateList<XtreamSeries>,
    newSeries: List<XtreamSeries>,
    requestFocus: Boolean,
    isActorMode: Boolean = false
) {
    // Read before currentSeriesSource is cleared: displayedSeries derives from that list, so after
    // the clear it would no longer hold the series that was selected.
    val keepSelectedId =
        if (isActorMode) {
            seriesListState(displayedSeries).getOrNull(selectedSeries)?.series_id
                ?: selectedSeriesIdState(activatedSeriesId)
        } else null

    // distinctBy keeps the first entry of each series_id, so duplicate rows from a source cannot
    // appear twice in the grid.
    val cleanSeries =
        newSeries
            .asSequence()
            .distinctBy { it.series_id }
            .toList()

    // The list is cleared and refilled in place rather than reassigned, because SeriesScreen's
    // derived states hold this exact list instance.
    currentSeriesSource.clear()
    currentSeriesSource.addAll(cleanSeries)

    // This only decides whether a focus request is made. Example: query "lost" with names "Lost"
    // and "Lost Girl" gives true, while a query that matches no name gives false and leaves focus
    // where it is.
    val hasResults =
        if (normalizedSearchQuery.isBlank()) {
            cleanSeries.isNotEmpty()
        } else {
            // A non-blank search query is matched against each normalized series name.
            cleanSeries.any { normalizeActorSeriesSearchText(it.name).contains(normalizedSearchQuery) }
        }

    // Looked up after the list was replaced, so the index refers to the new displayed list. In
    // actor mode the previously selected series keeps its place when it is still present;
    // otherwise smartSeriesFocusIndex falls back to the activated id, or to 0.
    val targetIndex =
        keepSelectedId
            ?.let { selectedId ->
                seriesListState(displayedSeries).indexOfFirst { it.series_id == selectedId }
                    .takeIf { it >= 0 }
            }
            ?: smartSeriesFocusIndex(activatedSeriesId, displayedSeries)

    viewModel.setSelectedSeriesIndex(playlistStateKey, targetIndex)

    // The grid is asked for focus only when the caller wanted it and there is something to focus.
    setSeriesFocusRequested(shouldFocusFirstSeries, requestFocus && hasResults)

    // No category id is passed, so updateSeriesMemorySnapshot applies its fallback: the selected
    // IPTV category or the remembered id.
    updateSeriesMemorySnapshot(
        viewModel = viewModel,
        playlistStateKey = playlistStateKey,
        currentSection = currentSection,
        categories = categories,
        selectedCategoryIndex = selectedCategoryIndex,
        currentSeriesSource = currentSeriesSource,
        allSeries = allSeries
    )
}

/**
 * Loads one category, trying Room first, then the older SeriesCacheStorage cache, then the
 * provider. A forced refresh skips both caches. Each source that yields series also updates the
 * category count in the view model. An exception from the provider call is not caught here and
 * reaches the caller.
 */
internal suspend fun loadCategorySeriesSmart(
    catalogRepository: DomCatalogRepository,
    viewModel: SeriesViewModel,
    playlistStateKey: String,
    context: Context,
    seriesRepository: SeriesRepository,
    currentPlaylist: Playlist,
    category: XtreamCategory,
    forceRefresh: Boolean = false
): List<XtreamSeries> {
    val playlistCacheKey = domCacheKey(currentPlaylist)
    val categoryId = category.category_id
    val roomEntities = catalogRepository.getItemsByCategory(playlistCacheKey, "series", categoryId)
    val roomSeries = roomEntities.map { it.toXtreamSeries() }

    // A Room hit returns at once. Room rows are read even when forceRefresh is set, but they are
    // only used when it is not.
    if (!forceRefresh && roomSeries.isNotEmpty()) {
        viewModel.updateCategoryCount(playlistStateKey, categoryId, roomSeries.size)
        return roomSeries
    }

    // With forceRefresh the older cache is not read at all, so the branch below always goes to the
    // provider.
    val legacySeries = if (forceRefresh) emptyList() else SeriesCacheStorage.loadCategorySeries(context, currentPlaylist, categoryId)

    if (forceRefresh || legacySeries.isEmpty()) {
        val freshSeries = seriesRepository.getSeriesByCategory(currentPlaylist, categoryId, forceRefresh)

        // An empty provider result is returned as it is, without updating the count or writing to
        // Room, so a category that comes back empty does not overwrite stored data.
        if (freshSeries.isNotEmpty()) {
            viewModel.updateCategoryCount(playlistStateKey, categoryId, freshSeries.size)
            catalogRepository.saveSeriesForCategory(playlistCacheKey, category, freshSeries)
        }

        return freshSeries
    }

    // From here the series come from the older cache; they are counted first so the panel shows a
    // number even if the copy into Room fails.
    viewModel.updateCategoryCount(playlistStateKey, categoryId, legacySeries.size)

    // Copy the older cache into Room; a failed copy still returns the cached series.
    try {
        catalogRepository.saveSeriesForCategory(playlistCacheKey, category, legacySeries)
        Log.d(SERIES_REFRESH_DEBUG_TAG, "Ancien cache series migre vers Room=$categoryId, series=${legacySeries.size}")
    } catch (error: Exception) {
        Log.w(SERIES_REFRESH_DEBUG_TAG, "Migration ancien cache series vers Room echouee=$categoryId: ${error.message}")
    }

    return legacySeries
}

/**
 * Starts paging of the All section from Room. It reads the real row count, resets the pagination
 * in the view model, loads the first page and replaces allSeries with it.
 */
internal suspend fun loadFirstAllSeriesPage(
    catalogRepository: DomCatalogRepository,
    viewModel: SeriesViewModel,
    playlistStateKey: String,
    allSeriesPageSize: Int,
    allSeries: SnapshotStateList<XtreamSeries>,
    currentPlaylist: Playlist
): List<XtreamSeries> {
    val playlistCacheKey = domCacheKey(currentPlaylist)
    val total = catalogRepository.getActualItemCountBySection(playlistCacheKey, "series")
    viewModel.initializeAllSeriesPagination(playlistStateKey, total)

    // With no rows the function returns before touching allSeries, so its previous contents stay.
    if (total <= 0) return emptyList()

    val page =
        catalogRepository
            .getItemsBySectionPage(
                playlistKey = playlistCacheKey,
                section = "series",
                limit = allSeriesPageSize,
                offset = 0
            ).map { it.toXtreamSeries() }

    // Counted before deduplication so the next offset matches the rows read from Room. Example:
    // total 500 and page size 240 give nextOffset 240, not fully loaded; total 100 gives a page of
    // 100, which is fully loaded.
    val loadedCount = page.size

    viewModel.updateAllSeriesPagination(
        playlistKey = playlistStateKey,
        nextOffset = loadedCount,
        fullyLoaded = page.isEmpty() || loadedCount >= total,
        totalCount = total
    )

    // Duplicate ids are dropped only from what is shown; the pagination above still counts every
    // row.
    val uniquePage =
        page
            .asSequence()
            .distinctBy { it.series_id }
            .toList()

    allSeries.clear()
    allSeries.addAll(uniquePage)

    return uniquePage
}

// This file is an excerpt of the series screen's top-level functions. This part holds the suspending
// loader that reads series categories and items from the local catalog and shows them on the screen.
// Members used here and declared elsewhere in the file:
//   fun parentalPolicyFor(parentalEnabled: MutableState<Boolean>, categories: List<XtreamCategory>): DomParentalContentPolicy
//   fun setCategoryType(state: MutableState<SeriesCategoryType>, type: SeriesCategoryType)
//   fun setCategoryIndex(state: MutableIntState, index: Int)
//   fun setSubCategoryType(state: MutableState<SeriesCategoryType>, type: SeriesCategoryType)
//   fun setSubCategoryIndex(state: MutableIntState, index: Int)
//   fun showSeries(pageIndex: Int, visibleSeries: SnapshotStateList<XtreamSeries>, query: String, model: SeriesViewModel, section: String, seriesState: State<List<XtreamSeries>>, countState: MutableState<Int>, loadingState: MutableState<Boolean>, type: SeriesCategoryType, categories: SnapshotStateList<XtreamCategory>, rawIndex: Int, seriesDisplay: SnapshotStateList<XtreamSeries>, series: List<XtreamSeries>, keepScroll: Boolean, resetPage: Boolean = false)
//   fun updateSeriesMemorySnapshot(model: SeriesViewModel, section: String, type: SeriesCategoryType, categories: SnapshotStateList<XtreamCategory>, rawIndex: Int, visibleSeries: SnapshotStateList<XtreamSeries>, seriesDisplay: SnapshotStateList<XtreamSeries>, categoryId: String?, persist: Boolean)
//   suspend fun loadFirstAllSeriesPage(repository: DomCatalogRepository, model: SeriesViewModel, section: String, pageSize: Int, seriesDisplay: SnapshotStateList<XtreamSeries>, playlist: Playlist): List<XtreamSeries>
private suspend fun showRoomSeriesIfReady(
    repository: DomCatalogRepository,
    categories: SnapshotStateList<XtreamCategory>,
    hiddenCategories: Set<String>,
    orderedCategories: List<String>,
    model: SeriesViewModel,
    section: String,
    categoryType: SeriesCategoryType,
    recentSeries: SnapshotStateList<XtreamSeries>,
    favoriteSeries: SnapshotStateList<XtreamSeries>,
    categoryIndex: Int,
    seriesDisplay: SnapshotStateList<XtreamSeries>,
    parentalActive: MutableState<Boolean>,
    pageIndex: Int,
    visibleSeries: SnapshotStateList<XtreamSeries>,
    query: String,
    seriesState: State<List<XtreamSeries>>,
    activatedSeriesId: MutableState<Int?>,
    shouldFocusFirstSeries: MutableState<Boolean>,
    categoryTypeState: MutableState<SeriesCategoryType>,
    categoryIndexState: MutableIntState,
    pageSize: Int,
    subcategoryTypeState: MutableState<SeriesCategoryType>,
    subcategoryIndexState: MutableIntState,
    playlist: Playlist,
    forceRefresh: Boolean
): Boolean {
    // Returns true when the section could be shown from Room alone, false when the caller must
    // load from the provider. Positionally, seriesDisplay receives SeriesScreen's allSeries and
    // visibleSeries receives its currentSeriesSource.
    val key = domCacheKey(playlist)
    val cachedCategories = repository.getCategories(key, "series").map { it.toXtreamCategory() }
    val cachedCounts = repository.getCategoryCounts(key, "series")
    // A stored section total of zero or less falls back to counting the rows actually in Room.
    val cachedSeriesTotal = repository.getSectionTotal(key, "series").takeIf { it > 0 }
        ?: repository.getActualItemCountBySection(key, "series")
    // Nothing cached, so the caller goes to the provider.
    if (cachedSeriesTotal <= 0) return false

    // The categories are replaced before any later check. A false result further down therefore
    // still leaves the Room categories in place.
    categories.clear()
    categories.addAll(cachedCategories)
    // Built the same way as SeriesScreen's visibleCategories, so menu positions here match the
    // panel.
    val menu = parentalPolicyFor(parentalActive, cachedCategories)
        .filterCategories(visibleOrderedCategoryMenu(cachedCategories, hiddenCategories, orderedCategories))
    model.setCategoryCounts(section, cachedCounts)
    model.setSeriesSectionTotal(section, cachedSeriesTotal)

    // Recent and favourite series come from local lists, so no Room items are needed. The second
    // snapshot call overwrites the category id that showSeries just stored with null.
    if (!forceRefresh && categoryType == SeriesCategoryType.RECENT) {
        showSeries(pageIndex, visibleSeries, query, model, section, seriesState, activatedSeriesId, shouldFocusFirstSeries, categoryType, categories, categoryIndex, seriesDisplay, recentSeries, requestFocus = false)
        updateSeriesMemorySnapshot(model, section, categoryType, categories, categoryIndex, visibleSeries, seriesDisplay, null, useGivenCategoryId = true)
        return true
    }
    if (!forceRefresh && categoryType == SeriesCategoryType.FAVORITES) {
        showSeries(pageIndex, visibleSeries, query, model, section, seriesState, activatedSeriesId, shouldFocusFirstSeries, categoryType, categories, categoryIndex, seriesDisplay, favoriteSeries, requestFocus = false)
        updateSeriesMemorySnapshot(model, section, categoryType, categories, categoryIndex, visibleSeries, seriesDisplay, null, useGivenCategoryId = true)
        return true
    }

    // Converts the remembered raw index into a menu position. Any case other than an unforced IPTV
    // section gets -1, which leads to the All fallback below.
    val menuIndex = if (!forceRefresh && categoryType == SeriesCategoryType.IPTV_CATEGORY) {
        menuCategoryIndexForRawIndex(cachedCategories, menu, categoryIndex)
    } else {
        -1
    }
    // Converts back to a raw index. A category that is now hidden, blocked or missing gives a
    // negative value on one side or the other.
    val targetRawIndex = rawCategoryIndexForMenuIndex(cachedCategories, menu, menuIndex)

    // Fallback: show the first page of All and set both the view model and the two focus state
    // pairs to All at index 0. showSeries still receives the original categoryType, so the
    // explicit snapshot call afterwards resets the category id to null.
    if (forceRefresh || categoryType != SeriesCategoryType.IPTV_CATEGORY || targetRawIndex < 0 || menuIndex < 0) {
        val firstSeries = loadFirstAllSeriesPage(repository, model, section, pageSize, seriesDisplay, playlist)
        // An empty first page means Room cannot show anything, so the caller loads from the
        // provider.
        if (firstSeries.isEmpty()) return false
        model.setActiveSection(section, SeriesCategoryType.ALL)
        model.setSelectedCategoryIndex(section, 0)
        setCategoryType(categoryTypeState, SeriesCategoryType.ALL)
        setCategoryIndex(categoryIndexState, 0)
        setSubCategoryType(subcategoryTypeState, SeriesCategoryType.ALL)
        setSubCategoryIndex(subcategoryIndexState, 0)
        showSeries(pageIndex, visibleSeries, query, model, section, seriesState, activatedSeriesId, shouldFocusFirstSeries, categoryType, categories, categoryIndex, seriesDisplay, firstSeries, requestFocus = false)
        updateSeriesMemorySnapshot(model, section, categoryType, categories, categoryIndex, visibleSeries, seriesDisplay, null, useGivenCategoryId = true)
        Log.w("DOMPLAYER_SERIES", "Fallback Room section complete utilise: series=${firstSeries.size}, categories=${cachedCategories.size}")
        return true
    }

    val selectedCategory = menu[menuIndex]
    // Only this category's rows are read, deduplicated by series_id.
    val cachedSeries = repository.getItemsByCategory(key, "series", selectedCategory.category_id)
        .map { it.toXtreamSeries() }
        .distinctBy { it.series_id }
    // An empty category also sends the caller to the provider.
    if (cachedSeries.isEmpty()) return false

    // Clears the All pages (SeriesScreen's allSeries) while a single category is shown.
    seriesDisplay.clear()
    // The count is written only when Room has none, or zero, for this category, so a stored count
    // is not replaced by the number of rows.
    if ((cachedCounts[selectedCategory.category_id] ?: 0) <= 0) {
        model.updateCategoryCount(section, selectedCategory.category_id, cachedSeries.size)
    }
    // The view model keeps the raw index into categories, while the focus state receives the menu
    // position. Callers convert between the two with the index mapping helpers.
    model.setActiveSection(section, SeriesCategoryType.IPTV_CATEGORY)
    model.setSelectedCategoryIndex(section, targetRawIndex)
    setCategoryType(categoryTypeState, SeriesCategoryType.IPTV_CATEGORY)
    setCategoryIndex(categoryIndexState, menuIndex)
    showSeries(pageIndex, visibleSeries, query, model, section, seriesState, activatedSeriesId, shouldFocusFirstSeries, categoryType, categories, categoryIndex, seriesDisplay, cachedSeries, requestFocus = false)
    // Here the category id is stored explicitly, so a later restore opens the same category.
    updateSeriesMemorySnapshot(model, section, categoryType, categories, categoryIndex, visibleSeries, seriesDisplay, selectedCategory.category_id, useGivenCategoryId = true)
    Log.d("DOMPLAYER_SERIES", "Series affichees depuis Room ciblee: categorie=${selectedCategory.category_id}, series=${cachedSeries.size}, totalSection=$cachedSeriesTotal, categories=${cachedCategories.size}")
    return true
}

// Left navigation sidebar of the series screen; each entry moves focus right to the content on demand.
@Composable
private fun SeriesSideBar(
    sidebarWidth: Dp,
    menuExpanded: Boolean,
    onMenuExpandedChange: (Boolean) -> Unit,
    sidebarHomeFocusRequester: FocusRequester,
    sidebarLiveFocusRequester: FocusRequester,
    sidebarMoviesFocusRequester: FocusRequester,
    sidebarSeriesFocusRequester: FocusRequester,
    sidebarRadiosFocusRequester: FocusRequester,
    sidebarLockFocusRequester: FocusRequester,
    sidebarSettingsFocusRequester: FocusRequester,
    sidebarExitFocusRequester: FocusRequester,
    allCategoryFocusRequester: FocusRequester,
    homeFocused: Boolean,
    liveFocused: Boolean,
    moviesFocused: Boolean,
    seriesFocused: Boolean,
    radiosFocused: Boolean,
    lockFocused: Boolean,
    settingsFocused: Boolean,
    exitFocused: Boolean,
    onHomeFocusChanged: (Boolean) -> Unit,
    onLiveFocusChanged: (Boolean) -> Unit,
    onMoviesFocusChanged: (Boolean) -> Unit,
    onSeriesFocusChanged: (Boolean) -> Unit,
    onRadiosFocusChanged: (Boolean) -> Unit,
    onLockFocusChanged: (Boolean) -> Unit,
    onSettingsFocusChanged: (Boolean) -> Unit,
    onExitFocusChanged: (Boolean) -> Unit,
    isParentalLocked: Boolean,
    onParentalClick: () -> Unit,
    onMoveRight: (FocusRequester) -> Unit,
    onNavigateHome: () -> Unit,
    onNavigateLive: () -> Unit,
    onNavigateMovies: () -> Unit,
    onNavigateSeries: () -> Unit,
    onNavigateRadios: () -> Unit,
    onNavigateSettings: () -> Unit,
    onExitRequest: () -> Unit,
) {
    // Read from the composition local, so the labels switch when the language controller changes
    // language.
    val language = LocalDomLanguageController.current.language
    // onFocusChanged uses hasFocus, which is true while any entry inside holds focus. The menu
    // stays expanded while focus moves between entries and collapses once focus leaves the column.
    Column(
        modifier = Modifier
            .width(sidebarWidth)
            .fillMaxHeight()
            .background(
                color = Color(0xD9050A15),
                shape = RoundedCornerShape(
                    topStart = 0.dp,
                    topEnd = 12.dp,
                    bottomEnd = 12.dp,
                    bottomStart = 0.dp
                )
            )
            .padding(vertical = 8.dp)
            .onFocusChanged { state -> onMenuExpandedChange(state.hasFocus) },
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = if (menuExpanded) Alignment.Start else Alignment.CenterHorizontally
    ) {
        // Empty 78 dp box above the entries; it takes part in the SpaceBetween layout as the first
        // child.
        Box(modifier = Modifier.height(78.dp).fillMaxWidth())
        // Each entry passes its own requester to onMoveRight and reports its focus to its flag. On
        // gaining focus it also expands the menu explicitly; also runs after the focus callback.
        SeriesSideMenuItem(
            iconRes = R.drawable.ic_accueil,
            text = domText(language, DomTextKey.HOME_MENU),
            selected = homeFocused,
            menuExpanded = menuExpanded,
            allCategoryFocusRequester = allCategoryFocusRequester,
            height = 44.dp,
            focusRequester = sidebarHomeFocusRequester,
            onClick = onNavigateHome,
            onMoveRight = { onMoveRight(sidebarHomeFocusRequester) },
            onFocusChanged = { focused ->
                onHomeFocusChanged(focused).also {
                    if (focused) onMenuExpandedChange(true)
                }
            }
        )
        // The Live entry is 38 dp tall; the other entries are 44 dp.
        SeriesSideMenuItem(
            iconVector = cyberLiveOutline,
            text = domText(language, DomTextKey.LIVE_MENU),
            selected = liveFocused,
            menuExpanded = menuExpanded,
            allCategoryFocusRequester = allCategoryFocusRequester,
            height = 38.dp,
            focusRequester = sidebarLiveFocusRequester,
            onClick = onNavigateLive,
            onMoveRight = { onMoveRight(sidebarLiveFocusRequester) },
            onFocusChanged = { focused ->
                onLiveFocusChanged(focused).also {
                    if (focused) onMenuExpandedChange(true)
                }
            }
        )
        SeriesSideMenuItem(
            iconVector = cyberFilmsOutline,
            text = domText(language, DomTextKey.MOVIES_MENU),
            selected = moviesFocused,
            menuExpanded = menuExpanded,
            allCategoryFocusRequester = allCategoryFocusRequester,
            height = 44.dp,
            focusRequester = sidebarMoviesFocusRequester,
            onClick = onNavigateMovies,
            onMoveRight = { onMoveRight(sidebarMoviesFocusRequester) },
            onFocusChanged = { focused ->
                onMoviesFocusChanged(focused).also {
                    if (focused) onMenuExpandedChange(true)
                }
            }
        )
        SeriesSideMenuItem(
            iconVector = cyberSeriesOutline,
            text = domText(language, DomTextKey.SERIES_MENU),
            selected = seriesFocused,
            menuExpanded = menuExpanded,
            allCategoryFocusRequester = allCategoryFocusRequester,
            height = 44.dp,
            focusRequester = sidebarSeriesFocusRequester,
            onClick = onNavigateSeries,
            onMoveRight = { onMoveRight(sidebarSeriesFocusRequester) },
            onFocusChanged = { focused ->
                onSeriesFocusChanged(focused).also {
                    if (focused) onMenuExpandedChange(true)
                }
            }
        )
        SeriesSideMenuItem(
            iconVector = cyberRadioOutline,
            text = domText(language, DomTextKey.RADIOS_MENU),
            selected = radiosFocused,
            menuExpanded = menuExpanded,
            allCategoryFocusRequester = allCategoryFocusRequester,
            height = 44.dp,
            focusRequester = sidebarRadiosFocusRequester,
            onClick = onNavigateRadios,
            onMoveRight = { onMoveRight(sidebarRadiosFocusRequester) },
            onFocusChanged = { focused ->
                onRadiosFocusChanged(focused).also {
                    if (focused) onMenuExpandedChange(true)
                }
            }
        )
        // The label follows isParentalLocked; the click goes to onParentalClick, not to a
        // navigation callback.
        SeriesSideMenuItem(
            iconRes = R.drawable.ic_verrouiller,
            text = if (isParentalLocked) domText(language, DomTextKey.UNLOCK_ACTION) else domText(language, DomTextKey.LOCK_ACTION),
            selected = lockFocused,
            menuExpanded = menuExpanded,
            allCategoryFocusRequester = allCategoryFocusRequester,
            height = 44.dp,
            focusRequester = sidebarLockFocusRequester,
            onClick = onParentalClick,
            onMoveRight = { onMoveRight(sidebarLockFocusRequester) },
            onFocusChanged = { focused ->
                onLockFocusChanged(focused).also {
                    if (focused) onMenuExpandedChange(true)
                }
            }
        )
        SeriesSideMenuItem(
            iconVector = cyberSettingsOutline,
            text = domText(language, DomTextKey.SETTINGS_MENU),
            selected = settingsFocused,
            menuExpanded = menuExpanded,
            allCategoryFocusRequester = allCategoryFocusRequester,
            height = 44.dp,
            focusRequester = sidebarSettingsFocusRequester,
            onClick = onNavigateSettings,
            onMoveRight = { onMoveRight(sidebarSettingsFocusRequester) },
            onFocusChanged = { focused ->
                onSettingsFocusChanged(focused).also {
                    if (focused) onMenuExpandedChange(true)
                }
            }
        )
        // Exit, the last entry, cancels Down.
        SeriesSideMenuItem(
            iconRes = R.drawable.ic_quitter,
            text = domText(language, DomTextKey.QUIT_MENU),
            selected = exitFocused,
            menuExpanded = menuExpanded,
            allCategoryFocusRequester = allCategoryFocusRequester,
            height = 44.dp,
            focusRequester = sidebarExitFocusRequester,
            cancelDown = true,
            onClick = onExitRequest,
            onMoveRight = { onMoveRight(sidebarExitFocusRequester) },
            onFocusChanged = { focused ->
                onExitFocusChanged(focused).also {
                    if (focused) onMenuExpandedChange(true)
                }
            }
        )
    }
}

/**
 * Reports only the loss of focus. A gain is never passed on, so the caller's flag can only be
 * cleared here.
 */
internal fun Modifier.sideBarFocusChanged(onSideBarFocusChanged: (Boolean) -> Unit): Modifier =
    this.onFocusChanged { if (!it.hasFocus) onSideBarFocusChanged(false) }

/**
 * Returns the given function unchanged.
 */
internal fun sideBarItemRequester(setSideBarItemRequester: (FocusRequester) -> Unit): (FocusRequester) -> Unit =
    setSideBarItemRequester

/**
 * The item flag follows every change, but the sidebar flag is only ever set to true by this
 * listener, never cleared.
 */
internal fun sideBarItemFocus(setSideBarFocused: (Boolean) -> Unit, setSideBarFocusedItem: (Boolean) -> Unit): (Boolean) -> Unit = { focused ->
    setSideBarFocusedItem(focused)
    if (focused) setSideBarFocused(true)
}

/**
 * One focusable entry of the sidebar. Its focus properties cancel moves to the left and send Right
 * to the All entry of the category panel.
 */
@Composable
private fun SeriesSideMenuItem(
    iconRes: Int? = null,
    iconVector: ImageVector? = null,
    text: String,
    selected: Boolean,
    menuExpanded: Boolean,
    notificationCount: Int = 0,
    allCategoryFocusRequester: FocusRequester,
    height: Dp,
    focusRequester: FocusRequester? = null,
    /** Quando true, Down vira Cancel (o foco não desce a partir deste item). */
    cancelDown: Boolean = false,
    onMoveRight: () -> Unit,
    onFocusChanged: (isFocused: Boolean) -> Unit,
    onClick: () -> Unit
) {
    // The requester is attached only when one is given; an entry without one can still take focus
    // through focusable().
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(height)
            .padding(horizontal = 8.dp)
            .then(
                if (focusRequester != null)
                    Modifier.focusRequester(focusRequester)
                else
                    Modifier
            )
            .onFocusChanged { focusState ->
                onFocusChanged(focusState.isFocused)
            }
            .focusProperties {
                // Nothing lies to the left of the sidebar, so a Left press stays on the entry.
                left = FocusRequester.Cancel
                // The default target for Right; the key handler below still intercepts Right and
                // calls onMoveRight instead.
                right = allCategoryFocusRequester
                if (cancelDown) down = FocusRequester.Cancel
            }
            .onPreviewKeyEvent { keyEvent ->
                when {
                    // Right is consumed on both key down and key up so that default focus search
                    // does not also move focus; the callback runs on key down only.
                    keyEvent.key == Key.DirectionRight -> {
                        if (keyEvent.type == KeyEventType.KeyDown) onMoveRight()
                        true
                    }
                    keyEvent.key == Key.DirectionCenter || keyEvent.key == Key.Enter ||
                        keyEvent.key == Key.NumPadEnter -> {
                        // OK and Enter are consumed on both phases, so clickable below never sees
                        // them and one press calls onClick once, on release.
                        if (keyEvent.type == KeyEventType.KeyUp) onClick()
                        true
                    }
                    else -> false
                }
            }
            .clickable { onClick() }
            .focusable()
            ,
        contentAlignment = Alignment.CenterStart
    ) {
        // A vector icon takes priority when both are given; with neither, the box is empty but
        // still focusable.
        when {
            iconVector != null -> IPTVMenuIcon(
                iconRes = null,
                iconVector = iconVector,
                text = text,
                selected = selected,
                menuExpanded = menuExpanded,
                notificationCount = notificationCount
            )
            iconRes != null -> IPTVMenuIcon(
                iconRes = iconRes,
                text = text,
                selected = selected,
                menuExpanded = menuExpanded,
                notificationCount = notificationCount
            )
        }
    }
}

/**
 * Reading .value during composition subscribes the caller to later changes.
 */
private fun readUiState(state: State<SeriesScreenUiState>): SeriesScreenUiState = state.value

private fun readSideBarWidth(state: State<Dp>): Dp = state.value

private fun writeSearchQuery(state: MutableState<String>, value: String) { state.value = value }

/**
 * Both writers store the requester unchanged; they differ only in name.
 */
private fun writeFocusRequesterA(state: MutableState<FocusRequester>, value: FocusRequester) { state.value = value }

private fun writeFocusRequesterB(state: MutableState<FocusRequester>, value: FocusRequester) { state.value = value }

// Requests the next page of all series once the last visible item is close enough to the end of the
// loaded list, and loads the page in the background while keeping the shared lists and the view model
// in step.
private fun requestNextAllSeriesPageIfNeeded(
    playlist: Playlist?,
    selectedType: SeriesCategoryType,
    searchQuery: String,
    isLoading: Boolean,
    isRefreshing: Boolean,
    prefetchDistance: Int,
    model: SeriesViewModel,
    seriesPlaylistStateKey: String,
    scope: CoroutineScope,
    seriesState: State<List<XtreamSeries>>,
    catalogRepository: DomCatalogRepository,
    allSeriesPageSize: Int,
    allSeries: SnapshotStateList<XtreamSeries>,
    currentSeriesSource: SnapshotStateList<XtreamSeries>,
    categories: SnapshotStateList<XtreamCategory>,
    selectedCategoryIndex: Int,
    lastVisibleIndex: Int
) {
    // Without a playlist there is no cache key to page with.
    val activePlaylist = playlist ?: return
    // Paging applies only to the All section with no search, and not while the main load or
    // another page load runs. SeriesScreen passes isLoadingMoreAllSeries as isRefreshing.
    if (selectedType != SeriesCategoryType.ALL || searchQuery.isNotBlank() || isLoading || isRefreshing) return
    if (seriesState.value.isEmpty()) return
    // Example: 240 loaded and a prefetch distance of 40 give 200, so index 199 does nothing and
    // index 200 starts a page. With 30 loaded the trigger is 0, so any index qualifies.
    val triggerIndex = (seriesState.value.size - prefetchDistance).coerceAtLeast(0)
    if (lastVisibleIndex < triggerIndex) return

    val playlistKey = domCacheKey(activePlaylist)
    // When the view model returns null no page is loaded. Otherwise the returned offset is where
    // the page starts, and the finally block below pairs this start with
    // finishNextAllSeriesPageLoad.
    val startOffset = model.tryStartNextAllSeriesPageLoad(seriesPlaylistStateKey) ?: return
    scope.launch {
        try {
            val sqlPage = catalogRepository.getItemsBySectionPage(
                playlistKey,
                "series",
                allSeriesPageSize,
                startOffset
            ).map { it.toXtreamSeries() }
            // Reports the raw page size before deduplication, so the next offset keeps matching
            // rows in Room.
            model.completeNextAllSeriesPageLoad(seriesPlaylistStateKey, startOffset, sqlPage.size)
            // The set is seeded with the ids already loaded, and add() also rejects repeats within
            // the new page itself.
            val existingIds = allSeries.asSequence().map { it.series_id }.toHashSet()
            val newItems = sqlPage.filter { existingIds.add(it.series_id) }
            // A page that adds nothing new skips the list and snapshot updates; the pagination
            // above has still advanced.
            if (newItems.isNotEmpty()) {
                allSeries.addAll(newItems)
                if (selectedType == SeriesCategoryType.ALL && searchQuery.isBlank() &&
                    playlist?.let { domCacheKey(it) } == playlistKey) {
                    // Appended to the shown list as well, so the grid grows without resetting the
                    // selection.
                    currentSeriesSource.addAll(newItems)
                }
                updateSeriesMemorySnapshot(
                    model,
                    seriesPlaylistStateKey,
                    selectedType,
                    categories,
                    selectedCategoryIndex,
                    currentSeriesSource,
                    allSeries
                )
            }
        } catch (e: Exception) {
            // A failed page is only logged; the finally block still releases the load so a later
            // selection can retry.
            Log.e("DOMPLAYER_SERIES", "Chargement page suivante series erreur : ${e.message}")
        } finally {
            // Runs after success, failure and cancellation alike.
            model.finishNextAllSeriesPageLoad(seriesPlaylistStateKey)
        }
    }
}

private const val LOG_TAG_SERIES = "DOMPLAYER_SERIES"

/**
 * These accessors read or write a single state value. A write made outside composition still
 * recomposes the composables that read the state.
 */
private fun favoriteSeriesIds(state: MutableState<Set<Int>>): Set<Int> = state.value

private fun setFavoriteSeriesIds(state: MutableState<Set<Int>>, value: Set<Int>) {
    state.value = value
}

private fun selectedSeries(state: MutableState<XtreamSeries?>): XtreamSeries? = state.value

private fun setSelectedSeries(state: MutableState<XtreamSeries?>, value: XtreamSeries?) {
    state.value = value
}

private fun actorMember(state: MutableState<CastMember?>): CastMember? = state.value

private fun setActorMember(state: MutableState<CastMember?>, value: CastMember?) {
    state.value = value
}

private fun previousSeries(state: MutableState<XtreamSeries?>): XtreamSeries? = state.value

private fun setPreviousSeries(state: MutableState<XtreamSeries?>, value: XtreamSeries?) {
    state.value = value
}

private fun setBooleanState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setIntState(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun intState(state: MutableIntState): Int = state.intValue

private fun setSeriesList(state: MutableState<List<XtreamSeries>>, value: List<XtreamSeries>) {
    state.value = value
}

private fun setStringState(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Starts at most one background refresh per account key, as the view model allows. The refresh
 * runs inside runSilentSectionRefresh, and the view model is told whether it succeeded.
 */
private fun refreshSeriesSilently(
    model: SeriesViewModel,
    activeAccountKey: String,
    scope: CoroutineScope,
    type: SeriesCategoryType,
    categories: SnapshotStateList<XtreamCategory>,
    selectedCategoryIndex: Int,
    hiddenSeriesCategoryIds: Set<String>,
    categoryOrderIds: List<String>,
    repository: SeriesRepository,
    catalogRepository: DomCatalogRepository,
    isParentalLocked: MutableState<Boolean>,
    lastFocusedCategorySection: MutableState<SeriesCategoryType>,
    lastFocusedCategoryIndex: MutableIntState,
    selectedSeriesIndex: Int,
    currentSeriesSource: SnapshotStateList<XtreamSeries>,
    normalizedSearchQuery: String,
    displayedSeries: State<List<XtreamSeries>>,
    activatedSeriesId: MutableState<Int?>,
    shouldFocusFirstSeries: MutableState<Boolean>,
    allSeries: SnapshotStateList<XtreamSeries>,
    categoryFocusTargetSection: MutableState<SeriesCategoryType>,
    categoryFocusTargetIndex: MutableIntState,
    categoryLoadRequest: MutableIntState,
    allSeriesPageSize: Int,
    activePlaylist: Playlist,
    force: Boolean = false,
) {
    // A false result means the view model refused this start, and nothing is launched.
    if (!model.tryStartBackgroundRefresh(activeAccountKey, force = force)) return
    scope.launch {
        // Set by the refresh block itself and reported back to the view model once it ends.
        var refreshSucceeded = false
        try {
            // The result is false when the sync helper did not run the block, for instance while
            // another catalogue operation is active, as the log message below records.
            val executed = DomPremiumBackgroundSync.runSilentSectionRefresh(activePlaylist, "series") {
                // refreshSeriesCatalog signals success through this reference; it is copied into
                // refreshSucceeded after the call.
                val succeeded = Ref.BooleanRef()
                refreshSeriesCatalog(
                    type, categories, selectedCategoryIndex,
                    model, activeAccountKey, hiddenSeriesCategoryIds, categoryOrderIds,
                    activePlaylist,
                    succeeded,
                    repository, catalogRepository, isParentalLocked, lastFocusedCategorySection,
                    lastFocusedCategoryIndex, selectedSeriesIndex,
                    currentSeriesSource, normalizedSearchQuery, displayedSeries,
                    activatedSeriesId, shouldFocusFirstSeries, allSeries,
                    categoryFocusTargetSection, categoryFocusTargetIndex,
                    categoryLoadRequest, allSeriesPageSize,
                )
                refreshSucceeded = succeeded.element
            }
            if (!executed) android.util.Log.d(LOG_TAG_SERIES, "Actualisation silencieuse Séries ignorée : une autre opération catalogue est active.")
        } catch (cancelled: CancellationException) {
            // On the JVM, coroutine cancellation uses this exception type. It is rethrown so that
            // the Exception branch below does not swallow cancellation of the scope.
            throw cancelled
        } catch (error: Exception) {
            android.util.Log.w(LOG_TAG_SERIES, "Actualisation incrementale ignoree: ${error.message}")
        } finally {
            // refreshSucceeded is still false when the block never ran or threw, so the view model
            // records those cases as failures.
            model.finishBackgroundRefresh(activeAccountKey, refreshSucceeded)
        }
    }
}

/**
 * Adds or removes the series in both the id set and the ordered favourite list, saves both, and
 * re-shows the favourites when that section is open.
 */
private fun toggleFavoriteSeries(
    activePlaylist: Playlist?,
    selectedSeriesIndex: Int,
    favoriteSeries: SnapshotStateList<XtreamSeries>,
    context: Context,
    type: SeriesCategoryType,
    model: SeriesViewModel,
    activeAccountKey: String,
    favoriteSeriesIds: MutableState<Set<Int>>,
    currentSeriesSource: SnapshotStateList<XtreamSeries>,
    normalizedSearchQuery: String,
    displayedSeries: State<List<XtreamSeries>>,
    activatedSeriesId: MutableState<Int?>,
    shouldFocusFirstSeries: MutableState<Boolean>,
    categories: SnapshotStateList<XtreamCategory>,
    selectedCategoryIndex: Int,
    allSeries: SnapshotStateList<XtreamSeries>,
    item: XtreamSeries,
) {
    val activePlaylist = activePlaylist ?: return
    // Captured before the set changes, because the set is read again after the update.
    val wasFavorite = item.series_id in favoriteSeriesIds(favoriteSeriesIds)
    setFavoriteSeriesIds(favoriteSeriesIds, if (wasFavorite) favoriteSeriesIds(favoriteSeriesIds) - item.series_id else favoriteSeriesIds(favoriteSeriesIds) + item.series_id)
    if (item.series_id in favoriteSeriesIds(favoriteSeriesIds)) {
        // Removing before inserting keeps a single entry, and a newly added favourite goes to the
        // front.
        favoriteSeries.removeAll { it.series_id == item.series_id }
        favoriteSeries.add(0, item)
    } else {
        favoriteSeries.removeAll { it.series_id == item.series_id }
    }
    // The id set and the ordered list are stored separately; SeriesScreen merges them back when
    // the screen opens.
    PlaylistStorage.saveFavoriteSeriesIds(context, activePlaylist, favoriteSeriesIds(favoriteSeriesIds))
    PlaylistStorage.saveFavoriteSeries(context, activePlaylist, favoriteSeries.toList())
    // Example: with 5 favourites, removing the one at index 4 leaves 4, and the index is clamped
    // to 3. Adding while this section is open selects 0, where the new item now is.
    if (type == SeriesCategoryType.FAVORITES) {
        showSeries(selectedSeriesIndex, currentSeriesSource, normalizedSearchQuery, model, activeAccountKey, displayedSeries, activatedSeriesId, shouldFocusFirstSeries, type, categories, selectedCategoryIndex, allSeries, favoriteSeries, false)
        // After a removal the selection stays in place, clamped to the shorter list.
        model.setSelectedSeriesIndex(activeAccountKey, if (favoriteSeries.isNotEmpty() && wasFavorite) selectedSeriesIndex.coerceIn(0, favoriteSeries.lastIndex) else 0)
    }
}

/**
 * Moves the series to the front of the recent list, keeps the cap, saves the list, and re-shows it
 * when the recent section is open.
 */
private fun addRecentSeries(
    activePlaylist: Playlist?,
    recentSeries: SnapshotStateList<XtreamSeries>,
    context: Context,
    type: SeriesCategoryType,
    selectedSeriesIndex: Int,
    currentSeriesSource: SnapshotStateList<XtreamSeries>,
    normalizedSearchQuery: String,
    model: SeriesViewModel,
    activeAccountKey: String,
    displayedSeries: State<List<XtreamSeries>>,
    activatedSeriesId: MutableState<Int?>,
    shouldFocusFirstSeries: MutableState<Boolean>,
    categories: SnapshotStateList<XtreamCategory>,
    selectedCategoryIndex: Int,
    allSeries: SnapshotStateList<XtreamSeries>,
    item: XtreamSeries,
) {
    val activePlaylist = activePlaylist ?: return
    // Removing first means reopening a series moves it to the front instead of adding it twice.
    // Example: the item at position 5 of 20 moves to 0 and the size stays 20; a new item in a full
    // list reaches 21 and the last one is dropped.
    recentSeries.removeAll { it.series_id == item.series_id }
    recentSeries.add(0, item)
    // Only the 20 most recent series are kept.
    while (recentSeries.size > 20) recentSeries.removeAt(recentSeries.lastIndex)
    // A plain copy is handed to storage, not the live state list.
    val recentSnapshot = recentSeries.toList()
    PlaylistStorage.saveRecentSeries(context, activePlaylist, recentSnapshot)
    if (type == SeriesCategoryType.RECENT) showSeries(selectedSeriesIndex, currentSeriesSource, normalizedSearchQuery, model, activeAccountKey, displayedSeries, activatedSeriesId, shouldFocusFirstSeries, type, categories, selectedCategoryIndex, allSeries, recentSeries, false)
}

private fun openSeriesDetail(
    parentalPolicy: State<DomParentalContentPolicy>,
    selectedSeries: MutableState<XtreamSeries?>,
    item: XtreamSeries,
): Boolean {
    // A blocked series leaves the selection unchanged and returns false. Otherwise setting
    // selectedSeries makes SeriesScreen draw the detail screen.
    if (!parentalPolicy.value.allows(item.category_id)) return false
    setSelectedSeries(selectedSeries, item)
    return true
}

private fun openActorSeriesPage(
    selectedSeries: MutableState<XtreamSeries?>,
    actorMember: MutableState<CastMember?>,
    returnSeries: MutableState<XtreamSeries?>,
    actorSeries: MutableState<List<XtreamSeries>>,
    actorSearchToken: MutableIntState,
    actorCentralSearchToken: MutableIntState,
    detailRequestToken: MutableIntState,
    browseRequestToken: MutableIntState,
    actorPageLoading: MutableState<Boolean>,
    actorPageOpen: MutableState<Boolean>,
    member: CastMember,
) {
    // The actor page opens only from a series detail, and that series becomes the return target.
    val current = selectedSeries(selectedSeries) ?: return
    setActorMember(actorMember, member)
    setPreviousSeries(returnSeries, current)
    // The previous results and tokens are reset, so the new actor's page starts empty and not
    // loading. selectedSeries is left as it is; SeriesScreen draws the actor page in priority
    // while it is open.
    setSeriesList(actorSeries, emptyList())
    setIntState(actorSearchToken, 0)
    setIntState(actorCentralSearchToken, 0)
    setIntState(detailRequestToken, 0)
    setIntState(browseRequestToken, 0)
    setBooleanState(actorPageLoading, false)
    setBooleanState(actorPageOpen, true)
}

/**
 * Closes the actor page, reopens the series it came from (if the policy still allows it), and sets
 * up the detail screen to restore focus on the actor.
 */
private fun closeActorSeriesPage(
    actorMember: MutableState<CastMember?>,
    returnSeries: MutableState<XtreamSeries?>,
    actorPageOpen: MutableState<Boolean>,
    parentalPolicy: State<DomParentalContentPolicy>,
    selectedSeries: MutableState<XtreamSeries?>,
    actorQuery: MutableState<String>,
    actorRequestToken: MutableIntState,
    actorCentralSearchLoading: MutableState<Boolean>,
    actorSeries: MutableState<List<XtreamSeries>>,
    episodesLoading: MutableState<Boolean>,
    actorSearchToken: MutableIntState,
    actorCentralSearchToken: MutableIntState,
    detailRequestToken: MutableIntState,
) {
    // Read before actorMember is cleared further down.
    val actor = actorMember(actorMember)?.realName.orEmpty()
    val opener = previousSeries(returnSeries)
    setBooleanState(actorPageOpen, false)
    // Goes through openSeriesDetail, so a series that has become blocked in the meantime is not
    // reopened.
    if (opener != null) openSeriesDetail(parentalPolicy, selectedSeries, opener)
    // actorQuery and the incremented actorRequestToken reach SeriesDetailScreen as
    // actorFocusRestoreName and actorFocusRestoreRequest.
    setStringState(actorQuery, actor)
    setIntState(actorRequestToken, intState(actorRequestToken) + 1)
    setBooleanState(actorCentralSearchLoading, false)
    setActorMember(actorMember, null)
    setPreviousSeries(returnSeries, null)
    setSeriesList(actorSeries, emptyList())
    setBooleanState(episodesLoading, false)
    setIntState(actorSearchToken, 0)
    setIntState(actorCentralSearchToken, 0)
    setIntState(detailRequestToken, 0)
}

private fun openSeriesFromActorPage(
    parentalPolicy: State<DomParentalContentPolicy>,
    actorSearchToken: MutableIntState,
    actorPageOpen: MutableState<Boolean>,
    actorQuery: MutableState<String>,
    actorRequestToken: MutableIntState,
    activePlaylist: Playlist?,
    recentSeries: SnapshotStateList<XtreamSeries>,
    context: Context,
    type: SeriesCategoryType,
    selectedSeriesIndex: Int,
    currentSeriesSource: SnapshotStateList<XtreamSeries>,
    normalizedSearchQuery: String,
    model: SeriesViewModel,
    activeAccountKey: String,
    displayedSeries: State<List<XtreamSeries>>,
    activatedSeriesId: MutableState<Int?>,
    shouldFocusFirstSeries: MutableState<Boolean>,
    categories: SnapshotStateList<XtreamCategory>,
    selectedCategoryIndex: Int,
    allSeries: SnapshotStateList<XtreamSeries>,
    selectedSeries: MutableState<XtreamSeries?>,
    episodesLoading: MutableState<Boolean>,
    item: XtreamSeries,
    tab: Int,
) {
    // A blocked series changes nothing.
    if (!parentalPolicy.value.allows(item.category_id)) return
    // SeriesScreen passes the clicked position in the actor's list as tab.
    setIntState(actorSearchToken, tab)
    // SeriesScreen's click handler sets this flag back to false and clears actorMember right after
    // this returns, which is what closes the page.
    setBooleanState(actorPageOpen, true)
    // Clearing the name and token keeps the detail screen from restoring focus to an actor.
    setStringState(actorQuery, "")
    setIntState(actorRequestToken, 0)
    addRecentSeries(activePlaylist, recentSeries, context, type, selectedSeriesIndex, currentSeriesSource, normalizedSearchQuery, model, activeAccountKey, displayedSeries, activatedSeriesId, shouldFocusFirstSeries, categories, selectedCategoryIndex, allSeries, item)
    // episodesLoading is reset only when the detail actually opened.
    if (openSeriesDetail(parentalPolicy, selectedSeries, item)) setBooleanState(episodesLoading, false)
}

// Callbacks that the series screen hands to its child views: actor pages, category
// and series focus handling, search and navigation saves, and small state helpers.

internal fun actorSeriesIndexChanged(
    detailIndex: MutableIntState,
    index: Int
) {
    // Writes the index as it is; no range check is made.
    setDetailIndex(detailIndex, index)
}

/**
 * Passes every argument, in the same order, to openSeriesFromActorPage.
 */
internal fun openActorSeriesFromPage(
    parentalPolicy: State<DomParentalContentPolicy>,
    actorSearchToken: MutableIntState,
    actorPageOpen: MutableState<Boolean>,
    actorQuery: MutableState<String>,
    actorRequestToken: MutableIntState,
    activePlaylist: Playlist?,
    recentSeries: SnapshotStateList<XtreamSeries>,
    context: Context,
    type: SeriesCategoryType,
    selectedSeriesIndex: Int,
    currentSeriesSource: SnapshotStateList<XtreamSeries>,
    normalizedSearchQuery: String,
    model: SeriesViewModel,
    activeAccountKey: String,
    displayedSeries: State<List<XtreamSeries>>,
    activatedSeriesId: MutableState<Int?>,
    shouldFocusFirstSeries: MutableState<Boolean>,
    categories: SnapshotStateList<XtreamCategory>,
    selectedCategoryIndex: Int,
    allSeries: SnapshotStateList<XtreamSeries>,
    selectedSeries: MutableState<XtreamSeries?>,
    episodesLoading: MutableState<Boolean>,
    item: XtreamSeries,
    tab: Int
) =
    openSeriesFromActorPage(
        parentalPolicy,
        actorSearchToken,
        actorPageOpen,
        actorQuery,
        actorRequestToken,
        activePlaylist,
        recentSeries,
        context,
        type,
        selectedSeriesIndex,
        currentSeriesSource,
        normalizedSearchQuery,
        model,
        activeAccountKey,
        displayedSeries,
        activatedSeriesId,
        shouldFocusFirstSeries,
        categories,
        selectedCategoryIndex,
        allSeries,
        selectedSeries,
        episodesLoading,
        item,
        tab
    )

/**
 * Passes every argument, in the same order, to closeActorSeriesPage.
 */
internal fun onActorSeriesPageClose(
    actorMember: MutableState<CastMember?>,
    returnSeries: MutableState<XtreamSeries?>,
    actorPageOpen: MutableState<Boolean>,
    parentalPolicy: State<DomParentalContentPolicy>,
    selectedSeries: MutableState<XtreamSeries?>,
    actorQuery: MutableState<String>,
    actorRequestToken: MutableIntState,
    actorCentralSearchLoading: MutableState<Boolean>,
    actorSeries: MutableState<List<XtreamSeries>>,
    episodesLoading: MutableState<Boolean>,
    actorSearchToken: MutableIntState,
    actorCentralSearchToken: MutableIntState,
    detailRequestToken: MutableIntState
) =
    closeActorSeriesPage(
        actorMember,
        returnSeries,
        actorPageOpen,
        parentalPolicy,
        selectedSeries,
        actorQuery,
        actorRequestToken,
        actorCentralSearchLoading,
        actorSeries,
        episodesLoading,
        actorSearchToken,
        actorCentralSearchToken,
        detailRequestToken
    )

/**
 * Passes every argument, in the same order, to openActorSeriesPage.
 */
internal fun onActorSelected(
    selectedSeries: MutableState<XtreamSeries?>,
    actorMember: MutableState<CastMember?>,
    returnSeries: MutableState<XtreamSeries?>,
    actorSeries: MutableState<List<XtreamSeries>>,
    actorSearchToken: MutableIntState,
    actorCentralSearchToken: MutableIntState,
    detailRequestToken: MutableIntState,
    browseRequestToken: MutableIntState,
    actorPageLoading: MutableState<Boolean>,
    actorPageOpen: MutableState<Boolean>,
    member: CastMember
) =
    openActorSeriesPage(
        selectedSeries,
        actorMember,
        returnSeries,
        actorSeries,
        actorSearchToken,
        actorCentralSearchToken,
        detailRequestToken,
        browseRequestToken,
        actorPageLoading,
        actorPageOpen,
        member
    )

/**
 * Moves item from first to last place and passes the rest unchanged to toggleFavoriteSeries.
 */
internal fun onSeriesFavoriteToggled(
    item: XtreamSeries,
    activePlaylist: Playlist?,
    selectedSeriesIndex: Int,
    favoriteSeries: SnapshotStateList<XtreamSeries>,
    context: Context,
    type: SeriesCategoryType,
    model: SeriesViewModel,
    activeAccountKey: String,
    favoriteSeriesIds: MutableState<Set<Int>>,
    currentSeriesSource: SnapshotStateList<XtreamSeries>,
    normalizedSearchQuery: String,
    displayedSeries: State<List<XtreamSeries>>,
    activatedSeriesId: MutableState<Int?>,
    shouldFocusFirstSeries: MutableState<Boolean>,
    categories: SnapshotStateList<XtreamCategory>,
    selectedCategoryIndex: Int,
    allSeries: SnapshotStateList<XtreamSeries>
) =
    toggleFavoriteSeries(
        activePlaylist,
        selectedSeriesIndex,
        favoriteSeries,
        context,
        type,
        model,
        activeAccountKey,
        favoriteSeriesIds,
        currentSeriesSource,
        normalizedSearchQuery,
        displayedSeries,
        activatedSeriesId,
        shouldFocusFirstSeries,
        categories,
        selectedCategoryIndex,
        allSeries,
        item
    )

/**
 * With the reopen flag set, the flag is cleared and the source series is reopened. Success sets
 * detailOpen and increments detailRequest; a missing or blocked series clears the selection and
 * increments the series focus counter instead. Without the flag, the query and tab are reset, the
 * panel is shown and the selection is cleared.
 */
internal fun onSeriesOpenRequested(
    reopenSeries: MutableState<Boolean>,
    actorSourceSeries: MutableState<XtreamSeries?>,
    parentalPolicy: State<DomParentalContentPolicy>,
    selectedSeries: MutableState<XtreamSeries?>,
    detailOpen: MutableState<Boolean>,
    detailRequest: MutableIntState,
    seriesFocusRequest: MutableIntState,
    actorQuery: MutableState<String>,
    actorTab: MutableIntState,
    seriesPanelVisible: MutableState<Boolean>
) =
    if (readReopenSeriesFlag(reopenSeries)) {
        setReopenSeriesFlag(reopenSeries, false)
        val series = readSelectedSeries(actorSourceSeries)
        if (series != null && openSeriesDetail(parentalPolicy, selectedSeries, series)) {
            setActorPageFlag(detailOpen, true)
            setSelectedSeriesRetry(detailRequest, readDetailIndex(detailRequest) + 1)
        } else {
            setSelectedSeries(selectedSeries, null)
            setActorPageFlag(detailOpen, false)
            setDetailRetryCount(seriesFocusRequest, readDetailRetryCount(seriesFocusRequest) + 1)
        }
    } else {
        setSearchQueryValue(actorQuery, "")
        setCategoryIndexState(actorTab, 0)
        setSeriesPanelFlag(seriesPanelVisible, true)
        setSelectedSeries(selectedSeries, null)
    }

internal fun onSearchBack(
    requestCategoryFocus: Function0<kotlin.Unit>,
    query: String,
    model: SeriesViewModel,
    activeProfileCacheKey: String,
    leaveScreen: Function0<kotlin.Unit>,
    searchEditing: MutableState<Boolean>,
    categoryFocusPending: MutableState<Boolean>,
    searchFocusRequest: MutableIntState
) =
    if (readSearchOpen(searchEditing)) {
        // Back is handled in priority order. While search is open only focus is requested; then a
        // pending flag is cleared; then a non-blank query is cleared. Only when none of these
        // apply is leaveScreen called.
        requestCategoryFocus()
    } else if (readPendingFlag(categoryFocusPending)) {
        // Back while a category focus request is pending only cancels it.
        setPendingFocusFlag(categoryFocusPending, false)
    } else if (query.isNotBlank()) {
        // Clearing the query brings the grid back to the section's own list through
        // displayedSeries.
        model.updateSearchQuery(activeProfileCacheKey, "")
        // Incrementing the counter lets the category panel, which receives it, react to the
        // cleared search.
        setSearchCounter(searchFocusRequest, readSearchCounter(searchFocusRequest) + 1)
    } else {
        // SeriesScreen passes a function that saves the navigation before leaving.
        leaveScreen()
    }

/**
 * Passes every argument, in the same order, to requestSeriesFocusFromCategory.
 */
internal fun onCategoryFocusRequested(
    viewModel: SeriesViewModel,
    subscriberKey: String,
    showOverlay: MutableState<Boolean>,
    visibleSeries: State<List<XtreamSeries>>,
    fallbackIndex: Int,
    rememberedSeriesId: MutableState<Int?>,
    selectedSeriesId: MutableState<Int?>,
    seriesFocusRequest: MutableIntState
) =
    requestSeriesFocusFromCategory(
        viewModel,
        subscriberKey,
        showOverlay,
        visibleSeries,
        fallbackIndex,
        rememberedSeriesId,
        selectedSeriesId,
        seriesFocusRequest
    )

internal fun onContentAreaFocus(
    screenKey: DomScreenFocusArea,
    requestFocus: MutableState<Boolean>,
    categories: State<List<XtreamSeries>>,
    allSeries: MutableIntState
) {
    // The guard makes this run once. Later calls do nothing until someone resets requestFocus to
    // false.
    if (!readFocusGuard(requestFocus)) {
        setFocusGuard(requestFocus, true)
        if (screenKey == DomScreenFocusArea.CONTENT &&
            readSeriesList(categories).isNotEmpty()
        ) {
            // The counter is incremented only when the saved area is the content and the list has
            // series, so focus is not sent to an empty grid.
            setDetailRetryCount(allSeries, readDetailRetryCount(allSeries) + 1)
        }
    }
}

/**
 * The raw text is stored; normalization happens where the query is used, and SeriesScreen's search
 * effect restarts on each change.
 */
internal fun onSearchQueryChanged(
    model: SeriesViewModel,
    activeProfileCacheKey: String,
    text: String
) =
    model.updateSearchQuery(activeProfileCacheKey, text)

internal fun onCategorySelected(
    category: Playlist?,
    cachedSeries: Context,
    gridState: MutableState<SeriesCategoryType>,
    selectedMenuIndex: MutableIntState,
    model: SeriesViewModel,
    activeProfileCacheKey: String,
    currentApiEvent: Int,
    selectedSeriesIndex: State<List<XtreamSeries>>,
    selectedSeries: MutableState<Int?>,
    savedCategory: MutableState<Int?>,
    section: SeriesCategoryType,
    menuIndex: Int
) =
    run {
        // Marks the category panel as the area to restore for this playlist; with no playlist
        // nothing is saved.
        if (category != null) {
            DomScreenFocusStorage.save(
                cachedSeries.applicationContext,
                category,
                "series",
                DomScreenFocusArea.CATEGORY
            )
        }
        setSelectedSection(gridState, section)
        setSelectedMenuIndex(selectedMenuIndex, menuIndex)
        // Prepares the grid selection at the start of its row for when focus crosses over, without
        // moving focus yet.
        prepareSeriesFocusFromCategory(
            model,
            activeProfileCacheKey,
            currentApiEvent,
            selectedSeriesIndex,
            selectedSeries,
            savedCategory
        )
    }

internal fun onCategoryClicked(
    categories: SnapshotStateList<XtreamCategory>,
    searchQuery: String,
    model: SeriesViewModel,
    profileKey: String,
    playlist: Playlist?,
    recentSeries: SnapshotStateList<XtreamSeries>,
    favoriteSeries: SnapshotStateList<XtreamSeries>,
    scope: CoroutineScope,
    visibleCategoryMenu: State<List<XtreamCategory>>,
    context: Context,
    focusedSeriesId: MutableState<Int?>,
    lastOpenedSeriesId: MutableState<Int?>,
    categoryFocusPending: MutableState<Boolean>,
    focusedSection: MutableState<SeriesCategoryType>,
    focusedMenuIndex: MutableIntState,
    categoryFocusRequest: MutableIntState,
    selectedSeriesIndex: Int,
    currentSeriesSource: SnapshotStateList<XtreamSeries>,
    normalizedSearchQuery: String,
    displayedSeries: State<List<XtreamSeries>>,
    shouldFocusFirstSeries: MutableState<Boolean>,
    currentSection: SeriesCategoryType,
    selectedCategoryIndex: Int,
    allSeriesCache: SnapshotStateList<XtreamSeries>,
    catalog: DomCatalogRepository,
    seriesRepository: SeriesRepository,
    seriesSectionTotal: Int,
    language: DomAppLanguage,
    allSeriesPageSize: Int,
    categoryRequestId: MutableIntState,
    section: SeriesCategoryType,
    itemIndex: Int
) {
    // For an IPTV category, the menu position is mapped through the visible menu to an index into
    // categories. Every other section uses index 0.
    val categoryIndex =
        if (section ==
            SeriesCategoryType.IPTV_CATEGORY
        ) {
            // Maps the clicked menu position to an index into categories; a position that maps to
            // nothing gives a negative value.
            rawCategoryIndexForMenuIndex(
                categories,
                readCategoryMenuIndex(visibleCategoryMenu),
                itemIndex
            )
        } else {
            0
        }
    // An unmapped IPTV click returns before any state changes.
    if (section ==
        SeriesCategoryType.IPTV_CATEGORY &&
        categoryIndex < 0
    ) {
        return
    }

    // Switching category leaves the search, so the new list is not filtered by an old query.
    if (searchQuery.isNotBlank()) {
        model.updateSearchQuery(profileKey, "")
    }
    model.setActiveSection(profileKey, section)
    // The raw index is stored, while the focus helper below receives the menu position itemIndex.
    model.setSelectedCategoryIndex(profileKey, categoryIndex)
    if (playlist != null) {
        // Remember the focused series, falling back to the last opened one.
        SeriesNavigationStorage.save(
            context.applicationContext,
            playlist,
            SeriesNavigationSnapshot(
                section,
                categoryIndex,
                readSavedCategoryIndex(focusedSeriesId)
                    ?: readSavedSeriesIndex(lastOpenedSeriesId)
                    ?: -1
            )
        )
    }
    if (section ==
        SeriesCategoryType.IPTV_CATEGORY
    ) {
        // Records the clicked category's id right away; getOrNull gives null when the index is out
        // of range.
        model.updateMemorySnapshot(
            profileKey,
            activeCategoryId = categories.getOrNull(categoryIndex)?.category_id
        )
    }
    // Focus stays on the clicked entry, so the user can keep moving through the categories.
    keepSelectedSeriesCategoryFocused(
        categoryFocusPending,
        focusedSection,
        focusedMenuIndex,
        categoryFocusRequest,
        section,
        itemIndex
    )
    // Recent and favourites are shown synchronously from local lists. All and IPTV categories load
    // in coroutines on scope.
    when (
        section
    ) {
        SeriesCategoryType.RECENT -> {
            // lastOpenedSeriesId is used as the activated id, so the last opened series is
            // reselected when it is in the list. No focus request is made.
            showSeries(
                selectedSeriesIndex,
                currentSeriesSource,
                normalizedSearchQuery,
                model,
                profileKey,
                displayedSeries,
                lastOpenedSeriesId,
                shouldFocusFirstSeries,
                currentSection,
                categories,
                selectedCategoryIndex,
                allSeriesCache,
                recentSeries,
                false
            )
        }
        SeriesCategoryType.FAVORITES -> {
            showSeries(
                selectedSeriesIndex,
                currentSeriesSource,
                normalizedSearchQuery,
                model,
                profileKey,
                displayedSeries,
                lastOpenedSeriesId,
                shouldFocusFirstSeries,
                currentSection,
                categories,
                selectedCategoryIndex,
                allSeriesCache,
                favoriteSeries,
                false
            )
        }
        SeriesCategoryType.ALL -> {
            val activePlaylist = playlist
            // The return leaves the whole function; nothing follows the when for this case.
            if (activePlaylist == null) {
                return
            }

            scope.launch {
                // Loads progressively inside a coroutine; a cancelled scope stops the load.
                loadAllSeriesProgressively(
                    model,
                    profileKey,
                    allSeriesCache,
                    activePlaylist,
                    context,
                    categories,
                    catalog,
                    seriesRepository,
                    seriesSectionTotal,
                    language,
                    allSeriesPageSize,
                    selectedSeriesIndex,
                    currentSeriesSource,
                    normalizedSearchQuery,
                    displayedSeries,
                    lastOpenedSeriesId,
                    shouldFocusFirstSeries,
                    currentSection,
                    selectedCategoryIndex
                )
            }
        }
        SeriesCategoryType.IPTV_CATEGORY -> {
            val activePlaylist = playlist
            if (activePlaylist == null
            ) {
                return
            }

            val category = categories.getOrNull(
                categoryIndex
            ) ?: return
            // Each IPTV click gets the next id. Both the id and the live counter go to the load,
            // so the two can be compared once it runs.
            val requestedId = readCategoryRequestCount(
                categoryRequestId
            ) + 1
            setCategoryRequestCount(
                categoryRequestId,
                requestedId
            )
            scope.launch {
                seriesScreenCategoryLoad(
                    model,
                    profileKey,
                    activePlaylist,
                    category,
                    requestedId,
                    language,
                    catalog,
                    context,
                    seriesRepository,
                    categoryRequestId,
                    selectedSeriesIndex,
                    currentSeriesSource,
                    normalizedSearchQuery,
                    displayedSeries,
                    lastOpenedSeriesId,
                    shouldFocusFirstSeries,
                    currentSection,
                    categories,
                    selectedCategoryIndex,
                    allSeriesCache
                )
            }
        }
    }
}

internal fun onContentFocusSaved(
    playlist: Playlist?,
    context: Context,
    focused: Boolean
) {
    // Only a gain of focus is saved, and only when there is a playlist.
    if (focused && playlist != null) {
        DomScreenFocusStorage.save(
            context.applicationContext,
            playlist,
            "series",
            DomScreenFocusArea.CONTENT
        )
    }
}

internal fun onSeriesIndexSelected(
    model: SeriesViewModel,
    activeProfileCacheKey: String,
    displayedSeries: State<List<XtreamSeries>>,
    activeSeriesId: MutableState<Int?>,
    playlist: Playlist?,
    section: SeriesCategoryType,
    searchQuery: String,
    isLoading: Boolean,
    isLoadingMoreAllSeries: Boolean,
    prefetchDistance: Int,
    scope: CoroutineScope,
    repository: DomCatalogRepository,
    pageSize: Int,
    allSeries: SnapshotStateList<XtreamSeries>,
    currentSeriesSource: SnapshotStateList<XtreamSeries>,
    seriesCategories: SnapshotStateList<XtreamCategory>,
    selectedCategoryIndex: Int,
    index: Int
) {
    // Records the id at the new index; an index outside the list records null.
    setSelectedSeriesIdValue(
        activeSeriesId,
        readSeriesList(displayedSeries).getOrNull(index)?.series_id
    )
    model.setSelectedSeriesIndex(
        activeProfileCacheKey,
        index
    )
    // Selecting a series may trigger the next All series page. That decision is made from section,
    // search, loading state, isLoadingMoreAllSeries and index.
    requestNextAllSeriesPageIfNeeded(
        playlist,
        section,
        searchQuery,
        isLoading,
        isLoadingMoreAllSeries,
        prefetchDistance,
        model,
        activeProfileCacheKey,
        scope,
        displayedSeries,
        repository,
        pageSize,
        allSeries,
        currentSeriesSource,
        seriesCategories,
        selectedCategoryIndex,
        index
    )
}

internal fun onSeriesItemSelected(
    model: SeriesViewModel,
    activeProfileCacheKey: String,
    activatedSeriesId: MutableState<Int?>,
    displayedSeries: State<List<XtreamSeries>>,
    playlist: Playlist?,
    recentSeries: SnapshotStateList<XtreamSeries>,
    context: Context,
    currentSection: SeriesCategoryType,
    selectedSeriesIndex: Int,
    currentSeriesSource: SnapshotStateList<XtreamSeries>,
    normalizedSearchQuery: String,
    shouldFocusFirstSeries: MutableState<Boolean>,
    categories: SnapshotStateList<XtreamCategory>,
    selectedCategoryIndex: Int,
    allSeriesCache: SnapshotStateList<XtreamSeries>,
    parentalPolicy: State<DomParentalContentPolicy>,
    selectedSeries: MutableState<XtreamSeries?>,
    item: XtreamSeries
) {
    // Set before the list can be re-shown: in the recent section addRecentSeries calls showSeries,
    // which reselects by this id, so the series just moved to the front ends up at index 0.
    setSelectedSeriesId(
        activatedSeriesId,
        item.series_id
    )
    // The position in the displayed list, or 0 when the series is not shown there.
    model.setSelectedSeriesIndex(
        activeProfileCacheKey,
        readSeriesList(displayedSeries).indexOfFirst { it.series_id == item.series_id }
            .takeIf { it >= 0 }
            ?: 0
    )
    addRecentSeries(
        playlist,
        recentSeries,
        context,
        currentSection,
        selectedSeriesIndex,
        currentSeriesSource,
        normalizedSearchQuery,
        model,
        activeProfileCacheKey,
        displayedSeries,
        activatedSeriesId,
        shouldFocusFirstSeries,
        categories,
        selectedCategoryIndex,
        allSeriesCache,
        item
    )
    // The policy is checked again here; a blocked series is still added to recents above but its
    // detail does not open.
    openSeriesDetail(parentalPolicy, selectedSeries, item)
}

/**
 * Passes every argument, in the same order, to toggleFavoriteSeries.
 */
internal fun onSeriesFavoriteItem(
    activePlaylist: Playlist?,
    selectedSeriesIndex: Int,
    favoriteSeries: SnapshotStateList<XtreamSeries>,
    context: Context,
    type: SeriesCategoryType,
    model: SeriesViewModel,
    activeAccountKey: String,
    favoriteSeriesIds: MutableState<Set<Int>>,
    currentSeriesSource: SnapshotStateList<XtreamSeries>,
    normalizedSearchQuery: String,
    displayedSeries: State<List<XtreamSeries>>,
    activatedSeriesId: MutableState<Int?>,
    shouldFocusFirstSeries: MutableState<Boolean>,
    categories: SnapshotStateList<XtreamCategory>,
    selectedCategoryIndex: Int,
    allSeries: SnapshotStateList<XtreamSeries>,
    item: XtreamSeries
) =
    toggleFavoriteSeries(
        activePlaylist,
        selectedSeriesIndex,
        favoriteSeries,
        context,
        type,
        model,
        activeAccountKey,
        favoriteSeriesIds,
        currentSeriesSource,
        normalizedSearchQuery,
        displayedSeries,
        activatedSeriesId,
        shouldFocusFirstSeries,
        categories,
        selectedCategoryIndex,
        allSeries,
        item
    )

/**
 * Passes every argument, in the same order, to requestCategoryFocus.
 */
internal fun onRequestCategoryFocus(
    categoryFocusPending: MutableState<Boolean>,
    selectedCategoryType: MutableState<SeriesCategoryType>,
    visibleCategories: State<List<XtreamCategory>>,
    selectedCategoryIndex: MutableIntState,
    focusedCategoryType: MutableState<SeriesCategoryType>,
    focusedCategoryIndex: MutableIntState,
    categoryFocusRequest: MutableIntState
) =
    requestCategoryFocus(
        categoryFocusPending,
        selectedCategoryType,
        visibleCategories,
        selectedCategoryIndex,
        focusedCategoryType,
        focusedCategoryIndex,
        categoryFocusRequest
    )

/**
 * The flag becomes true only when focus is gained while the guard is set; any loss of focus clears
 * it.
 */
internal fun onSeriesFocusChanged(
    focusGuard: MutableState<Boolean>,
    requestFocus: MutableState<Boolean>,
    focused: Boolean
) =
    setRequestFocusFlag(requestFocus, focused && readFocusGuard(focusGuard))

/**
 * Each of these focus listeners stores focused into its own flag and nothing else.
 */
internal fun onSearchFocusChanged(
    it: MutableState<Boolean>,
    focused: Boolean
) =
    setSearchFocused(it, focused)

internal fun onCategoryFocusChanged(
    it: MutableState<Boolean>,
    focused: Boolean
) =
    setCategoryFocused(it, focused)

internal fun onContentFocusChangedFlag(
    it: MutableState<Boolean>,
    focused: Boolean
) =
    setContentFocused(it, focused)

internal fun onPanelFocusChanged(
    it: MutableState<Boolean>,
    focused: Boolean
) =
    setPanelFocused(it, focused)

internal fun onDetailFocusChanged(
    it: MutableState<Boolean>,
    focused: Boolean
) =
    setDetailFocused(it, focused)

internal fun onActorFocusChanged(
    it: MutableState<Boolean>,
    focused: Boolean
) =
    setActorFocused(it, focused)

internal fun onBackFocusChanged(
    it: MutableState<Boolean>,
    focused: Boolean
) =
    setBackFocused(it, focused)

internal fun onFilterFocusChanged(
    it: MutableState<Boolean>,
    focused: Boolean
) =
    setFilterFocused(it, focused)

/**
 * Stores the requester to return to, marks the return as ready and clears the pending request.
 */
internal fun onSeriesFocusReturn(
    requestFocus: FocusRequester,
    selectedSeries: MutableState<FocusRequester?>,
    readyForBackground: MutableState<Boolean>,
    pendingRequestFocus: MutableState<Boolean>
) {
    setFocusRequester(selectedSeries, requestFocus)
    setPendingFocusFlag(readyForBackground, true)
    setRequestFocusFlag(pendingRequestFocus, false)
}

/**
 * showOverlay is passed where requestCategoryFocus expects its pending flag, so that flag is
 * cleared. The return target is stored before the request is made.
 */
internal fun onReturnFocusTarget(
    categoryFocusRequester: MutableState<FocusRequester?>,
    showOverlay: MutableState<Boolean>,
    selectedCategoryType: MutableState<SeriesCategoryType>,
    visibleCategories: State<List<XtreamCategory>>,
    selectedCategoryIndex: MutableIntState,
    focusedCategoryType: MutableState<SeriesCategoryType>,
    focusedCategoryIndex: MutableIntState,
    categoryFocusRequest: MutableIntState,
    returnTarget: FocusRequester
) {
    setReturnTarget(categoryFocusRequester, returnTarget)
    requestCategoryFocus(
        showOverlay,
        selectedCategoryType,
        visibleCategories,
        selectedCategoryIndex,
        focusedCategoryType,
        focusedCategoryIndex,
        categoryFocusRequest
    )
}

/**
 * The action runs first, so the focus target is computed from the state it just changed.
 */
internal fun onFocusAfterAction(
    action: Function0<kotlin.Unit>,
    showOverlay: MutableState<Boolean>,
    selectedCategoryType: MutableState<SeriesCategoryType>,
    visibleCategories: State<List<XtreamCategory>>,
    selectedCategoryIndex: MutableIntState,
    focusedCategoryType: MutableState<SeriesCategoryType>,
    focusedCategoryIndex: MutableIntState,
    categoryFocusRequest: MutableIntState
) {
    action()
    requestCategoryFocus(
        showOverlay,
        selectedCategoryType,
        visibleCategories,
        selectedCategoryIndex,
        focusedCategoryType,
        focusedCategoryIndex,
        categoryFocusRequest
    )
}

/**
 * Stores it into the flag.
 */
internal fun onSeriesFocusFlag(
    returnFocusTarget: MutableState<Boolean>,
    it: Boolean
) =
    setPendingRequest(returnFocusTarget, it)

/**
 * Clears the flag.
 */
internal fun onClearFlag(it: MutableState<Boolean>) =
    setPendingFocusFlag(it, false)

private fun readBooleanState(state: MutableState<Boolean>): Boolean = state.value

private fun writeBooleanState(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

/**
 * Does nothing and returns Unit.
 */
internal fun noOp() = Unit

/**
 * Uses isFocused, not hasFocus, so the flag is false while only a child holds focus.
 */
private fun onFocusChanged(focusedState: MutableState<Boolean>, it: FocusState) {
    writeBooleanState(focusedState, it.isFocused)
}

/**
 * Cancels all four directions, so D-pad keys cannot move focus out of the node that uses these
 * properties.
 */
private fun configureFocusProperties(`focusProperties`: FocusProperties) {
    `focusProperties`.left = FocusRequester.Cancel
    `focusProperties`.right = FocusRequester.Cancel
    `focusProperties`.up = FocusRequester.Cancel
    `focusProperties`.down = FocusRequester.Cancel
}

/**
 * Calls the action once, synchronously.
 */
internal fun onFocusedAction(action: () -> Unit) {
    action()
}

// Reads and writes of the screen states, named after what each state holds.

private fun seriesListState(state: State<List<XtreamSeries>>): List<XtreamSeries> = state.value

/**
 * Returns the current value.
 */
private fun selectedSeriesIdState(state: MutableState<Int?>): Int? = state.value

private fun setSeriesFocusRequested(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * In showRoomSeriesIfReady these receive lastFocusedCategorySection and lastFocusedCategoryIndex.
 */
private fun setCategoryType(state: MutableState<SeriesCategoryType>, type: SeriesCategoryType) {
    state.value = type
}

private fun setCategoryIndex(state: MutableIntState, index: Int) {
    state.intValue = index
}

/**
 * In showRoomSeriesIfReady these receive categoryFocusTargetSection and categoryFocusTargetIndex.
 */
private fun setSubCategoryType(state: MutableState<SeriesCategoryType>, type: SeriesCategoryType) {
    state.value = type
}

private fun setSubCategoryIndex(state: MutableIntState, index: Int) {
    state.intValue = index
}

private fun setDetailIndex(state: MutableIntState, index: Int) {
    state.intValue = index
}

/**
 * The accessors from here on read or write one state each; the callbacks above use them.
 */
private fun readReopenSeriesFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setReopenSeriesFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSelectedSeries(state: MutableState<XtreamSeries?>): XtreamSeries? = state.value

private fun setActorPageFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readDetailIndex(state: MutableIntState): Int = state.intValue

private fun setSelectedSeriesRetry(state: MutableIntState, value: Int) {
    state.intValue = value
}

/**
 * Here and below, the same counter is incremented by onSeriesOpenRequested and onContentAreaFocus.
 */
private fun readDetailRetryCount(state: MutableIntState): Int = state.intValue

private fun setDetailRetryCount(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setSearchQueryValue(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setCategoryIndexState(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setSeriesPanelFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSearchOpen(state: MutableState<Boolean>): Boolean = state.value

private fun readPendingFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setPendingFocusFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSearchCounter(state: MutableIntState): Int = state.intValue

private fun setSearchCounter(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun readFocusGuard(state: MutableState<Boolean>): Boolean = state.value

private fun setFocusGuard(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSeriesList(state: State<List<XtreamSeries>>): List<XtreamSeries> = state.value

private fun setSelectedSection(state: MutableState<SeriesCategoryType>, value: SeriesCategoryType) {
    state.value = value
}

private fun setSelectedMenuIndex(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun readCategoryMenuIndex(state: State<List<XtreamCategory>>): List<XtreamCategory> = state.value

private fun readSavedCategoryIndex(state: MutableState<Int?>): Int? = state.value

private fun readSavedSeriesIndex(state: MutableState<Int?>): Int? = state.value

/**
 * Holds the id of the latest IPTV category request; onCategoryClicked increments it.
 */
private fun readCategoryRequestCount(state: MutableIntState): Int = state.intValue

private fun setCategoryRequestCount(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setSelectedSeriesIdValue(state: MutableState<Int?>, value: Int?) {
    state.value = value
}

private fun setSelectedSeriesId(state: MutableState<Int?>, value: Int) {
    state.value = value
}

private fun setRequestFocusFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setSearchFocused(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setCategoryFocused(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setContentFocused(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setPanelFocused(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setDetailFocused(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setActorFocused(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setBackFocused(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setFilterFocused(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setFocusRequester(state: MutableState<FocusRequester?>, value: FocusRequester) {
    state.value = value
}

private fun setPendingRequest(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setReturnTarget(state: MutableState<FocusRequester?>, value: FocusRequester) {
    state.value = value
}

/**
 * Number of Room rows read per page of the All section.
 */
private const val SERIES_ALL_PAGE_SIZE = 240
/**
 * With a page size of 240, the next page starts once index 200 is selected.
 */
private const val SERIES_PAGE_PREFETCH_DISTANCE = 40
/**
 * Cap on search hits, used both for the instant in-memory matches and for the Room query.
 */
private const val SERIES_SEARCH_RESULT_LIMIT = 200
/**
 * A new keystroke restarts the search effect, which cancels this delay, so Room is queried only
 * after 350 ms without a change.
 */
private const val SERIES_SEARCH_DEBOUNCE_MS = 350L

/**
 * The series section: the side menu, the categories (recent, favourites, all and the provider's
 * categories, with the search box) and the grid of posters. OK on a poster opens its detail
 * (seasons, episodes and the player), a long OK toggles the favourite. The navigation (section,
 * category and focused series) is kept per playlist in SeriesViewModel and SeriesNavigationStorage,
 * so the section reopens where it was left. An actor of the detail opens the actor's page.
 */
@Composable
fun SeriesScreen(
    playlist: Playlist?,
    viewModel: SeriesViewModel,
    catalogRepository: DomCatalogRepository,
    isParentalLocked: MutableState<Boolean>,
    onBackClick: () -> Unit,
    onNavigateLive: () -> Unit = {},
    onNavigateMovies: () -> Unit = {},
    onNavigateRadios: () -> Unit = {},
    onNavigateSettings: () -> Unit = {},
    onParentalClick: () -> Unit = {},
    onExitRequest: () -> Unit = {},
    seriesRepository: SeriesRepository = remember { SeriesRepository() },
) {
    // Without a playlist only a message and a back handler are shown; the return comes before any
    // state is created.
    val context = LocalContext.current
    val language = LocalDomLanguageController.current.language
    if (playlist == null) {
        BackHandler(onBack = onBackClick)
        Box(Modifier.fillMaxSize().background(Color(0xFF05080F)), contentAlignment = Alignment.Center) {
            Text(domText(language, DomTextKey.NO_ACTIVE_PLAYLIST), color = Color.White, fontSize = 18.sp)
        }
        return
    }
    val scope = rememberCoroutineScope()
    // All per-playlist state below is keyed on this value, so switching playlist starts from fresh
    // state.
    val playlistStateKey = remember(playlist) { domCacheKey(playlist) }
    // Loaded once per playlist; its section and category index seed the view model state below.
    val storedNavigation = remember(playlistStateKey) { SeriesNavigationStorage.load(context, playlist) }
    // The view model state for this playlist is created with a default built from the stored
    // navigation, and collectAsState recomposes the screen on each change.
    val uiStateState = remember(playlistStateKey) {
        viewModel.stateFor(
            playlistStateKey,
            SeriesScreenUiState(
                activeSection = storedNavigation.activeSection,
                selectedCategoryIndex = storedNavigation.selectedCategoryIndex
            )
        )
    }.collectAsState()
    val uiState = readUiState(uiStateState)
    // Read once per playlist. It seeds the lists so that returning to the screen shows the last
    // content before any load finishes.
    val memory = remember(playlistStateKey) { viewModel.memorySnapshotFor(playlistStateKey) }

    // The provider's categories, the series of the shown section, the loaded pages of ALL, the
    // search hits, and the favourite and recent series of this playlist.
    val categories = remember(playlistStateKey) { mutableStateListOf<XtreamCategory>().apply { addAll(memory.categories) } }
    // The series of the section being shown. The helpers clear and refill it in place.
    val currentSeriesSource = remember(playlistStateKey) { mutableStateListOf<XtreamSeries>().apply { addAll(memory.currentSeries) } }
    // The pages of the All section loaded so far, in load order.
    val allSeries = remember(playlistStateKey) { mutableStateListOf<XtreamSeries>().apply { addAll(memory.allSeries) } }
    // Filled only by the search effect; displayedSeries uses it while the query is not blank.
    val filteredNameSeries = remember(playlistStateKey) { mutableStateListOf<XtreamSeries>() }
    val favoriteSeries = remember(playlistStateKey) { mutableStateListOf<XtreamSeries>() }
    // Kept apart from the ordered favourite list so membership tests are quick; the first effect
    // merges the two.
    val favoriteSeriesIds = remember(playlistStateKey) { mutableStateOf<Set<Int>>(emptySet()) }
    val recentSeries = remember(playlistStateKey) { mutableStateListOf<XtreamSeries>() }
    // Not keyed on the playlist, so it survives a playlist change.
    val isSearching = remember { mutableStateOf(false) }

    // Loaded once per playlist; a visibility change elsewhere is only picked up after the key
    // changes.
    val hiddenSeriesCategoryIds = remember(playlistStateKey) {
        DomCategoryVisibilityStorage.load(context, playlist, DomCategoryVisibilitySection.SERIES)
    }
    // Also keyed on the storage revision, so reordering categories elsewhere reloads the order
    // here.
    val categoryOrderIds = remember(playlistStateKey, DomCategoryOrderStorage.revision) {
        DomCategoryOrderStorage.load(context, playlist, DomCategoryOrderSection.SERIES)
    }
    // Recomputed when the categories or the lock flag change.
    val parentalPolicy = remember(playlistStateKey) { derivedStateOf { categories.parentalPolicy(isParentalLocked) } }
    // Rebuilt when the hidden ids or the order change, and recomputed when the policy or the
    // categories change.
    val visibleCategories = remember(playlistStateKey, hiddenSeriesCategoryIds, categoryOrderIds) {
        derivedStateOf { categories.visibleCategories(hiddenSeriesCategoryIds, categoryOrderIds, parentalPolicy) }
    }
    // Reads uiStateState.value inside the derived state, not the uiState captured here. The
    // remember key is only the playlist, so a captured query would never change.
    val displayedSeries = remember(playlistStateKey) {
        derivedStateOf { currentSeriesSource.filteredSeries(uiStateState.value.searchQuery, filteredNameSeries, parentalPolicy) }
    }
    // Recomputed on each composition from the current query.
    val normalizedSearchQuery = normalizeActorSeriesSearchText(uiState.searchQuery)

    // Focus and navigation states shared with the helpers above.
    val activatedSeriesId = remember(playlistStateKey) { mutableStateOf(storedNavigation.focusedSeriesId.takeIf { it > 0 }) }
    // When set to true, the effect below turns it into a grid focus request.
    val shouldFocusFirstSeries = remember(playlistStateKey) { mutableStateOf(false) }
    // The section and menu position last focused in the category panel; the sidebar and the grid
    // return focus there.
    val lastFocusedCategorySection = remember(playlistStateKey) { mutableStateOf(uiState.activeSection) }
    val lastFocusedCategoryIndex = remember(playlistStateKey) { mutableIntStateOf(0) }
    // Where the category panel should put focus when it restores focus.
    val categoryFocusTargetSection = remember(playlistStateKey) { mutableStateOf(uiState.activeSection) }
    val categoryFocusTargetIndex = remember(playlistStateKey) { mutableIntStateOf(0) }
    // The id of the latest IPTV category request.
    val categoryLoadRequest = remember(playlistStateKey) { mutableIntStateOf(0) }
    // Counters that the category panel, the grid and the search box observe; each increment is one
    // request.
    val categoryFocusRestoreRequest = remember { mutableIntStateOf(0) }
    val categoryFocusPending = remember { mutableStateOf(false) }
    val seriesFocusRequest = remember { mutableIntStateOf(0) }
    val searchFocusRequest = remember { mutableIntStateOf(0) }
    val searchEditing = remember { mutableStateOf(false) }
    // The category panel waits for this flag before restoring focus, so it does not focus a
    // default entry too early.
    val navigationRestored = remember(playlistStateKey) { mutableStateOf(false) }
    val gridHasFocus = remember { mutableStateOf(false) }

    // Detail and actor page, drawn in place of the browsing screen.
    val selectedSeries = remember(playlistStateKey) { mutableStateOf<XtreamSeries?>(null) }
    val episodesLoading = remember { mutableStateOf(false) }
    val actorMember = remember(playlistStateKey) { mutableStateOf<CastMember?>(null) }
    val returnSeries = remember(playlistStateKey) { mutableStateOf<XtreamSeries?>(null) }
    val actorSeries = remember(playlistStateKey) { mutableStateOf<List<XtreamSeries>>(emptyList()) }
    val actorSearchToken = remember { mutableIntStateOf(0) }
    val actorCentralSearchToken = remember { mutableIntStateOf(0) }
    val detailRequestToken = remember { mutableIntStateOf(0) }
    val browseRequestToken = remember { mutableIntStateOf(0) }
    val actorPageLoading = remember { mutableStateOf(false) }
    // The actor page is drawn only while this flag is set and actorMember is non-null.
    val actorPageOpen = remember(playlistStateKey) { mutableStateOf(false) }
    val actorQuery = remember { mutableStateOf("") }
    val actorRequestToken = remember { mutableIntStateOf(0) }
    val actorCentralSearchLoading = remember { mutableStateOf(false) }

    // Side menu.
    val menuExpanded = remember { mutableStateOf(false) }
    // Animates between 72 dp collapsed and 200 dp expanded.
    val sideBarWidth = animateDpAsState(if (menuExpanded.value) 200.dp else 72.dp, label = "seriesSideBarWidth")
    // Indexes 0 to 7 follow the sidebar order: home, live, movies, series, radios, lock, settings,
    // exit.
    val sideFocus = remember { List(8) { mutableStateOf(false) } }
    val sideRequesters = remember { List(8) { FocusRequester() } }
    val allCategoryFocusRequester = remember { FocusRequester() }
    val gridFocusRequester = remember { FocusRequester() }

    // The focused id is the series at the selected index, else the activated id, else -1. The
    // function is recreated on each composition, so it uses the latest composed uiState.
    fun saveNavigation() {
        val focusedId = displayedSeries.value.getOrNull(uiState.selectedSeriesIndex)?.series_id ?: activatedSeriesId.value ?: -1
        SeriesNavigationStorage.save(
            context.applicationContext,
            playlist,
            SeriesNavigationSnapshot(uiState.activeSection, uiState.selectedCategoryIndex, focusedId)
        )
    }

    // First opening of the section for this playlist: favourites and recent, then the section
    // saved last time from Room; with an empty Room the provider's catalogue is read and stored.
    LaunchedEffect(playlistStateKey) {
        // Both lists are loaded on the IO dispatcher in one step.
        val stored = withContext(Dispatchers.IO) {
            PlaylistStorage.loadFavoriteSeries(context, playlist) to PlaylistStorage.loadRecentSeries(context, playlist)
        }
        favoriteSeries.clear()
        favoriteSeries.addAll(stored.first.distinctBy { it.series_id })
        // The stored ids are merged with the ids of the stored list, so every series in the list
        // counts as a favourite. Example: ids {1, 2} and list ids [2, 3] give {1, 2, 3}.
        favoriteSeriesIds.value = withContext(Dispatchers.IO) { PlaylistStorage.loadFavoriteSeriesIds(context, playlist) } +
            favoriteSeries.map { it.series_id }
        recentSeries.clear()
        recentSeries.addAll(stored.second.distinctBy { it.series_id })

        // The effect captured uiState from the composition that launched it, so these are the
        // values from when the playlist opened.
        val shownFromRoom = showRoomSeriesIfReady(
            catalogRepository, categories, hiddenSeriesCategoryIds, categoryOrderIds, viewModel, playlistStateKey,
            uiState.activeSection, recentSeries, favoriteSeries, uiState.selectedCategoryIndex, allSeries, isParentalLocked,
            uiState.selectedSeriesIndex, currentSeriesSource, normalizedSearchQuery, displayedSeries, activatedSeriesId,
            shouldFocusFirstSeries, lastFocusedCategorySection, lastFocusedCategoryIndex, SERIES_ALL_PAGE_SIZE,
            categoryFocusTargetSection, categoryFocusTargetIndex, playlist, forceRefresh = false
        )
        // Room had nothing usable, so the provider's categories are fetched and All is loaded
        // progressively. A failed category request gives an empty list.
        if (!shownFromRoom) {
            viewModel.setLoading(playlistStateKey, true)
            val providerCategories = runCatching { seriesRepository.getCategories(playlist) }.getOrDefault(emptyList())
            categories.clear()
            categories.addAll(providerCategories)
            viewModel.setActiveSection(playlistStateKey, SeriesCategoryType.ALL)
            viewModel.setSelectedCategoryIndex(playlistStateKey, 0)
            loadAllSeriesProgressively(
                viewModel, playlistStateKey, allSeries, playlist, context, categories, catalogRepository, seriesRepository,
                uiState.seriesSectionTotal, language, SERIES_ALL_PAGE_SIZE, 0, currentSeriesSource, normalizedSearchQuery,
                displayedSeries, activatedSeriesId, shouldFocusFirstSeries, SeriesCategoryType.ALL, 0
            )
        }
        // For an IPTV section the raw index is mapped to its menu position, and -1 is raised to 0
        // so focus lands on the first category.
        if (uiState.activeSection == SeriesCategoryType.IPTV_CATEGORY) {
            val menuIndex = menuCategoryIndexForRawIndex(categories, visibleCategories.value, uiState.selectedCategoryIndex)
            categoryFocusTargetSection.value = SeriesCategoryType.IPTV_CATEGORY
            categoryFocusTargetIndex.intValue = menuIndex.coerceAtLeast(0)
        } else {
            categoryFocusTargetSection.value = uiState.activeSection
        }
        // The flag is set, then one frame passes, so the panels compose with the restored target
        // before any focus request arrives.
        navigationRestored.value = true
        withFrameNanos { }
        // Focus goes to the grid when there are series, otherwise to the category panel.
        if (displayedSeries.value.isNotEmpty()) seriesFocusRequest.intValue += 1 else categoryFocusRestoreRequest.intValue += 1
        // The catalogue is then brought up to date in the background.
        refreshSeriesSilently(
            viewModel, playlistStateKey, scope, uiState.activeSection, categories, uiState.selectedCategoryIndex,
            hiddenSeriesCategoryIds, categoryOrderIds, seriesRepository, catalogRepository, isParentalLocked,
            lastFocusedCategorySection, lastFocusedCategoryIndex, uiState.selectedSeriesIndex, currentSeriesSource,
            normalizedSearchQuery, displayedSeries, activatedSeriesId, shouldFocusFirstSeries, allSeries,
            categoryFocusTargetSection, categoryFocusTargetIndex, categoryLoadRequest, SERIES_ALL_PAGE_SIZE, playlist
        )
    }

    // Search over the series of the playlist: the loaded ones at once, then Room, debounced while
    // typing.
    LaunchedEffect(playlistStateKey, uiState.searchQuery) {
        // A new query cancels the running effect, together with its delay and Room search, and
        // starts over.
        val rawQuery = uiState.searchQuery.trim()
        // A blank query drops the hits, so displayedSeries goes back to the section's own list.
        if (rawQuery.isBlank()) {
            filteredNameSeries.clear()
            isSearching.value = false
            return@LaunchedEffect
        }
        val query = normalizeActorSeriesSearchText(rawQuery)
        filteredNameSeries.clear()
        // Immediate matches come from the series already in memory. Room is searched only after
        // the debounce.
        filteredNameSeries.addAll(initialMatches(allSeries.toList() + currentSeriesSource.toList(), SERIES_SEARCH_RESULT_LIMIT, rawQuery, query))
        isSearching.value = true
        delay(SERIES_SEARCH_DEBOUNCE_MS)
        val found = withContext(Dispatchers.IO) {
            matchingSeries(catalogRepository, playlist, rawQuery, SERIES_SEARCH_RESULT_LIMIT, query)
        }
        // The Room result replaces the immediate matches entirely.
        filteredNameSeries.clear()
        filteredNameSeries.addAll(found)
        isSearching.value = false
        // The selection returns to the first hit once Room has answered.
        viewModel.setSelectedSeriesIndex(playlistStateKey, 0)
    }

    // A list shown with a focus request brings the focus into the grid.
    LaunchedEffect(shouldFocusFirstSeries.value) {
        // The flag is reset, so the next true value launches the effect again.
        if (!shouldFocusFirstSeries.value) return@LaunchedEffect
        shouldFocusFirstSeries.value = false
        seriesFocusRequest.intValue += 1
    }

    // Captures the current section and selection, so a toggle in the favourites section re-shows
    // that list.
    val toggleFavorite: (XtreamSeries) -> Unit = { item ->
        onSeriesFavoriteItem(
            playlist, uiState.selectedSeriesIndex, favoriteSeries, context, uiState.activeSection, viewModel,
            playlistStateKey, favoriteSeriesIds, currentSeriesSource, normalizedSearchQuery, displayedSeries,
            activatedSeriesId, shouldFocusFirstSeries, categories, uiState.selectedCategoryIndex, allSeries, item
        )
    }

    // Read once, so the when below and its callbacks see the same pair.
    val series = selectedSeries.value
    val actor = actorMember.value
    // The actor page wins over the detail screen, and the detail screen wins over browsing.
    when {
        // openActorSeriesFromPage opens the picked series' detail and reopens the page flag; the
        // two assignments after it close the page behind the detail.
        actorPageOpen.value && actor != null -> ActorSeriesPage(
            actor = actor,
            originSeries = returnSeries.value,
            playlist = playlist,
            catalogRepository = catalogRepository,
            seriesRepository = seriesRepository,
            categories = categories,
            parentalPolicy = parentalPolicy.value,
            foundSeries = actorSeries,
            isLoading = actorPageLoading,
            onSeriesClick = { index, picked ->
                openActorSeriesFromPage(
                    parentalPolicy, actorSearchToken, actorPageOpen, actorQuery, actorRequestToken, playlist, recentSeries,
                    context, uiState.activeSection, uiState.selectedSeriesIndex, currentSeriesSource, normalizedSearchQuery,
                    viewModel, playlistStateKey, displayedSeries, activatedSeriesId, shouldFocusFirstSeries, categories,
                    uiState.selectedCategoryIndex, allSeries, selectedSeries, episodesLoading, picked, index
                )
                // The picked series opens in the detail; the actor page closes behind it.
                actorPageOpen.value = false
                actorMember.value = null
            },
            onBackClick = {
                onActorSeriesPageClose(
                    actorMember, returnSeries, actorPageOpen, parentalPolicy, selectedSeries, actorQuery,
                    actorRequestToken, actorCentralSearchLoading, actorSeries, episodesLoading, actorSearchToken,
                    actorCentralSearchToken, detailRequestToken
                )
            }
        )
        // Closing the detail clears the actor focus name, reselects the series if it is still
        // displayed, and asks the grid to take focus again.
        series != null -> SeriesDetailScreen(
            playlist = playlist,
            series = series,
            repository = seriesRepository,
            isFavorite = series.series_id in favoriteSeriesIds.value,
            onFavoriteToggle = { toggleFavorite(series) },
            onBack = {
                selectedSeries.value = null
                actorQuery.value = ""
                val index = displayedSeries.value.indexOfFirst { it.series_id == series.series_id }
                if (index >= 0) viewModel.setSelectedSeriesIndex(playlistStateKey, index)
                seriesFocusRequest.intValue += 1
            },
            actorFocusRestoreName = actorQuery.value,
            actorFocusRestoreRequest = actorRequestToken.intValue,
            onActorClick = { member ->
                onActorSelected(
                    selectedSeries, actorMember, returnSeries, actorSeries, actorSearchToken, actorCentralSearchToken,
                    detailRequestToken, browseRequestToken, actorPageLoading, actorPageOpen, member
                )
            }
        )
        else -> {
            // Registered only while browsing; onSearchBack chooses what Back does.
            BackHandler {
                onSearchBack(
                    { categoryFocusRestoreRequest.intValue += 1 },
                    uiState.searchQuery,
                    viewModel,
                    playlistStateKey,
                    {
                        saveNavigation()
                        onBackClick()
                    },
                    searchEditing,
                    categoryFocusPending,
                    searchFocusRequest
                )
            }
            // Sidebar, a 300 dp category panel, and the grid taking the remaining width.
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0xFF05080F))
            ) {
                // Moving right from the sidebar collapses it and sends focus to the category entry
                // that was focused last. The series entry only collapses the menu, because this
                // screen is already shown.
                SeriesSideBar(
                    sidebarWidth = readSideBarWidth(sideBarWidth),
                    menuExpanded = menuExpanded.value,
                    onMenuExpandedChange = { menuExpanded.value = it },
                    sidebarHomeFocusRequester = sideRequesters[0],
                    sidebarLiveFocusRequester = sideRequesters[1],
                    sidebarMoviesFocusRequester = sideRequesters[2],
                    sidebarSeriesFocusRequester = sideRequesters[3],
                    sidebarRadiosFocusRequester = sideRequesters[4],
                    sidebarLockFocusRequester = sideRequesters[5],
                    sidebarSettingsFocusRequester = sideRequesters[6],
                    sidebarExitFocusRequester = sideRequesters[7],
                    allCategoryFocusRequester = allCategoryFocusRequester,
                    homeFocused = sideFocus[0].value,
                    liveFocused = sideFocus[1].value,
                    moviesFocused = sideFocus[2].value,
                    seriesFocused = sideFocus[3].value,
                    radiosFocused = sideFocus[4].value,
                    lockFocused = sideFocus[5].value,
                    settingsFocused = sideFocus[6].value,
                    exitFocused = sideFocus[7].value,
                    onHomeFocusChanged = { sideFocus[0].value = it },
                    onLiveFocusChanged = { sideFocus[1].value = it },
                    onMoviesFocusChanged = { sideFocus[2].value = it },
                    onSeriesFocusChanged = { sideFocus[3].value = it },
                    onRadiosFocusChanged = { sideFocus[4].value = it },
                    onLockFocusChanged = { sideFocus[5].value = it },
                    onSettingsFocusChanged = { sideFocus[6].value = it },
                    onExitFocusChanged = { sideFocus[7].value = it },
                    isParentalLocked = isParentalLocked.value,
                    onParentalClick = onParentalClick,
                    onMoveRight = {
                        menuExpanded.value = false
                        onRequestCategoryFocus(
                            categoryFocusPending, lastFocusedCategorySection, visibleCategories, lastFocusedCategoryIndex,
                            categoryFocusTargetSection, categoryFocusTargetIndex, categoryFocusRestoreRequest
                        )
                    },
                    onNavigateHome = {
                        saveNavigation()
                        onBackClick()
                    },
                    onNavigateLive = {
                        saveNavigation()
                        onNavigateLive()
                    },
                    onNavigateMovies = {
                        saveNavigation()
                        onNavigateMovies()
                    },
                    onNavigateSeries = { menuExpanded.value = false },
                    onNavigateRadios = {
                        saveNavigation()
                        onNavigateRadios()
                    },
                    onNavigateSettings = {
                        saveNavigation()
                        onNavigateSettings()
                    },
                    onExitRequest = onExitRequest
                )
                // The panel works with menu positions. Its selected index is mapped from the raw
                // index for the IPTV section, and every other section uses 0. The loading flag is
                // raised before an All or IPTV load and lowered after recent or favourites, which
                // load synchronously.
                SeriesCategoryPanel(
                    modifier = Modifier
                        .width(300.dp)
                        .padding(vertical = 12.dp),
                    categories = visibleCategories.value,
                    categoryCounts = uiState.categoryCounts,
                    activeSection = uiState.activeSection,
                    selectedCategoryIndex = if (uiState.activeSection == SeriesCategoryType.IPTV_CATEGORY) {
                        // A category that is no longer in the menu maps to -1.
                        menuCategoryIndexForRawIndex(categories, visibleCategories.value, uiState.selectedCategoryIndex)
                    } else {
                        0
                    },
                    listState = rememberLazyListState(),
                    recentCount = recentSeries.size,
                    favoritesCount = favoriteSeries.size,
                    allCount = uiState.seriesSectionTotal,
                    searchQuery = uiState.searchQuery,
                    onSearchQueryChange = { text -> onSearchQueryChanged(viewModel, playlistStateKey, text) },
                    onSectionFocused = { section, index ->
                        lastFocusedCategorySection.value = section
                        lastFocusedCategoryIndex.intValue = index
                    },
                    onSectionSelected = { section, menuIndex ->
                        if (section == SeriesCategoryType.ALL || section == SeriesCategoryType.IPTV_CATEGORY) {
                            // Set before the click is handled, so the spinner shows while the load
                            // coroutine runs.
                            viewModel.setLoading(playlistStateKey, true)
                        }
                        onCategoryClicked(
                            categories, uiState.searchQuery, viewModel, playlistStateKey, playlist, recentSeries,
                            favoriteSeries, scope, visibleCategories, context, activatedSeriesId, activatedSeriesId,
                            categoryFocusPending, categoryFocusTargetSection, categoryFocusTargetIndex,
                            categoryFocusRestoreRequest, 0, currentSeriesSource, "", displayedSeries, shouldFocusFirstSeries,
                            section, uiState.selectedCategoryIndex, allSeries, catalogRepository, seriesRepository,
                            uiState.seriesSectionTotal, language, SERIES_ALL_PAGE_SIZE, categoryLoadRequest, section, menuIndex
                        )
                        if (section == SeriesCategoryType.RECENT || section == SeriesCategoryType.FAVORITES) {
                            // Recent and favourites were shown synchronously inside
                            // onCategoryClicked, so loading ends at once.
                            viewModel.setLoading(playlistStateKey, false)
                        }
                    },
                    allFocusRequester = allCategoryFocusRequester,
                    leftMenuFocusRequester = sideRequesters[3],
                    rightContentFocusRequester = gridFocusRequester,
                    onMoveRightToContent = {
                        if (displayedSeries.value.isNotEmpty()) seriesFocusRequest.intValue += 1
                    },
                    searchFocusRequest = searchFocusRequest.intValue,
                    focusRestoreRequest = categoryFocusRestoreRequest.intValue,
                    focusRestorationReady = navigationRestored.value,
                    focusTargetSection = categoryFocusTargetSection.value,
                    focusTargetCategoryIndex = categoryFocusTargetIndex.intValue
                )
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .padding(start = 8.dp, top = 12.dp, end = 8.dp, bottom = 12.dp)
                ) {
                    // Read once, so the grid, its focus flag and the empty text agree.
                    val shownSeries = displayedSeries.value
                    SeriesGridPanel(
                        playlistCacheKey = playlistStateKey,
                        series = shownSeries,
                        selectedSeries = uiState.selectedSeriesIndex,
                        onSeriesSelected = { index ->
                            onSeriesIndexSelected(
                                viewModel, playlistStateKey, displayedSeries, activatedSeriesId, playlist,
                                uiState.activeSection, uiState.searchQuery, uiState.isLoading, uiState.isLoadingMoreAllSeries,
                                SERIES_PAGE_PREFETCH_DISTANCE, scope, catalogRepository, SERIES_ALL_PAGE_SIZE, allSeries,
                                currentSeriesSource, categories, uiState.selectedCategoryIndex, index
                            )
                        },
                        firstSeriesFocusRequester = gridFocusRequester,
                        seriesFocusRequest = seriesFocusRequest.intValue,
                        focusEnabled = shownSeries.isNotEmpty(),
                        onGridFocusChange = { focused ->
                            gridHasFocus.value = focused
                            onContentFocusSaved(playlist, context, focused)
                        },
                        onSeriesClick = { item ->
                            if (!parentalPolicy.value.allows(item.category_id)) {
                                // A blocked series shows a short message and is not opened.
                                Toast.makeText(context, domText(language, DomTextKey.PROTECTED_CONTENT), Toast.LENGTH_SHORT).show()
                            } else {
                                onSeriesItemSelected(
                                    viewModel, playlistStateKey, activatedSeriesId, displayedSeries, playlist, recentSeries,
                                    context, uiState.activeSection, uiState.selectedSeriesIndex, currentSeriesSource,
                                    normalizedSearchQuery, shouldFocusFirstSeries, categories, uiState.selectedCategoryIndex,
                                    allSeries, parentalPolicy, selectedSeries, item
                                )
                                // Saved after the selection so the stored navigation includes the
                                // opened series.
                                saveNavigation()
                            }
                        },
                        onSeriesLongClick = toggleFavorite,
                        onMoveLeftToCategories = {
                            onRequestCategoryFocus(
                                categoryFocusPending, lastFocusedCategorySection, visibleCategories, lastFocusedCategoryIndex,
                                categoryFocusTargetSection, categoryFocusTargetIndex, categoryFocusRestoreRequest
                            )
                        }
                    )
                    // Loading or searching hides the text, and so does a non-empty grid. After
                    // that the order is: no search results, no favourites, no recents, then the
                    // load error or a generic message.
                    val emptyText = when {
                        uiState.isLoading || isSearching.value -> null
                        shownSeries.isNotEmpty() -> null
                        uiState.searchQuery.isNotBlank() -> domText(language, DomTextKey.NO_SERIES_SEARCH_RESULTS)
                        uiState.activeSection == SeriesCategoryType.FAVORITES -> domText(language, DomTextKey.NO_FAVORITE_SERIES)
                        uiState.activeSection == SeriesCategoryType.RECENT -> domText(language, DomTextKey.NO_RECENT_SERIES)
                        else -> uiState.error ?: domText(language, DomTextKey.NO_SERIES_AVAILABLE)
                    }
                    // The spinner is shown instead of the empty text while a load or a search is
                    // running.
                    if (uiState.isLoading || isSearching.value) {
                        Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                            CircularProgressIndicator(Modifier.size(36.dp), color = domSeries)
                            Spacer(Modifier.height(10.dp))
                            Text(domText(language, DomTextKey.LOADING_SERIES), color = Color.White.copy(alpha = 0.75f), fontSize = 14.sp)
                        }
                    } else if (emptyText != null) {
                        Text(emptyText, modifier = Modifier.align(Alignment.Center), color = Color.White.copy(alpha = 0.7f), fontSize = 16.sp)
                    }
                }
            }
        }
    }
}
