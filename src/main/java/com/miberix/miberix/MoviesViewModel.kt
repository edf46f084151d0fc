/*
 * Keeps movie screen state for each playlist key in a ViewModel. Each key gets its own
 * MutableStateFlow of MoviesUiState, created when first asked for and changed only through locked
 * read-modify-write steps, so concurrent callers don't lose updates. Loading the all-movies list
 * page by page needs three calls in order: tryStartNextAllMoviesPageLoad, then
 * completeNextAllMoviesPageLoad, then finishNextAllMoviesPageLoad. The in-flight flag blocks a
 * second page request until the last call. A separate map holds fetched lists, and a gate limits
 * background refreshes per key by an in-flight set and the time of the last success.
 */
package com.miberix.miberix

import androidx.lifecycle.ViewModel
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.ranges.coerceAtLeast

class MoviesViewModel : ViewModel() {
    /**
     * One flow per playlist key, so callers of stateFor keep seeing the same instance until the
     * key is cleared.
     */
    private val statesByPlaylist = ConcurrentHashMap<String, MutableStateFlow<MoviesUiState>>()

    private val memoryByPlaylist = ConcurrentHashMap<String, MoviesMemorySnapshot>()

    /**
     * Keys with a background refresh in progress; this set and lastSuccessfulRefreshByPlaylist are
     * guarded together by locking this set.
     */
    private val refreshingPlaylists = ConcurrentHashMap.newKeySet<String>()

    /**
     * Wall-clock millis of the last successful refresh per key; an absent key reads as 0, meaning
     * never refreshed.
     */
    private val lastSuccessfulRefreshByPlaylist = ConcurrentHashMap<String, Long>()

    /**
     * initialState applies only when the key has no flow yet; an existing flow is returned
     * unchanged and the argument is ignored.
     */
    fun stateFor(
        playlistKey: String,
        initialState: MoviesUiState = MoviesUiState()
    ): StateFlow<MoviesUiState> =
        mutableStateFor(playlistKey, initialState).asStateFlow()

    fun updateNavigation(
        playlistKey: String,
        activeSection: MovieCategoryType,
        selectedCategoryIndex: Int,
        selectedMovieIndex: Int
    ) {
        // Indexes below zero are clamped, so -1 becomes 0; upper bounds are not checked here.
        mutateState(playlistKey) { current ->
            current.copy(
                activeSection = activeSection,
                selectedCategoryIndex = selectedCategoryIndex.coerceAtLeast(0),
                selectedMovieIndex = selectedMovieIndex.coerceAtLeast(0)
            )
        }
    }

    fun setActiveSection(playlistKey: String, activeSection: MovieCategoryType) {
        mutateState(playlistKey) { it.copy(activeSection = activeSection) }
    }

    fun setSelectedCategoryIndex(playlistKey: String, selectedCategoryIndex: Int) {
        mutateState(playlistKey) { it.copy(selectedCategoryIndex = selectedCategoryIndex.coerceAtLeast(0)) }
    }

    fun setSelectedMovieIndex(playlistKey: String, selectedMovieIndex: Int) {
        mutateState(playlistKey) { it.copy(selectedMovieIndex = selectedMovieIndex.coerceAtLeast(0)) }
    }

    fun updateSearchQuery(playlistKey: String, searchQuery: String) {
        mutateState(playlistKey) { it.copy(searchQuery = searchQuery) }
    }

    fun updateLoadState(playlistKey: String, isLoading: Boolean, error: String?) {
        mutateState(playlistKey) { it.copy(isLoading = isLoading, error = error) }
    }

    fun setLoading(playlistKey: String, isLoading: Boolean) {
        mutateState(playlistKey) { it.copy(isLoading = isLoading) }
    }

    fun setError(playlistKey: String, error: String?) {
        mutateState(playlistKey) { it.copy(error = error) }
    }

    fun setCategoryCounts(playlistKey: String, categoryCounts: Map<String, Int>) {
        mutateState(playlistKey) { it.copy(categoryCounts = categoryCounts) }
    }

