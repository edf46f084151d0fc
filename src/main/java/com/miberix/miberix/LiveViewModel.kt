/*
 * Keeps the live-channels screen state for each playlist key in its own MutableStateFlow, which is
 * created lazily and shared by every caller using that key. Nearly every setter goes through
 * mutateState, which locks that key's flow so read-modify-write updates don't overwrite each
 * other, and negative counts, offsets and indices are clamped to 0. Paging of the all-channels
 * list follows a fixed order: initializeAllChannelsPagination sets a total,
 * tryStartNextAllChannelsPageLoad claims the next offset, completeNextAllChannelsPageLoad records
 * the rows loaded, and finishNextAllChannelsPageLoad clears the in-flight flag. Background refresh
 * is gated separately by a set of in-progress keys and a per-key time of last success, both
 * guarded by one lock.
 */
package com.miberix.miberix

import androidx.lifecycle.ViewModel
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

public class LiveViewModel : ViewModel {
    /**
     * Entries are only added with putIfAbsent, so collectors of a key share one flow until
     * clearPlaylist or clearAll removes it.
     */
    private val statesByPlaylist: ConcurrentHashMap<String, MutableStateFlow<LiveScreenUiState>>

    /**
     * Keys whose background refresh was claimed by tryStartBackgroundRefresh and not yet released
     * by finishBackgroundRefresh.
     */
    private val refreshingPlaylists: ConcurrentHashMap.KeySetView<String, Boolean>

    /**
     * Wall-clock millis of each key's last successful refresh; a missing entry reads as 0L, which
     * skips the interval check.
     */
    private val lastSuccessfulRefreshByPlaylist: ConcurrentHashMap<String, Long>

    public constructor() : super() {
        this.statesByPlaylist = ConcurrentHashMap<String, MutableStateFlow<LiveScreenUiState>>()
        this.refreshingPlaylists = ConcurrentHashMap.newKeySet()
        this.lastSuccessfulRefreshByPlaylist = ConcurrentHashMap<String, Long>()
    }

    /**
     * If the key already has a flow, initialState is ignored, so only the first caller's initial
     * state takes effect.
     */
    public fun stateFor(playlistKey: String, initialState: LiveScreenUiState = LiveScreenUiState()): StateFlow<LiveScreenUiState> {
        return this.mutableStateFor(playlistKey, initialState).asStateFlow()
    }

    /**
     * Sets all three navigation fields in one locked step, so observers never see a new section
     * paired with stale indices; -1 becomes 0.
     */
    public fun updateNavigation(playlistKey: String, activeSection: String, activeCategoryIndex: Int, selectedChannelIndex: Int): Unit {
        this.mutateState(playlistKey, object : Function1<LiveScreenUiState, LiveScreenUiState> {
            override fun invoke(currentState: LiveScreenUiState): LiveScreenUiState {
                return currentState.copy(
                    activeSection = activeSection,
                    activeCategoryIndex = java.lang.Math.max(0, activeCategoryIndex),
                    selectedChannelIndex = java.lang.Math.max(0, selectedChannelIndex)
                )
            }
        })
    }

    public fun setActiveSection(playlistKey: String, activeSection: String): Unit {
        this.mutateState(playlistKey, object : Function1<LiveScreenUiState, LiveScreenUiState> {
            override fun invoke(state: LiveScreenUiState): LiveScreenUiState {
                return state.copy(activeSection = activeSection)
            }
        })
    }

    public fun setActiveCategoryIndex(playlistKey: String, activeCategoryIndex: Int): Unit {
        this.mutateState(playlistKey, object : Function1<LiveScreenUiState, LiveScreenUiState> {
            override fun invoke(state: LiveScreenUiState): LiveScreenUiState {
                return state.copy(activeCategoryIndex = java.lang.Math.max(0, activeCategoryIndex))
            }
        })
    }

    public fun setSelectedChannelIndex(playlistKey: String, selectedChannelIndex: Int): Unit {
        this.mutateState(playlistKey, object : Function1<LiveScreenUiState, LiveScreenUiState> {
            override fun invoke(state: LiveScreenUiState): LiveScreenUiState {
                return state.copy(selectedChannelIndex = java.lang.Math.max(0, selectedChannelIndex))
            }
        })
    }

    public fun updateSearchQuery(playlistKey: String, searchQuery: String): Unit {
        this.mutateState(playlistKey, object : Function1<LiveScreenUiState, LiveScreenUiState> {
            override fun invoke(state: LiveScreenUiState): LiveScreenUiState {
                return state.copy(searchQuery = searchQuery)
            }
        })
    }

    public fun updateLoadState(playlistKey: String, isLoading: Boolean): Unit {
        // Same effect as calling setLoading directly.
        this.setLoading(playlistKey, isLoading)
    }

    public fun setLoading(playlistKey: String, isLoading: Boolean): Unit {
        this.mutateState(playlistKey, object : Function1<LiveScreenUiState, LiveScreenUiState> {
            override fun invoke(state: LiveScreenUiState): LiveScreenUiState {
                return state.copy(isLoading = isLoading)
            }
        })
    }

