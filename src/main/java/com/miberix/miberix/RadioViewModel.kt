/*
 * Holds the radio screen's UI state per playlist key, one StateFlow each, next to a separate
 * memory snapshot of loaded lists and the bookkeeping that throttles background refreshes. Every
 * state change goes through mutateState, which creates the key's flow on first use and replaces
 * its value with a copy while holding a lock on that flow. Paging of the all-radios list runs as
 * initializeAllRadiosPagination, then tryStartNextAllRadiosPageLoad, completeNextAllRadiosPageLoad
 * and finishNextAllRadiosPageLoad. Background refreshes pair tryStartBackgroundRefresh with
 * finishBackgroundRefresh.
 */
package com.miberix.miberix

import androidx.lifecycle.ViewModel
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class RadioViewModel : ViewModel() {
	/**
	 * A key's flow lives until clearPlaylist or clearAll; after that, a later access creates a new
	 * flow, and collectors still holding the old one get no further updates.
	 */
	private val statesByPlaylist = ConcurrentHashMap<String, MutableStateFlow<RadioScreenUiState>>()
	/**
	 * Updated only by applyCatalogSnapshot, selectContent and direct updateMemorySnapshot calls,
	 * never by the single-field setters.
	 */
	private val memoryByPlaylist = ConcurrentHashMap<String, RadioMemorySnapshot>()
	/**
	 * Keys whose refresh is in flight; reads and writes happen while synchronized on this set.
	 */
	private val refreshingPlaylists = ConcurrentHashMap.newKeySet<String>()
	private val lastSuccessfulRefreshByPlaylist = ConcurrentHashMap<String, Long>()

	/**
	 * initialState is used only when no flow exists yet for the key; otherwise the existing state
	 * is returned unchanged.
	 */
	fun stateFor(
		playlistKey: String,
		initialState: RadioScreenUiState = RadioScreenUiState()
	): StateFlow<RadioScreenUiState> = mutableStateFor(playlistKey, initialState).asStateFlow()

	fun applyCatalogSnapshot(
		playlistKey: String,
		categories: List<XtreamCategory>,
		categoryCounts: Map<String, Int>,
		totalCount: Int,
		allRadios: List<XtreamRadio>,
		currentRadios: List<XtreamRadio>,
		activeSection: RadioCategoryType,
		selectedCategoryIndex: Int,
		activeCategoryId: String?,
		selectedRadioIndex: Int
	) {
		// Copies are taken so later changes to the caller's mutable collections cannot alter
		// stored state.
		val nextCategories = categories.toList()
		val nextCategoryCounts = categoryCounts.toMap()
		val nextAllRadios = allRadios.toList()
		val nextCurrentRadios = currentRadios.toList()
		// coerceIn throws when the range is empty (lastIndex is -1), so an empty list pins the
		// index to 0; with 3 categories, index 5 becomes 2.
		val nextCategoryIndex = if (nextCategories.isEmpty()) 0 else selectedCategoryIndex.coerceIn(0, nextCategories.lastIndex)
		val nextRadioIndex = if (nextCurrentRadios.isEmpty()) 0 else selectedRadioIndex.coerceIn(0, nextCurrentRadios.lastIndex)
		// The revision goes up by one only when categories, counts, total or the full list differ
		// by equality. The snapshot is treated as the complete list, so paging is marked finished
		// at its size and tryStartNextAllRadiosPageLoad then returns null.
		mutateState(playlistKey) { current ->
			val catalogChanged = current.categories != nextCategories ||
				current.categoryCounts != nextCategoryCounts ||
				current.radioSectionTotal != totalCount.coerceAtLeast(0) ||
				current.allRadios != nextAllRadios
			current.copy(
				isLoading = false,
				error = null,
				categories = nextCategories,
				categoryCounts = nextCategoryCounts,
				radioSectionTotal = totalCount.coerceAtLeast(0),
				allRadios = nextAllRadios,
				currentRadios = nextCurrentRadios,
				activeCategoryId = activeCategoryId,
				catalogRevision = if (catalogChanged) current.catalogRevision + 1L else current.catalogRevision,
				allRadiosNextOffset = nextAllRadios.size,
				allRadiosFullyLoaded = true,
				isLoadingMoreAllRadios = false,
				selectedRadioIndex = nextRadioIndex,
				selectedCategoryIndex = nextCategoryIndex,
				activeSection = activeSection
			)
		}
		// Runs after the state lock is released and takes a different lock, so a reader can
		// briefly see the new UI state with the old snapshot.
		updateMemorySnapshot(
			playlistKey = playlistKey,
			categories = nextCategories,
			currentRadios = nextCurrentRadios,
			allRadios = nextAllRadios,
			activeCategoryId = activeCategoryId
		)
	}

	fun selectContent(
		playlistKey: String,
		activeSection: RadioCategoryType,
		selectedCategoryIndex: Int,
		activeCategoryId: String?,
		radios: List<XtreamRadio>,
		selectedRadioIndex: Int = 0
	) {
		val nextRadios = radios.toList()
		// Same empty-list guard as in applyCatalogSnapshot; the category index below is only
		// floored at 0, not bounded by the category count.
		val nextRadioIndex = if (nextRadios.isEmpty()) 0 else selectedRadioIndex.coerceIn(0, nextRadios.lastIndex)
		mutateState(playlistKey) { current ->
			current.copy(
				isLoading = false,
				error = null,
				activeSection = activeSection,
				selectedCategoryIndex = selectedCategoryIndex.coerceAtLeast(0),
				activeCategoryId = activeCategoryId,
				currentRadios = nextRadios,
				selectedRadioIndex = nextRadioIndex
			)
		}
		// categories and allRadios are left null so the stored snapshot keeps them.
		updateMemorySnapshot(
			playlistKey = playlistKey,
			currentRadios = nextRadios,
			activeCategoryId = activeCategoryId
		)
	}

	/**
	 * Both indices are only floored at 0; unlike setSelectedRadioIndex, no upper bound against
	 * currentRadios is applied.
	 */
	fun updateNavigation(
		playlistKey: String,
		activeSection: RadioCategoryType,
		selectedCategoryIndex: Int,
		selectedRadioIndex: Int
	) {
		mutateState(playlistKey) { current ->
			current.copy(
				activeSection = activeSection,
				selectedCategoryIndex = selectedCategoryIndex.coerceAtLeast(0),
				selectedRadioIndex = selectedRadioIndex.coerceAtLeast(0)
			)
		}
	}

	fun setActiveSection(playlistKey: String, activeSection: RadioCategoryType) {
		mutateState(playlistKey) { current -> current.copy(activeSection = activeSection) }
	}

	fun setSelectedCategoryIndex(playlistKey: String, selectedCategoryIndex: Int) {
		mutateState(playlistKey) { current ->
			current.copy(selectedCategoryIndex = selectedCategoryIndex.coerceAtLeast(0))
		}
	}

	fun setSelectedRadioIndex(playlistKey: String, selectedRadioIndex: Int) {
		mutateState(playlistKey) { current ->
			val safeIndex = if (current.currentRadios.isEmpty()) 0 else selectedRadioIndex.coerceIn(0, current.currentRadios.lastIndex)
			current.copy(selectedRadioIndex = safeIndex)
		}
	}

	fun updateSearchQuery(playlistKey: String, searchQuery: String) {
		mutateState(playlistKey) { current -> current.copy(searchQuery = searchQuery) }
	}

	fun updateLoadState(playlistKey: String, isLoading: Boolean, error: String?) {
		mutateState(playlistKey) { current ->
			current.copy(isLoading = isLoading, error = error)
		}
	}

	fun setLoading(playlistKey: String, isLoading: Boolean) {
		mutateState(playlistKey) { current -> current.copy(isLoading = isLoading) }
	}

	fun setError(playlistKey: String, error: String?) {
		mutateState(playlistKey) { current -> current.copy(error = error) }
	}

	fun setCategoryCounts(playlistKey: String, categoryCounts: Map<String, Int>) {
		// Replaces the whole map; updateCategoryCount below merges one entry, overwriting any
		// count already stored for that id.
		mutateState(playlistKey) { current -> current.copy(categoryCounts = categoryCounts.toMap()) }
	}

	fun updateCategoryCount(playlistKey: String, categoryId: String, count: Int) {
		mutateState(playlistKey) { current ->
			current.copy(categoryCounts = current.categoryCounts + (categoryId to count.coerceAtLeast(0)))
		}
	}

	fun setRadioSectionTotal(playlistKey: String, totalCount: Int) {
		mutateState(playlistKey) { current -> current.copy(radioSectionTotal = totalCount.coerceAtLeast(0)) }
	}

	/**
	 * Restarts paging at offset 0 without touching allRadios; a total of 0 or less means there is
	 * nothing to page, so it is marked fully loaded at once.
	 */
	fun initializeAllRadiosPagination(playlistKey: String, totalCount: Int) {
		val normalizedTotal = totalCount.coerceAtLeast(0)
		mutateState(playlistKey) { current ->
			current.copy(
				radioSectionTotal = normalizedTotal,
				allRadiosNextOffset = 0,
				allRadiosFullyLoaded = normalizedTotal <= 0,
				isLoadingMoreAllRadios = false
			)
		}
	}

	fun updateAllRadiosPagination(
		playlistKey: String,
		nextOffset: Int,
		fullyLoaded: Boolean,
		totalCount: Int? = null
	) {
		// A null totalCount keeps the current total.
		mutateState(playlistKey) { current ->
			current.copy(
				radioSectionTotal = totalCount?.coerceAtLeast(0) ?: current.radioSectionTotal,
				allRadiosNextOffset = nextOffset.coerceAtLeast(0),
				allRadiosFullyLoaded = fullyLoaded
			)
		}
	}

	fun markAllRadiosFullyLoaded(
		playlistKey: String,
		nextOffset: Int? = null,
		totalCount: Int? = null
	) {
		mutateState(playlistKey) { current ->
			current.copy(
				radioSectionTotal = totalCount?.coerceAtLeast(0) ?: current.radioSectionTotal,
				allRadiosNextOffset = nextOffset?.coerceAtLeast(0) ?: current.allRadiosNextOffset,
				allRadiosFullyLoaded = true
			)
		}
	}

	fun resetCatalogMetadata(playlistKey: String) {
		mutateState(playlistKey) { current ->
			current.copy(
				categoryCounts = emptyMap(),
				radioSectionTotal = 0,
				allRadiosNextOffset = 0,
				allRadiosFullyLoaded = false,
				isLoadingMoreAllRadios = false
			)
		}
	}

	/**
	 * The check and the flag are set under the same lock mutateState uses, so of two concurrent
	 * callers only one gets the offset and the other gets null until finishNextAllRadiosPageLoad
	 * clears the flag.
	 */
	fun tryStartNextAllRadiosPageLoad(playlistKey: String): Int? {
		val stateFlow = mutableStateFor(playlistKey)
		synchronized(stateFlow) {
			val current = stateFlow.value
			if (current.isLoadingMoreAllRadios || current.allRadiosFullyLoaded) return null
			stateFlow.value = current.copy(isLoadingMoreAllRadios = true)
			return current.allRadiosNextOffset
		}
	}

	/**
	 * Leaves the in-flight flag set; the caller still has to call finishNextAllRadiosPageLoad.
	 * From offset 40 with 20 rows and a total of 100, the next offset is 60 and paging continues;
	 * 0 rows, or reaching 100, ends it.
	 */
	fun completeNextAllRadiosPageLoad(
		playlistKey: String,
		requestedOffset: Int,
		loadedRowCount: Int
	) {
		val safeOffset = requestedOffset.coerceAtLeast(0)
		val safeCount = loadedRowCount.coerceAtLeast(0)
		mutateState(playlistKey) { current ->
			val nextOffset = safeOffset + safeCount
			current.copy(
				allRadiosNextOffset = nextOffset,
				allRadiosFullyLoaded = safeCount <= 0 || nextOffset >= current.radioSectionTotal
			)
		}
	}

	/**
	 * Needed after every tryStart that returned an offset, failed loads included, or no further
	 * page can start.
	 */
	fun finishNextAllRadiosPageLoad(playlistKey: String) {
		mutateState(playlistKey) { current -> current.copy(isLoadingMoreAllRadios = false) }
	}

	/**
	 * A missing key yields a fresh default snapshot that is not stored.
	 */
	fun memorySnapshotFor(playlistKey: String): RadioMemorySnapshot =
		memoryByPlaylist[playlistKey] ?: RadioMemorySnapshot()

	/**
	 * Null lists keep the stored ones, but activeCategoryId is always written: leaving it out
	 * keeps the stored id through the default, while passing null clears it.
	 */
	fun updateMemorySnapshot(
		playlistKey: String,
		categories: List<XtreamCategory>? = null,
		currentRadios: List<XtreamRadio>? = null,
		allRadios: List<XtreamRadio>? = null,
		activeCategoryId: String? = memoryByPlaylist[playlistKey]?.activeCategoryId
	) {
		// Locks the whole map so the read, copy and write happen as one step for all keys.
		synchronized(memoryByPlaylist) {
			val current = memoryByPlaylist[playlistKey] ?: RadioMemorySnapshot()
			memoryByPlaylist[playlistKey] = current.copy(
				categories = categories ?: current.categories,
				currentRadios = currentRadios ?: current.currentRadios,
				allRadios = allRadios ?: current.allRadios,
				activeCategoryId = activeCategoryId
			)
		}
	}

	/**
	 * Returns true only when the caller should start a refresh, which it must then end with
	 * finishBackgroundRefresh. With the 15-minute default and a last success 10 minutes ago, it
	 * returns false unless force is set. force never bypasses the in-flight check, and a stored
	 * time of 0 counts as never refreshed.
	 */
	fun tryStartBackgroundRefresh(
		playlistKey: String,
		minimumIntervalMillis: Long = 15 * 60 * 1000L,
		force: Boolean = false
	): Boolean {
		val now = System.currentTimeMillis()
		synchronized(refreshingPlaylists) {
			if (playlistKey in refreshingPlaylists) return false
			val lastSuccess = lastSuccessfulRefreshByPlaylist[playlistKey] ?: 0L
			if (!force && lastSuccess > 0L && now - lastSuccess < minimumIntervalMillis) return false
			refreshingPlaylists.add(playlistKey)
			return true
		}
	}

	/**
	 * A failure frees the slot without recording a time, so the next attempt is not throttled.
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
	 * The lock is per key's flow, so updates to one playlist run one after another while different
	 * playlists do not block each other.
	 */
	private fun mutateState(
		playlistKey: String,
		transform: (RadioScreenUiState) -> RadioScreenUiState
	) {
		val stateFlow = mutableStateFor(playlistKey)
		synchronized(stateFlow) {
			stateFlow.value = transform(stateFlow.value)
		}
	}

	private fun mutableStateFor(
		playlistKey: String,
		initialState: RadioScreenUiState = RadioScreenUiState()
	): MutableStateFlow<RadioScreenUiState> {
		// getOrPut on a ConcurrentMap stores with putIfAbsent, so concurrent first callers all
		// receive the same flow.
		return statesByPlaylist.getOrPut(playlistKey) { MutableStateFlow(initialState) }
	}
}