    /**
     * Builds a new map that adds or replaces this one entry and leaves other categories' counts as
     * they were; a negative count becomes 0.
     */
    fun updateCategoryCount(playlistKey: String, categoryId: String, count: Int) {
        mutateState(playlistKey) { current ->
            current.copy(categoryCounts = current.categoryCounts + (categoryId to count.coerceAtLeast(0)))
        }
    }

    fun setMovieSectionTotal(playlistKey: String, totalCount: Int) {
        mutateState(playlistKey) { it.copy(movieSectionTotal = totalCount.coerceAtLeast(0)) }
    }

    /**
     * Paging restarts at offset 0; a total of 0 or less marks the list fully loaded at once, so
     * tryStartNextAllMoviesPageLoad will return null.
     */
    fun initializeAllMoviesPagination(playlistKey: String, totalCount: Int) {
        val safeTotalCount = totalCount.coerceAtLeast(0)
        mutateState(playlistKey) {
            it.copy(
                movieSectionTotal = safeTotalCount,
                allMoviesNextOffset = 0,
                allMoviesFullyLoaded = safeTotalCount <= 0,
                isLoadingMoreAllMovies = false
            )
        }
    }

    /**
     * A null totalCount keeps the stored total; fullyLoaded is taken as given, not derived from
     * the offset.
     */
    fun updateAllMoviesPagination(
        playlistKey: String,
        nextOffset: Int,
        fullyLoaded: Boolean,
        totalCount: Int? = null
    ) {
        mutateState(playlistKey) {
            it.copy(
                movieSectionTotal = totalCount?.coerceAtLeast(0) ?: it.movieSectionTotal,
                allMoviesNextOffset = nextOffset.coerceAtLeast(0),
                allMoviesFullyLoaded = fullyLoaded
            )
        }
    }

    fun markAllMoviesFullyLoaded(
        playlistKey: String,
        nextOffset: Int? = null,
        totalCount: Int? = null
    ) {
        mutateState(playlistKey) {
            it.copy(
                movieSectionTotal = totalCount?.coerceAtLeast(0) ?: it.movieSectionTotal,
                allMoviesNextOffset = nextOffset?.coerceAtLeast(0) ?: it.allMoviesNextOffset,
                allMoviesFullyLoaded = true
            )
        }
    }

    /**
     * Navigation, search, loading and error fields keep their values.
     */
    fun resetCatalogMetadata(playlistKey: String) {
        mutateState(playlistKey) {
            it.copy(
                categoryCounts = emptyMap(),
                movieSectionTotal = 0,
                allMoviesNextOffset = 0,
                allMoviesFullyLoaded = false,
                isLoadingMoreAllMovies = false
            )
        }
    }

    /**
     * Reads the offset and sets the in-flight flag in one locked step, so two concurrent callers
     * cannot both start the same page; null means a load is running or nothing is left.
     */
    fun tryStartNextAllMoviesPageLoad(playlistKey: String): Int? {
        val stateFlow = mutableStateFor(playlistKey)
        synchronized(stateFlow) {
            val current = stateFlow.value
            if (current.isLoadingMoreAllMovies || current.allMoviesFullyLoaded) return null
            stateFlow.value = current.copy(isLoadingMoreAllMovies = true)
            return current.allMoviesNextOffset
        }
    }

    /**
     * Example: offset 40 plus 20 rows against a total of 100 gives next offset 60, not fully
     * loaded; 0 rows, or reaching 100, marks it fully loaded. The in-flight flag stays set.
     */
    fun completeNextAllMoviesPageLoad(
        playlistKey: String,
        requestedOffset: Int,
        loadedRowCount: Int
    ) {
        val safeOffset = requestedOffset.coerceAtLeast(0)
        val safeLoadedRowCount = loadedRowCount.coerceAtLeast(0)
        mutateState(playlistKey) { current ->
            val nextOffset = safeOffset + safeLoadedRowCount
            current.copy(
                allMoviesNextOffset = nextOffset,
                allMoviesFullyLoaded = safeLoadedRowCount <= 0 || nextOffset >= current.movieSectionTotal
            )
        }
    }

    /**
     * Must follow every tryStartNextAllMoviesPageLoad that returned an offset, even when the load
     * failed, or no further page can ever start.
     */
    fun finishNextAllMoviesPageLoad(playlistKey: String) {
        mutateState(playlistKey) { it.copy(isLoadingMoreAllMovies = false) }
    }