    /**
     * Replaces the whole map rather than merging into it; {"a" to -3} is stored as {"a" to 0}.
     */
    public fun setChannelCounts(playlistKey: String, channelCounts: Map<String, Int>): Unit {
        this.mutateState(playlistKey, object : Function1<LiveScreenUiState, LiveScreenUiState> {
            override fun invoke(state: LiveScreenUiState): LiveScreenUiState {
                return state.copy(channelCounts = channelCounts.mapValues { entry -> java.lang.Math.max(0, entry.value) })
            }
        })
    }

    public fun updateChannelCount(playlistKey: String, categoryId: String, count: Int): Unit {
        this.mutateState(playlistKey, object : Function1<LiveScreenUiState, LiveScreenUiState> {
            override fun invoke(currentState: LiveScreenUiState): LiveScreenUiState {
                // plus builds a new map that adds or overwrites only this category, so the
                // previous state's map is left unchanged.
                return currentState.copy(
                    channelCounts = currentState.channelCounts
                        .plus(
                            categoryId to java.lang.Math.max(0, count)
                        )
                )
            }
        })
    }

    public fun setLiveSectionTotal(playlistKey: String, totalCount: Int): Unit {
        this.mutateState(playlistKey, object : Function1<LiveScreenUiState, LiveScreenUiState> {
            override fun invoke(state: LiveScreenUiState): LiveScreenUiState {
                return state.copy(liveSectionTotal = java.lang.Math.max(0, totalCount))
            }
        })
    }

    public fun initializeAllChannelsPagination(playlistKey: String, totalCount: Int): Unit {
        // Because the total is reset here, a total of 0 or less marks the list fully loaded at
        // once, and tryStartNextAllChannelsPageLoad then returns null.
        val safeTotalCount: Int = java.lang.Math.max(0, totalCount)
        this.mutateState(playlistKey, object : Function1<LiveScreenUiState, LiveScreenUiState> {
            override fun invoke(state: LiveScreenUiState): LiveScreenUiState {
                return state.copy(liveSectionTotal = safeTotalCount, allChannelsNextOffset = 0, allChannelsFullyLoaded = safeTotalCount <= 0, isLoadingMoreAllChannels = false)
            }
        })
    }

    public fun updateAllChannelsPagination(playlistKey: String, nextOffset: Int, fullyLoaded: Boolean, totalCount: Int? = null): Unit {
        this.mutateState(playlistKey, object : Function1<LiveScreenUiState, LiveScreenUiState> {
            override fun invoke(state: LiveScreenUiState): LiveScreenUiState {
                val safeTotalCount: Int? = totalCount
                // A null totalCount keeps the current liveSectionTotal; the in-flight flag is left
                // as it is.
                return state.copy(liveSectionTotal = safeTotalCount?.let { java.lang.Math.max(0, it) } ?: state.liveSectionTotal, allChannelsNextOffset = java.lang.Math.max(0, nextOffset), allChannelsFullyLoaded = fullyLoaded)
            }
        })
    }

    public fun markAllChannelsFullyLoaded(playlistKey: String, nextOffset: Int? = null, totalCount: Int? = null): Unit {
        this.mutateState(playlistKey, object : Function1<LiveScreenUiState, LiveScreenUiState> {
            override fun invoke(state: LiveScreenUiState): LiveScreenUiState {
                val safeTotalCount: Int? = totalCount
                val safeNextOffset: Int? = nextOffset
                // Each null argument keeps its stored value, while the list is marked fully loaded
                // in every case.
                return state.copy(liveSectionTotal = safeTotalCount?.let { java.lang.Math.max(0, it) } ?: state.liveSectionTotal, allChannelsNextOffset = safeNextOffset?.let { java.lang.Math.max(0, it) } ?: state.allChannelsNextOffset, allChannelsFullyLoaded = true)
            }
        })
    }

    public fun resetCatalogMetadata(playlistKey: String): Unit {
        this.mutateState(playlistKey, object : Function1<LiveScreenUiState, LiveScreenUiState> {
            override fun invoke(state: LiveScreenUiState): LiveScreenUiState {
                // Clears only the catalog counts and paging fields; navigation, search and
                // isLoading are kept.
                return state.copy(channelCounts = emptyMap(), liveSectionTotal = 0, allChannelsNextOffset = 0, allChannelsFullyLoaded = false, isLoadingMoreAllChannels = false)
            }
        })
    }

    public fun tryStartNextAllChannelsPageLoad(playlistKey: String): Int? {
        val stateFlow: MutableStateFlow<LiveScreenUiState> = this.mutableStateFor(playlistKey)
        // The check and the flag set happen under one lock, so two concurrent callers can't both
        // receive the same offset. The return value is the offset to fetch, or null if a load is
        // already running or everything is loaded.
        return synchronized(stateFlow) {
            val currentState: LiveScreenUiState = stateFlow.value
            if (!currentState.isLoadingMoreAllChannels && !currentState.allChannelsFullyLoaded) {
                stateFlow.value = currentState.copy(isLoadingMoreAllChannels = true)
                currentState.allChannelsNextOffset
            } else {
                null
            }
        }
    }

