/*
 * Refreshes the movie catalog of the current playlist without leaving the active section. The
 * fetch runs on Dispatchers.IO. Afterwards the full network category list replaces categories, the
 * counts and the section total go to the view model, and the section that was active before the
 * refresh decides what reloads. ALL reloads its first page at no less than the current grid size.
 * An IPTV category is found again by id and mapped from its raw position to a menu position, and a
 * category that cannot be restored falls back to ALL. The memory snapshot is written last, and
 * refreshSucceeded is set only after all of it.
 */
package com.miberix.miberix

import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

/**
 * Every state holder is written in place rather than returned. Only the two repository calls
 * switch to Dispatchers.IO, so all writes to the snapshot lists and states happen on the caller's
 * context once withContext returns.
 */
internal suspend fun refreshMoviesCatalog(
    activeSection: MovieCategoryType, categories: SnapshotStateList<XtreamCategory>, selectedCategoryIndex: Int, viewModel: MoviesViewModel, playlistStateKey: String, hiddenMovieCategoryIds: Set<String>, categoryOrderIds: List<String>, currentMoviesSource: SnapshotStateList<XtreamMovie>, allMoviesPageSize: Int,
    currentPlaylist: Playlist, allMovies: SnapshotStateList<XtreamMovie>, refreshSucceeded: Ref.BooleanRef, moviesRepository: MoviesRepository, catalogRepository: DomCatalogRepository, isParentalLocked: MutableState<Boolean>, lastIptvCategoryIndex: MutableIntState, lastFocusedCategorySection: MutableState<MovieCategoryType>, lastFocusedCategoryIndex: MutableIntState,
    categoryFocusTargetSection: MutableState<MovieCategoryType>, categoryFocusTargetIndex: MutableIntState, selectedMovie: Int, lastFocusedMovieStreamId: MutableState<Int>, displayedMovies: State<List<XtreamMovie>>, activatedMovieStreamId: MutableState<Int>, shouldFocusFirstMovie: MutableState<Boolean>
    ) {
        // Captured before the category list is replaced below, so the selected index still points
        // into the old list.
        val previousSection = activeSection
        // For IPTV_CATEGORY the id comes from the selected index. An index outside the old list
        // makes getOrNull return null, and the id then comes from the view model's memory
        // snapshot, which every other section reads directly.
        val previousCategoryId = when (previousSection) {
            MovieCategoryType.IPTV_CATEGORY -> categories.getOrNull(selectedCategoryIndex)?.category_id ?: viewModel.memorySnapshotFor(playlistStateKey).activeCategoryId
            else -> viewModel.memorySnapshotFor(playlistStateKey).activeCategoryId
        }
        // The whole refresh result is computed on Dispatchers.IO, and execution resumes on the
        // caller's context before any list or state is touched.
        val result = withContext(Dispatchers.IO) {
            refreshResult(moviesRepository, currentPlaylist, catalogRepository)
        }
        // An incomplete refresh leaves every list and the view model untouched, and
        // refreshSucceeded keeps its value.
        if (!result.completed) return

        // A server answer with no categories keeps the current list instead of emptying the menu.
        val networkCategories = result.categories.toList().ifEmpty { categories.toList() }
        // Menu positions index into reconciledCategories, while raw positions index into
        // networkCategories; the two are converted with the helpers below.
        val reconciledCategories = parentalPolicyFor(isParentalLocked, networkCategories)
            .filterCategories(visibleOrderedCategoryMenu(networkCategories, hiddenMovieCategoryIds, categoryOrderIds))
        // The shared list holds the full network list, not the filtered menu.
        categories.clear()
        // After this, categories holds networkCategories in the same order, so a raw index found
        // in networkCategories is also a valid index into categories.
        categories.addAll(networkCategories)
        // Counts and the server total are stored on every completed refresh, before and regardless
        // of which section branch runs below.
        viewModel.setCategoryCounts(playlistStateKey, result.categoryCounts)
        viewModel.setMovieSectionTotal(playlistStateKey, result.serverItemCount)

        // Category id stored with the memory snapshot; updated when the IPTV selection moves
        var memoryCategoryId = previousCategoryId
        // The branch follows the section captured at the start. RECENT and FAVORITES only receive
        // the new categories and counts written above.
        when (previousSection) {
            MovieCategoryType.RECENT, MovieCategoryType.FAVORITES -> Unit
            MovieCategoryType.ALL -> {
                // Reloads at least as many items as are shown now, so the grid does not shrink:
                // page size 50 with 120 shown loads 120.
                val pageSize = allMoviesPageSize.coerceAtLeast(currentMoviesSource.size)
                // The first page is requested with the enlarged pageSize computed above, while
                // allMoviesPageSize is passed along as well.
                val first = loadFirstAllMoviesPage(allMoviesPageSize, catalogRepository, viewModel, playlistStateKey, allMovies, currentPlaylist, pageSize)
                // Every reload in this function passes markSeen = false and focusFirst = true,
                // together with the caller's original section and selected index.
                showMovies(selectedMovie, currentMoviesSource, viewModel, playlistStateKey, lastFocusedMovieStreamId, displayedMovies, activatedMovieStreamId, shouldFocusFirstMovie, activeSection, categories, selectedCategoryIndex, allMovies, first, markSeen = false, focusFirst = true)
            }
            MovieCategoryType.IPTV_CATEGORY -> {
                // rawIndex is the position of the old id in the new network list, or -1 when the
                // id is null or absent. For example, an old id now listed third by the server
                // gives rawIndex 2.
                val rawIndex = if (previousCategoryId != null) networkCategories.indexOfFirst { it.category_id == previousCategoryId } else -1
                // A missing raw index skips the mapping and gives -1. Otherwise the helper's
                // result is used as is, and the when below treats any negative value as having no
                // menu position.
                val currentMenuIndex = rawIndex.takeIf { it >= 0 }?.let { menuCategoryIndexForRawIndex(networkCategories, reconciledCategories, it) } ?: -1
                // If the previous category is still in the menu, keep it. If it still exists but
                // the menu has no position for it, or the menu is empty, use -1, which falls back
                // to ALL. If it is gone or no id was known, use the first menu entry.
                val menuIndex = when {
                    currentMenuIndex >= 0 -> currentMenuIndex
                    // Example: the old category is still at raw position 4, but the menu has no
                    // position for it, so currentMenuIndex is negative and menuIndex becomes -1.
                    rawIndex >= 0 || reconciledCategories.isEmpty() -> -1
                    else -> 0
                }
                // The branch below indexes reconciledCategories with menuIndex. A non-negative
                // result is therefore only expected when menuIndex is a real menu position, and -1
                // must map to a negative raw index to reach the ALL branch.
                val safeRawIndex = rawCategoryIndexForMenuIndex(networkCategories, reconciledCategories, menuIndex)
                if (safeRawIndex >= 0) {
                    // The category comes from the menu list. It is the same entry that
                    // safeRawIndex points to in the raw list, because safeRawIndex was derived
                    // from menuIndex.
                    val targetCategory = reconciledCategories[menuIndex]
                    val targetCategoryId = targetCategory.category_id
                    // The view model and the last IPTV index take the raw position, while the
                    // focus state takes the menu position.
                    viewModel.setSelectedCategoryIndex(playlistStateKey, safeRawIndex)
                    setLastIptvCategoryIndex(lastIptvCategoryIndex, safeRawIndex)
                    setLastFocusedCategorySection(lastFocusedCategorySection, MovieCategoryType.IPTV_CATEGORY)
                    setLastFocusedCategoryIndex(lastFocusedCategoryIndex, menuIndex)
                    setCategoryFocusTargetSection(categoryFocusTargetSection, MovieCategoryType.IPTV_CATEGORY)
                    setCategoryFocusTargetIndex(categoryFocusTargetIndex, menuIndex)
                    // The category's movies are fetched only after the selection and focus states
                    // have been written, so those states already name the target category while
                    // the fetch runs.
                    val targetMovies = withContext(Dispatchers.IO) {
                        refreshedCategoryMovies(catalogRepository, currentPlaylist, targetCategory)
                    }
                    // activeSection and the old selectedCategoryIndex are passed unchanged, and
                    // targetMovies carries the new content.
                    showMovies(selectedMovie, currentMoviesSource, viewModel, playlistStateKey, lastFocusedMovieStreamId, displayedMovies, activatedMovieStreamId, shouldFocusFirstMovie, activeSection, categories, selectedCategoryIndex, allMovies, targetMovies, markSeen = false, focusFirst = true)
                    // The snapshot records the id of the category actually shown. This differs
                    // from previousCategoryId when the old category was gone and the first menu
                    // entry was taken instead.
                    memoryCategoryId = targetCategoryId
                } else {
                    // With no usable category, the screen switches to ALL and the remembered
                    // category is cleared.
                    viewModel.setActiveSection(playlistStateKey, MovieCategoryType.ALL)
                    viewModel.setSelectedCategoryIndex(playlistStateKey, 0)
                    // -1 leaves no IPTV category recorded as the last one used.
                    setLastIptvCategoryIndex(lastIptvCategoryIndex, -1)
                    setLastFocusedCategorySection(lastFocusedCategorySection, MovieCategoryType.ALL)
                    setLastFocusedCategoryIndex(lastFocusedCategoryIndex, 0)
                    setCategoryFocusTargetSection(categoryFocusTargetSection, MovieCategoryType.ALL)
                    setCategoryFocusTargetIndex(categoryFocusTargetIndex, 0)
                    // The page size is the same enlarged size as in the ALL branch, so the ALL
                    // grid gets at least as many items as the category grid showed.
                    val pageSize = allMoviesPageSize.coerceAtLeast(currentMoviesSource.size)
                    val first = loadFirstAllMoviesPage(allMoviesPageSize, catalogRepository, viewModel, playlistStateKey, allMovies, currentPlaylist, pageSize)
                    showMovies(selectedMovie, currentMoviesSource, viewModel, playlistStateKey, lastFocusedMovieStreamId, displayedMovies, activatedMovieStreamId, shouldFocusFirstMovie, activeSection, categories, selectedCategoryIndex, allMovies, first, markSeen = false, focusFirst = true)
                    // Setting null here replaces previousCategoryId, so the snapshot no longer
                    // names a category that could not be restored.
                    memoryCategoryId = null
                }
            }
        }
        // RECENT and FAVORITES reach this point with their movie lists unchanged, so only the
        // categories change in the snapshot.
        viewModel.updateMemorySnapshot(playlistStateKey, categories.toList(), currentMoviesSource.toList(), allMovies.toList(), memoryCategoryId)
        // The flag is set only after the snapshot is written, so an exception thrown by any
        // earlier step leaves it unset.
        refreshSucceeded.element = true
        // Logs the server total and the inserted, updated and unchanged counts of this refresh
        // under the DOMPLAYER_MOVIES tag.
        Log.d("DOMPLAYER_MOVIES", "Actualisation incrementale terminee: serveur=${result.serverItemCount}, nouveaux=${result.insertedCount}, modifies=${result.updatedCount}, identiques=${result.unchangedCount}")
    }