    /**
     * Unknown keys get a fresh default snapshot that is not stored.
     */
    fun memorySnapshotFor(playlistKey: String): MoviesMemorySnapshot =
        memoryByPlaylist[playlistKey] ?: MoviesMemorySnapshot()

    /**
     * Null list arguments keep the stored lists, so one list can be updated alone;
     * activeCategoryId defaults to the stored value, and an explicit null clears it.
     */
    fun updateMemorySnapshot(
        playlistKey: String,
        categories: List<XtreamCategory>? = null,
        currentMovies: List<XtreamMovie>? = null,
        allMovies: List<XtreamMovie>? = null,
        activeCategoryId: String? = memoryByPlaylist[playlistKey]?.activeCategoryId
    ) {
        // Locking the map makes the read, copy and write one step against other snapshot updates.
        synchronized(memoryByPlaylist) {
            val current = memoryByPlaylist[playlistKey] ?: MoviesMemorySnapshot()
            memoryByPlaylist[playlistKey] = current.copy(
                categories = categories ?: current.categories,
                currentMovies = currentMovies ?: current.currentMovies,
                allMovies = allMovies ?: current.allMovies,
                activeCategoryId = activeCategoryId
            )
        }
    }

    /**
     * The default interval is 15 * 60 * 1000 = 900000 ms. A true result means this caller now owns
     * the refresh and must call finishBackgroundRefresh.
     */
    fun tryStartBackgroundRefresh(
        playlistKey: String,
        minimumIntervalMillis: Long = 15 * 60 * 1000L,
        force: Boolean = false
    ): Boolean {
        val now = System.currentTimeMillis()
        synchronized(refreshingPlaylists) {
            if (playlistKey in refreshingPlaylists) return false
            val lastRefresh = lastSuccessfulRefreshByPlaylist[playlistKey] ?: 0L
            // force skips only the interval check, not the in-flight check; a key with no success
            // yet (0) always passes. Example: a success 600000 ms ago is refused under the default
            // interval.
            if (!force && lastRefresh > 0L && now - lastRefresh < minimumIntervalMillis) return false
            refreshingPlaylists.add(playlistKey)
            return true
        }
    }

    /**
     * A failed refresh frees the slot but leaves the old timestamp, so the next start is still
     * judged against the previous success.
     */
    fun finishBackgroundRefresh(playlistKey: String, success: Boolean) {
        synchronized(refreshingPlaylists) {
            refreshingPlaylists.remove(playlistKey)
            if (success) {
                lastSuccessfulRefreshByPlaylist[playlistKey] = System.currentTimeMillis()
            }
        }
    }

    /**
     * A later stateFor call for this key creates a new flow, separate from any flow already handed
     * out.
     */
    fun clearPlaylist(playlistKey: String) {
        statesByPlaylist.remove(playlistKey)
        memoryByPlaylist.remove(playlistKey)
        refreshingPlaylists.remove(playlistKey)
        lastSuccessfulRefreshByPlaylist.remove(playlistKey)
    }

    fun clearAll() {
        statesByPlaylist.clear()
        memoryByPlaylist.clear()
        refreshingPlaylists.clear()
        lastSuccessfulRefreshByPlaylist.clear()
    }

    /**
     * Locks on the flow itself, the same monitor tryStartNextAllMoviesPageLoad uses, so all
     * changes for one key run one at a time.
     */
    private fun mutateState(
        playlistKey: String,
        transform: (MoviesUiState) -> MoviesUiState
    ) {
        val stateFlow = mutableStateFor(playlistKey)
        synchronized(stateFlow) {
            stateFlow.value = transform(stateFlow.value)
        }
    }

    /**
     * ConcurrentMap.getOrPut stores at most one flow per key, though the lambda may run and be
     * discarded under contention.
     */
    private fun mutableStateFor(
        playlistKey: String,
        initialState: MoviesUiState = MoviesUiState()
    ): MutableStateFlow<MoviesUiState> =
        statesByPlaylist.getOrPut(playlistKey) { MutableStateFlow(initialState) }
}