    public fun completeNextAllChannelsPageLoad(playlistKey: String, requestedOffset: Int, loadedRowCount: Int): Boolean {
        val safeRequestedOffset: Int = java.lang.Math.max(0, requestedOffset)
        val safeLoadedRowCount: Int = java.lang.Math.max(0, loadedRowCount)
        val stateFlow: MutableStateFlow<LiveScreenUiState> = this.mutableStateFor(playlistKey)
        // Uses the same lock as mutateState. It advances the offset but doesn't clear
        // isLoadingMoreAllChannels; finishNextAllChannelsPageLoad does that.
        return synchronized(stateFlow) {
            val currentState: LiveScreenUiState = stateFlow.value
            val nextOffset: Int = safeRequestedOffset + safeLoadedRowCount
            // Example: total 250, requested offset 200, 50 rows loaded gives next offset 250, so
            // paging is fully loaded. A page with 0 rows also ends paging, even when the total is
            // larger.
            val fullyLoaded: Boolean = safeLoadedRowCount <= 0 || nextOffset >= currentState.liveSectionTotal
            stateFlow.value = currentState.copy(allChannelsNextOffset = nextOffset, allChannelsFullyLoaded = fullyLoaded)
            fullyLoaded
        }
    }

    public fun finishNextAllChannelsPageLoad(playlistKey: String): Unit {
        // If this is never called after a claim, the flag stays set and every later
        // tryStartNextAllChannelsPageLoad returns null.
        this.mutateState(playlistKey, object : Function1<LiveScreenUiState, LiveScreenUiState> {
            override fun invoke(state: LiveScreenUiState): LiveScreenUiState {
                return state.copy(isLoadingMoreAllChannels = false)
            }
        })
    }

    // Default minimum interval is 15 minutes.
    public fun tryStartBackgroundRefresh(playlistKey: String, minimumIntervalMillis: Long = 900_000L, force: Boolean = false): Boolean {
        // The time is read before taking the lock, so waiting on the lock can only make the
        // measured interval shorter.
        val now: Long = System.currentTimeMillis()
        // The contains check and the add form one step under this lock, shared with
        // finishBackgroundRefresh.
        return synchronized(this.refreshingPlaylists) {
            if (this.refreshingPlaylists.contains(playlistKey)) {
                false
            } else {
                val lastSuccess: Long = this.lastSuccessfulRefreshByPlaylist.get(playlistKey) ?: 0L
                // Example: last success at 1,000,000 ms and now 1,600,000 ms gives 600,000 <
                // 900,000, so the refresh is refused. force bypasses only this interval check, not
                // a refresh already running.
                if (!force && lastSuccess > 0L && now - lastSuccess < minimumIntervalMillis) {
                    false
                } else {
                    this.refreshingPlaylists.add(playlistKey)
                    true
                }
            }
        }
    }

    public fun finishBackgroundRefresh(playlistKey: String, success: Boolean): Unit {
        // The key is released on both outcomes; because only success records a time, a failed
        // refresh can be retried at once.
        synchronized(this.refreshingPlaylists) {
            this.refreshingPlaylists.remove(playlistKey)
            if (success) {
                this.lastSuccessfulRefreshByPlaylist.put(playlistKey, System.currentTimeMillis())
            }
        }
    }

    public fun clearPlaylist(playlistKey: String): Unit {
        // A later stateFor creates a fresh flow, while collectors still holding the removed flow
        // stop receiving updates.
        this.statesByPlaylist.remove(playlistKey)
        this.refreshingPlaylists.remove(playlistKey)
        this.lastSuccessfulRefreshByPlaylist.remove(playlistKey)
    }

    public fun clearAll(): Unit {
        // Every key is dropped at once, with the same effect as clearPlaylist on each one.
        this.statesByPlaylist.clear()
        this.refreshingPlaylists.clear()
        this.lastSuccessfulRefreshByPlaylist.clear()
    }

    // Applies the transform while holding the playlist's state flow lock.
    private fun mutateState(playlistKey: String, transform: Function1<LiveScreenUiState, LiveScreenUiState>): Unit {
        val stateFlow: MutableStateFlow<LiveScreenUiState> = this.mutableStateFor(playlistKey)
        synchronized(stateFlow) {
            // The transform runs while the lock is held, so it sees the latest value, and no other
            // locked update can slip in between the read and the write.
            stateFlow.value = transform.invoke(stateFlow.value)
        }
    }

    private fun mutableStateFor(playlistKey: String, initialState: LiveScreenUiState = LiveScreenUiState()): MutableStateFlow<LiveScreenUiState> {
        val existing: MutableStateFlow<LiveScreenUiState>? = this.statesByPlaylist.get(playlistKey)
        if (existing != null) {
            return existing
        } else {
            val created: MutableStateFlow<LiveScreenUiState> = MutableStateFlow(initialState)
            // If two callers race to create a flow, putIfAbsent keeps whichever was stored first,
            // and both callers get that same flow.
            val previous: MutableStateFlow<LiveScreenUiState>? = this.statesByPlaylist.putIfAbsent(playlistKey, created)
            return previous ?: created
        }
    }
}
