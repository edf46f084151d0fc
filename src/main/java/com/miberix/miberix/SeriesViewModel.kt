/*
 * Keeps the series screen's UI state for each playlist key as a lazily created MutableStateFlow,
 * and every change goes through updateState, which locks that playlist's flow so each
 * read-copy-write is atomic. Beside it sit cached catalog snapshots and a background-refresh gate
 * that admits one refresh per playlist and throttles by the time of the last success. All-series
 * paging runs in a fixed order: tryStartNextAllSeriesPageLoad claims the load and returns an
 * offset, completeNextAllSeriesPageLoad advances it, and finishNextAllSeriesPageLoad releases the
 * claim. clearPlaylist and clearAll drop entries from all four maps.
 */
package com.miberix.miberix

import androidx.lifecycle.ViewModel
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SeriesViewModel : ViewModel() {

    private val statesByPlaylist = ConcurrentHashMap<String, MutableStateFlow<SeriesScreenUiState>>()
    /**
     * Holds the playlist keys whose background refresh has been started by
     * tryStartBackgroundRefresh and not yet ended by finishBackgroundRefresh.
     */
    private val refreshingPlaylists = ConcurrentHashMap.newKeySet<String>()
    /**
     * Wall-clock millis of the last successful refresh; a missing key is read as 0, meaning never
     * refreshed, so it is not throttled.
     */
    private val lastSuccessfulRefreshByPlaylist = ConcurrentHashMap<String, Long>()
    private val memorySnapshotsByPlaylist = ConcurrentHashMap<String, SeriesMemorySnapshot>()

    /**
     * initialState is used only when no flow exists yet for the key, and otherwise it is ignored.
     */
    fun stateFor(
        playlistKey: String,
        initialState: SeriesScreenUiState = SeriesScreenUiState()
    ): StateFlow<SeriesScreenUiState> = ensureState(playlistKey, initialState).asStateFlow()

    /**
     * An unknown key yields a fresh empty snapshot that is not stored in the map.
     */
    fun memorySnapshotFor(playlistKey: String): SeriesMemorySnapshot =
        memorySnapshotsByPlaylist[playlistKey] ?: SeriesMemorySnapshot()

    /**
     * A null list keeps the stored one, but activeCategoryId is assigned as given, so passing null
     * explicitly clears it; its default is the stored value, read when the call is made.
     */
    fun updateMemorySnapshot(
        playlistKey: String,
        categories: List<XtreamCategory>? = null,
        currentSeries: List<XtreamSeries>? = null,
        allSeries: List<XtreamSeries>? = null,
        activeCategoryId: String? = memorySnapshotsByPlaylist[playlistKey]?.activeCategoryId
    ) {
        // Locking the map object makes the read, copy and put atomic with respect to other calls
        // of this method.
        synchronized(memorySnapshotsByPlaylist) {
            val existing = memorySnapshotsByPlaylist[playlistKey] ?: SeriesMemorySnapshot()
            memorySnapshotsByPlaylist[playlistKey] = existing.copy(
                categories = categories ?: existing.categories,
                currentSeries = currentSeries ?: existing.currentSeries,
                allSeries = allSeries ?: existing.allSeries,
                activeCategoryId = activeCategoryId
            )
        }
    }

    /**
     * Negative indexes are clamped, so -3 is stored as 0.
     */
    fun updateNavigation(
        playlistKey: String,
        activeSection: SeriesCategoryType,
        selectedCategoryIndex: Int,
        selectedSeriesIndex: Int
    ) {
        updateState(playlistKey) {
            it.copy(
                activeSection = activeSection,
                selectedCategoryIndex = selectedCategoryIndex.coerceAtLeast(0),
                selectedSeriesIndex = selectedSeriesIndex.coerceAtLeast(0)
            )
        }
    }

    fun setActiveSection(playlistKey: String, activeSection: SeriesCategoryType) {
        updateState(playlistKey) { it.copy(activeSection = activeSection) }
    }

    fun setSelectedCategoryIndex(playlistKey: String, selectedCategoryIndex: Int) {
        updateState(playlistKey) { it.copy(selectedCategoryIndex = selectedCategoryIndex.coerceAtLeast(0)) }
    }

    fun setSelectedSeriesIndex(playlistKey: String, selectedSeriesIndex: Int) {
        updateState(playlistKey) { it.copy(selectedSeriesIndex = selectedSeriesIndex.coerceAtLeast(0)) }
    }

    fun updateSearchQuery(playlistKey: String, searchQuery: String) {
        updateState(playlistKey) { it.copy(searchQuery = searchQuery) }
    }

    fun updateLoadState(playlistKey: String, isLoading: Boolean, error: String?) {
        updateState(playlistKey) { it.copy(isLoading = isLoading, error = error) }
    }

    fun setLoading(playlistKey: String, isLoading: Boolean) {
        updateState(playlistKey) { it.copy(isLoading = isLoading) }
    }

    fun setError(playlistKey: String, error: String?) {
        updateState(playlistKey) { it.copy(error = error) }
    }

  fun setCategoryCounts(playlistKey: String, categoryCounts: Map<String, Int>) {
      updateState(playlistKey) { it.copy(categoryCounts = categoryCounts) }
  }

  /**
   * Adds or replaces one entry in a new map, so the previous state's map is left unchanged; a
   * count of -5 is stored as 0.
   */
  fun updateCategoryCount(playlistKey: String, categoryId: String, count: Int) {
      updateState(playlistKey) { state ->
          state.copy(
              categoryCounts = state.categoryCounts + (categoryId to count.coerceAtLeast(0))
          )
      }
  }

  fun setSeriesSectionTotal(playlistKey: String, totalCount: Int) {
      updateState(playlistKey) { it.copy(seriesSectionTotal = totalCount.coerceAtLeast(0)) }
  }

  /**
   * A total of 0 or less marks the list fully loaded at once, so tryStartNextAllSeriesPageLoad
   * will then return null.
   */
  fun initializeAllSeriesPagination(playlistKey: String, totalCount: Int) {
      val safeTotal = totalCount.coerceAtLeast(0)
      updateState(playlistKey) { state ->
          state.copy(
              seriesSectionTotal = safeTotal,
              allSeriesNextOffset = 0,
              allSeriesFullyLoaded = safeTotal <= 0,
              isLoadingMoreAllSeries = false
          )
      }
  }

  /**
   * Leaves isLoadingMoreAllSeries untouched, and a null totalCount keeps the stored total.
   */
  fun updateAllSeriesPagination(
      playlistKey: String,
      nextOffset: Int,
      fullyLoaded: Boolean,
      totalCount: Int? = null
  ) {
      updateState(playlistKey) { state ->
          state.copy(
              seriesSectionTotal = totalCount?.coerceAtLeast(0) ?: state.seriesSectionTotal,
              allSeriesNextOffset = nextOffset.coerceAtLeast(0),
              allSeriesFullyLoaded = fullyLoaded
          )
      }
  }

  /**
   * A null argument keeps its stored value, while the fully loaded flag is always set.
   */
  fun markAllSeriesFullyLoaded(
      playlistKey: String,
      nextOffset: Int? = null,
      totalCount: Int? = null
  ) {
      updateState(playlistKey) { state ->
          state.copy(
              seriesSectionTotal = totalCount?.coerceAtLeast(0) ?: state.seriesSectionTotal,
              allSeriesNextOffset = nextOffset?.coerceAtLeast(0) ?: state.allSeriesNextOffset,
              allSeriesFullyLoaded = true
          )
      }
  }

  /**
   * Navigation, search, loading and error fields are kept; only counts and paging go back to their
   * starting values.
   */
  fun resetCatalogMetadata(playlistKey: String) {
      updateState(playlistKey) { state ->
          state.copy(
              categoryCounts = emptyMap(),
              seriesSectionTotal = 0,
              allSeriesNextOffset = 0,
              allSeriesFullyLoaded = false,
              isLoadingMoreAllSeries = false
          )
      }
  }

  // Returns the offset to load next, or null when a page load is already running or all pages are loaded.
  fun tryStartNextAllSeriesPageLoad(playlistKey: String): Int? {
      val state = ensureState(playlistKey)
      // This is the same lock that updateState takes, so the check and the flag set are atomic: of
      // two concurrent callers, only one receives an offset.
      synchronized(state) {
          val current = state.value
          if (current.isLoadingMoreAllSeries || current.allSeriesFullyLoaded) {
              return null
          }
          state.value = current.copy(isLoadingMoreAllSeries = true)
          return current.allSeriesNextOffset
      }
  }

  /**
   * Example: offset 100, 50 rows, total 200 gives next offset 150, not fully loaded; 0 rows, or
   * reaching 200, marks it fully loaded. The loading flag is not cleared here, so further pages
   * start only after finishNextAllSeriesPageLoad.
   */
  fun completeNextAllSeriesPageLoad(
      playlistKey: String,
      requestedOffset: Int,
      loadedRowCount: Int
  ) {
      val safeRequestedOffset = requestedOffset.coerceAtLeast(0)
      val safeLoadedRowCount = loadedRowCount.coerceAtLeast(0)
      updateState(playlistKey) { state ->
          val nextOffset = safeRequestedOffset + safeLoadedRowCount
          state.copy(
              allSeriesNextOffset = nextOffset,
              allSeriesFullyLoaded = safeLoadedRowCount <= 0 || nextOffset >= state.seriesSectionTotal
          )
      }
  }

  fun finishNextAllSeriesPageLoad(playlistKey: String) {
      updateState(playlistKey) { it.copy(isLoadingMoreAllSeries = false) }
  }

    /**
     * Returns true and marks the key as refreshing. Until finishBackgroundRefresh runs, every
     * later call returns false. With the default of 900000 ms, a success 10 minutes ago gives
     * false. force skips only this interval check, not the in-progress check.
     */
    fun tryStartBackgroundRefresh(
        playlistKey: String,
        minimumIntervalMillis: Long = 15 * 60_000L,
        force: Boolean = false
    ): Boolean {
        val now = System.currentTimeMillis()
        // Holding one lock over the contains check and the add keeps two callers from both
        // starting a refresh for the same key.
        synchronized(refreshingPlaylists) {
            if (refreshingPlaylists.contains(playlistKey)) return false
            val lastSuccessfulRefresh = lastSuccessfulRefreshByPlaylist[playlistKey] ?: 0L
            if (!force && lastSuccessfulRefresh > 0L && now - lastSuccessfulRefresh < minimumIntervalMillis) {
                return false
            }
            refreshingPlaylists.add(playlistKey)
            return true
        }
    }

    /**
     * A failure records no time, so the next attempt is not held back by the interval.
     */
    fun finishBackgroundRefresh(playlistKey: String, success: Boolean) {
        synchronized(refreshingPlaylists) {
            refreshingPlaylists.remove(playlistKey)
            if (success) {
                lastSuccessfulRefreshByPlaylist[playlistKey] = System.currentTimeMillis()
            }
        }
    }

    fun clearPlaylist(playlistKey: String) {
        statesByPlaylist.remove(playlistKey)
        refreshingPlaylists.remove(playlistKey)
        lastSuccessfulRefreshByPlaylist.remove(playlistKey)
        memorySnapshotsByPlaylist.remove(playlistKey)
    }

    fun clearAll() {
        statesByPlaylist.clear()
        refreshingPlaylists.clear()
        lastSuccessfulRefreshByPlaylist.clear()
        memorySnapshotsByPlaylist.clear()
    }

    /**
     * transform runs under the flow's lock, so it must not call back into methods that lock the
     * same state from another thread.
     */
    private fun updateState(
        playlistKey: String,
        transform: (SeriesScreenUiState) -> SeriesScreenUiState
    ) {
        val state = ensureState(playlistKey)
        synchronized(state) {
            state.value = transform(state.value)
        }
    }

    /**
     * Kotlin's getOrPut on a ConcurrentMap inserts with putIfAbsent, so concurrent first callers
     * share one flow even if the lambda runs twice.
     */
    private fun ensureState(
        playlistKey: String,
        initialState: SeriesScreenUiState = SeriesScreenUiState()
    ): MutableStateFlow<SeriesScreenUiState> =
        statesByPlaylist.getOrPut(playlistKey) { MutableStateFlow(initialState) }
}
