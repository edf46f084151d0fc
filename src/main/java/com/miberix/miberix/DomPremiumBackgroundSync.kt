/*
 * Coordinates catalog work for each playlist on one shared IO scope. It keeps a single job
 * registry, keyed by a kind prefix plus the playlist cache key, and four flag sets marking
 * playlists under deletion, manual refresh, section preparation or silent refresh. Automatic
 * xtream and m3u syncs and section retries are created lazily, registered under the lock and
 * started outside it, and they are skipped while any flag is set for their playlist. The
 * suspending operations register the caller's own Job, take lower-priority jobs out of the
 * registry, set their flag, then cancel and join those jobs before running their body on IO, and
 * they clear their registration in finally. Deletion takes every job of the playlist, refreshes
 * included.
 */
package com.miberix.miberix

import android.content.Context
import android.util.Log
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object DomPremiumBackgroundSync {
    private const val TAG = "DOM_PREMIUM_SYNC"
    /**
     * SupervisorJob keeps one failing sync from cancelling the scope or the other playlists'
     * syncs.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Guards the four flag sets, which are plain mutable sets, and every check-then-register
     * sequence on runningJobs; the concurrent map alone would not make those sequences atomic.
     */
    private val jobsLock = Any()
    /**
     * Keys are "xtream:<k>", "m3u:<k>", "refresh:<k>", and "retry:", "prepare:", "refresh:" or
     * "silent:" followed by "<k>:<section>". Completion handlers remove entries without the lock,
     * which relies on the map's atomic remove(key, job).
     */
    private val runningJobs = ConcurrentHashMap<String, Job>()
    private val deletingPlaylistKeys = mutableSetOf<String>()
    private val refreshingPlaylistKeys = mutableSetOf<String>()
    private val preparingPlaylistKeys = mutableSetOf<String>()
    private val silentRefreshingPlaylistKeys = mutableSetOf<String>()

    fun startXtreamSync(
        context: Context,
        playlist: Playlist,
        forceServer: Boolean = false,
        prioritySection: String = "live"
    ) {
        val appContext = context.applicationContext
        // The registry key and the flag key differ only by prefix. The same playlist always maps
        // to "xtream:<k>", so a second call while the first sync is active is ignored.
        startJob("xtream:${domCacheKey(playlist)}", domCacheKey(playlist)) {
            syncXtreamPlaylist(appContext, playlist, forceServer, prioritySection)
        }
    }

    fun startM3uSync(context: Context, playlist: Playlist) {
        val appContext = context.applicationContext
        startJob("m3u:${domCacheKey(playlist)}", domCacheKey(playlist)) {
            syncM3uPlaylist(appContext, playlist)
        }
    }

    fun retrySectionSync(context: Context, playlist: Playlist, section: String): Boolean {
        // An unknown section returns false without launching anything.
        if (section !in setOf("live", "movies", "series", "radios")) return false
        val playlistKey = domCacheKey(playlist)
        val normalizedType = playlist.type.lowercase()
        val m3u = normalizedType == "m3u" || normalizedType == "m3u8"
        // For an M3U playlist only "live" can be retried, unless hasEmbeddedXtreamApiAccess says
        // otherwise. For example, type "M3U8" lowercases to "m3u8", so a "movies" retry on it
        // returns false.
        if (m3u && section != "live" && !hasEmbeddedXtreamApiAccess(playlist)) return false

        val appContext = context.applicationContext
        val key = "retry:$playlistKey:$section"
        // Refused while any flag is set for the playlist, while its full xtream or m3u sync is
        // active, or while the same retry is active. An inactive leftover entry under the key is
        // simply overwritten.
        val job = synchronized(jobsLock) {
            if (
                playlistKey in deletingPlaylistKeys ||
                playlistKey in refreshingPlaylistKeys ||
                playlistKey in preparingPlaylistKeys ||
                playlistKey in silentRefreshingPlaylistKeys
            ) return false
            if (runningJobs["xtream:$playlistKey"]?.isActive == true) return false
            if (runningJobs["m3u:$playlistKey"]?.isActive == true) return false
            if (runningJobs[key]?.isActive == true) return false
            // LAZY start lets the job be registered before its body runs. If it ran first, a fast
            // job could complete and run its remove before the put, leaving a finished job stored
            // under the key.
            appScope.launch(start = CoroutineStart.LAZY) {
                retrySectionSyncJob(
                    appContext = appContext,
                    playlist = playlist,
                    section = section,
                    isM3u = m3u
                )
            }.also { createdJob ->
                createdJob.invokeOnCompletion { runningJobs.remove(key, createdJob) }
                // remove(key, createdJob) deletes only this instance, so a newer job stored later
                // under the same key survives this one's completion.
                runningJobs[key] = createdJob
            }
        }
        // Started outside the lock so the body never runs while the registry lock is held.
        job.start()
        return true
    }

    suspend fun prepareSectionNow(
        context: Context,
        playlist: Playlist,
        section: String,
        onXtreamProgress: suspend (PremiumXtreamSyncProgress) -> Unit = {},
        onM3uProgress: suspend (PremiumM3uSyncProgress) -> Unit = {}
    ): Result<Unit> {
        val appContext = context.applicationContext
        val playlistKey = domCacheKey(playlist)
        val key = "prepare:$playlistKey:$section"
        // The caller's coroutine Job becomes the registry entry, so deletePlaylistCache or
        // cancelPlaylistSync can cancel the caller itself.
        val coroutineJob = currentCoroutineContext()[Job]
            ?: return Result.failure(IllegalStateException("Preparation impossible : coroutine sans Job actif."))
        val oldJobs = synchronized(jobsLock) {
            if (playlistKey in deletingPlaylistKeys) {
                return Result.failure(IllegalStateException("Préparation impossible pendant la suppression de la liste."))
            }
            if (playlistKey in refreshingPlaylistKeys) {
                return Result.failure(IllegalStateException("Preparation impossible pendant une actualisation manuelle."))
            }
            val active = runningJobs[key]
            // The same coroutine calling again passes this check; only a different, still active
            // job holding this key refuses.
            if (active != null && active != coroutineJob && active.isActive) {
                return Result.failure(IllegalStateException("Cette section est deja en cours de preparation."))
            }

            // Takes the automatic syncs and every prepare, silent and retry entry of the playlist,
            // so a preparation of another section is cancelled. The caller's own earlier entry can
            // also come back here, hence the identity filter below.
            val replaced = takeBackgroundSyncJobsLocked(playlistKey)
            preparingPlaylistKeys += playlistKey
            runningJobs[key] = coroutineJob
            replaced
        }
        // Every old job is cancelled first so they wind down in parallel; the joins inside try
        // then only wait. Joining inside try makes finally clear the registration even if the
        // caller is cancelled while waiting.
        oldJobs.forEach { job ->
            if (job !== coroutineJob) job.cancel()
        }

        return try {
            oldJobs.forEach { job ->
                if (job !== coroutineJob) job.cancelAndJoin()
            }
            withContext(Dispatchers.IO) {
                prepareSectionNowBody(
                    appContext = appContext,
                    playlist = playlist,
                    section = section,
                    onXtreamProgress = onXtreamProgress,
                    onM3uProgress = onM3uProgress
                )
            }
            Result.success(Unit)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: Exception) {
            Log.e(TAG, "Preparation initiale echouee ($section): ${error.message}", error)
            Result.failure(error)
        } finally {
            synchronized(jobsLock) {
                // Removes the key only if this coroutine still owns it. A deletion may already
                // have taken it out.
                runningJobs.remove(key, coroutineJob)
                // A newer preparation of another section took this one's place and still holds
                // the playlist.
                if (runningJobs.keys.none { it.startsWith("prepare:$playlistKey:") }) preparingPlaylistKeys -= playlistKey
            }
        }
    }

    suspend fun refreshSectionNow(
        context: Context,
        playlist: Playlist,
        section: String,
        onXtreamProgress: suspend (PremiumXtreamSyncProgress) -> Unit = {},
        onM3uProgress: suspend (PremiumM3uSyncProgress) -> Unit = {}
    ): Result<Unit> {
        val appContext = context.applicationContext
        val playlistKey = domCacheKey(playlist)
        val key = "refresh:$playlistKey:$section"
        val coroutineJob = currentCoroutineContext()[Job]
            ?: return Result.failure(IllegalStateException("Actualisation impossible : coroutine sans Job actif."))
        // The section is checked after the Job lookup, so a coroutine without a Job reports that
        // failure first.
        if (section !in setOf("live", "movies", "series", "radios")) {
            return Result.failure(IllegalArgumentException("Section non prise en charge pour l'actualisation : $section"))
        }

        val oldJobs = synchronized(jobsLock) {
            if (playlistKey in deletingPlaylistKeys) {
                return Result.failure(IllegalStateException("Actualisation impossible pendant la suppression de la liste."))
            }
            if (playlistKey in preparingPlaylistKeys) {
                return Result.failure(IllegalStateException("Actualisation impossible pendant la preparation initiale d'une section."))
            }
            val active = runningJobs[key]
            // The flag may belong to a whole-playlist refresh or to another section's refresh. For
            // example, while refreshPlaylistNow holds "refresh:k", a request for "refresh:k:live"
            // finds the flag set and no entry of its own, so it is refused.
            if (playlistKey in refreshingPlaylistKeys && active != coroutineJob) {
                return Result.failure(IllegalStateException("Une actualisation est déjà en cours pour cette liste."))
            }
            if (active != null && active != coroutineJob && active.isActive) {
                return Result.failure(IllegalStateException("Cette section est deja en cours d'actualisation."))
            }

            // Refresh entries are not among the jobs taken, so this call never cancels another
            // refresh.
            val replaced = takeBackgroundSyncJobsLocked(playlistKey)
            refreshingPlaylistKeys += playlistKey
            runningJobs[key] = coroutineJob
            replaced
        }
        oldJobs.forEach { job ->
            if (job !== coroutineJob) job.cancel()
        }

        return try {
            oldJobs.forEach { job ->
                if (job !== coroutineJob) job.cancelAndJoin()
            }
            withContext(Dispatchers.IO) {
                refreshSectionNowBody(
                    appContext = appContext,
                    playlist = playlist,
                    section = section,
                    onXtreamProgress = onXtreamProgress,
                    onM3uProgress = onM3uProgress
                )
            }
            Result.success(Unit)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: Exception) {
            Log.e(TAG, "Actualisation de section echouee ($section): ${error.message}", error)
            Result.failure(error)
        } finally {
            synchronized(jobsLock) {
                runningJobs.remove(key, coroutineJob)
                // The flag is cleared even when the refresh failed or was cancelled, which reopens
                // the playlist to automatic syncs.
                refreshingPlaylistKeys -= playlistKey
            }
        }
    }

    suspend fun refreshPlaylistNow(
        context: Context,
        playlist: Playlist,
        onXtreamProgress: suspend (PremiumXtreamSyncProgress) -> Unit = {},
        onM3uProgress: suspend (PremiumM3uSyncProgress) -> Unit = {}
    ): Result<Unit> {
        val appContext = context.applicationContext
        val playlistKey = domCacheKey(playlist)
        val key = "refresh:$playlistKey"
        val coroutineJob = currentCoroutineContext()[Job]
            ?: return Result.failure(IllegalStateException("Actualisation impossible : coroutine sans Job actif."))
        val oldJobs = synchronized(jobsLock) {
            if (playlistKey in deletingPlaylistKeys) {
                return Result.failure(IllegalStateException("Actualisation impossible pendant la suppression de la liste."))
            }
            if (playlistKey in preparingPlaylistKeys) {
                return Result.failure(IllegalStateException("Actualisation impossible pendant la preparation initiale d'une section."))
            }
            val active = runningJobs[key]
            // The key is registered only with the flag, so this also refuses a second whole refresh.
            if (playlistKey in refreshingPlaylistKeys && active != coroutineJob) {
                return Result.failure(IllegalStateException("Une actualisation est déjà en cours pour cette liste."))
            }
            // Same takeover as a section refresh: automatic syncs, preparations, silent refreshes
            // and retries are cancelled; refreshes are left alone.
            val replaced = takeBackgroundSyncJobsLocked(playlistKey)
            refreshingPlaylistKeys += playlistKey
            runningJobs[key] = coroutineJob
            replaced
        }
        oldJobs.forEach { it.cancel() }

        return try {
            // Join all taken jobs before rewriting the catalog so no cancelled sync writes after
            // this refresh has started.
            oldJobs.forEach { it.cancelAndJoin() }
            withContext(Dispatchers.IO) {
                refreshPlaylistNowBody(appContext, playlist, onXtreamProgress, onM3uProgress)
            }
            Result.success(Unit)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: Exception) {
            Log.e(TAG, "Actualisation manuelle echouee: ${error.message}", error)
            Result.failure(error)
        } finally {
            synchronized(jobsLock) {
                runningJobs.remove(key, coroutineJob)
                refreshingPlaylistKeys -= playlistKey
            }
        }
    }

    /**
     * Unlike the other operations, this one yields instead of taking over. It returns false when
     * any catalog operation holds the playlist, and it returns true only after block finishes.
     * Exceptions from block propagate after the flag is released.
     */
    suspend fun runSilentSectionRefresh(
        playlist: Playlist,
        section: String,
        block: suspend () -> Unit
    ): Boolean {
        val playlistKey = domCacheKey(playlist)
        val key = "silent:$playlistKey:$section"
        // Checked before the Job lookup, so an unsupported section throws even outside a coroutine
        // Job.
        if (section !in setOf("live", "movies", "series", "radios")) {
            throw IllegalArgumentException("Section non prise en charge pour l'actualisation silencieuse : $section")
        }
        val coroutineJob = currentCoroutineContext()[Job] ?: return false
        val oldJobs = synchronized(jobsLock) {
            if (
                playlistKey in deletingPlaylistKeys ||
                playlistKey in refreshingPlaylistKeys ||
                playlistKey in preparingPlaylistKeys ||
                playlistKey in silentRefreshingPlaylistKeys
            ) {
                Log.d(TAG, "Actualisation silencieuse ignorée : une opération catalogue est déjà active ($section).")
                return false
            }
            val activeSilentJob = runningJobs[key]
            if (activeSilentJob != null && activeSilentJob !== coroutineJob && activeSilentJob.isActive) {
                return false
            }
            // A pending or running retry of the same section wins over the silent refresh.
            if (runningJobs["retry:$playlistKey:$section"]?.isActive == true) return false

            // Only the xtream and m3u syncs are taken; retries of other sections keep running
            // alongside block.
            val automaticJobs = takeAutomaticSyncJobsLocked(playlistKey)
            silentRefreshingPlaylistKeys += playlistKey
            runningJobs[key] = coroutineJob
            automaticJobs
        }
        oldJobs.forEach { job ->
            if (job !== coroutineJob) job.cancel()
        }
        try {
            oldJobs.forEach { job ->
                if (job !== coroutineJob) job.cancelAndJoin()
            }
            // block runs in the caller's context, not on Dispatchers.IO as in the other
            // operations.
            block()
        } finally {
            synchronized(jobsLock) {
                runningJobs.remove(key, coroutineJob)
                silentRefreshingPlaylistKeys -= playlistKey
            }
        }
        return true
    }

    internal fun isAutomaticSyncRunning(playlistKey: String): Boolean {
        // isCompleted == false also counts a lazy job not yet started and a job still cancelling,
        // both of which report isActive false.
        return synchronized(jobsLock) {
            listOf("xtream:$playlistKey", "m3u:$playlistKey").any { key ->
                runningJobs[key]?.isCompleted == false
            }
        }
    }

    /**
     * Unlike isAutomaticSyncRunning, this check counts only active jobs. The "refresh:" prefix
     * without a colon matches both whole-playlist and section refresh keys.
     */
    internal fun isPlaylistCatalogWorkRunning(playlistKey: String): Boolean {
        return synchronized(jobsLock) {
            runningJobs.any { (key, job) ->
                if (!job.isActive) return@any false
                key == "xtream:$playlistKey" ||
                    key == "m3u:$playlistKey" ||
                    key.startsWith("prepare:$playlistKey:") ||
                    key.startsWith("refresh:$playlistKey") ||
                    key.startsWith("silent:$playlistKey:") ||
                    key.startsWith("retry:$playlistKey:")
            }
        }
    }

    /**
     * Returns at once. The flag is set before the jobs are taken, all under the lock, so no new
     * sync, retry, preparation or refresh can register for the playlist until
     * deletePlaylistCacheWork releases it.
     */
    fun deletePlaylistCache(context: Context, playlist: Playlist) {
        val appContext = context.applicationContext
        val playlistKey = domCacheKey(playlist)
        val jobsToCancel = synchronized(jobsLock) {
            deletingPlaylistKeys += playlistKey
            takePlaylistJobsLocked(playlistKey)
        }
        // Cancelled outside the lock; the joins happen in deletePlaylistCacheWork.
        jobsToCancel.forEach { it.cancel() }

        appScope.launch {
            deletePlaylistCacheWork(jobsToCancel, appContext, playlistKey, playlist)
        }
    }

    /**
     * Waits for the cancelled jobs so none of them writes after the delete, then removes the
     * playlist's Room catalog and cache files. The deleting flag is released at the end, even
     * after a failure, so the playlist can be synced again if it is added back.
     */
    private suspend fun deletePlaylistCacheWork(
        jobsToCancel: List<Job>,
        appContext: Context,
        playlistKey: String,
        playlist: Playlist
    ) {
        try {
            jobsToCancel.forEach { it.cancelAndJoin() }
            // The Room catalog is deleted first, then each file cache. If any step throws, the
            // remaining steps are skipped and the error is only logged.
            DomCatalogRepository(DomDatabaseProvider.get(appContext).catalogDao()).deletePlaylist(playlistKey)
            MoviesCacheStorage.clearPlaylistCache(appContext, playlist)
            SeriesCacheStorage.clear(appContext, playlist)
            RadiosCacheStorage.clear(appContext, playlist)
            ActorMovieIndexStorage.deleteForPlaylist(appContext, playlist)
            ActorSeriesIndexStorage.deleteForPlaylist(appContext, playlist)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: Exception) {
            Log.e(TAG, "Suppression du cache de la liste echouee: ${error.message}", error)
        } finally {
            synchronized(jobsLock) {
                deletingPlaylistKeys -= playlistKey
            }
        }
    }

    /**
     * Cancels without joining and sets no flag, so a new sync may register before the old ones
     * have stopped. Refresh callers' Jobs are taken too, and their later remove(key, coroutineJob)
     * then finds nothing.
     */
    fun cancelPlaylistSync(playlist: Playlist) {
        takePlaylistJobs(domCacheKey(playlist)).forEach { it.cancel() }
    }

    private fun takePlaylistJobs(playlistKey: String): List<Job> {
        return synchronized(jobsLock) { takePlaylistJobsLocked(playlistKey) }
    }

    // Ne retire que les synchronisations automatiques (xtream et m3u) du catalogue.
    // Les opérations de préparation, d'actualisation ou de suppression restent enregistrées.
    private fun takeAutomaticSyncJobsLocked(playlistKey: String): List<Job> {
        val jobs = mutableListOf<Job>()
        runningJobs.remove("xtream:$playlistKey")?.let(jobs::add)
        runningJobs.remove("m3u:$playlistKey")?.let(jobs::add)
        // distinct() keeps a Job stored under several keys from being cancelled and joined twice.
        return jobs.distinct()
    }

    private fun takeBackgroundSyncJobsLocked(playlistKey: String): List<Job> {
        // Builds on the automatic set and adds preparations, silent refreshes and retries, but
        // never refresh entries.
        val jobs = takeAutomaticSyncJobsLocked(playlistKey).toMutableList()
        runningJobs.keys.filter { it.startsWith("prepare:$playlistKey:") }.forEach { key ->
            runningJobs.remove(key)?.let(jobs::add)
        }
        runningJobs.keys.filter { it.startsWith("silent:$playlistKey:") }.forEach { key ->
            runningJobs.remove(key)?.let(jobs::add)
        }
        runningJobs.keys.filter { it.startsWith("retry:$playlistKey:") }.forEach { key ->
            runningJobs.remove(key)?.let(jobs::add)
        }
        return jobs.distinct()
    }

    private fun takePlaylistJobsLocked(playlistKey: String): List<Job> {
        val jobs = takeBackgroundSyncJobsLocked(playlistKey).toMutableList()

        val refreshKeyPrefix = "refresh:$playlistKey"
        // Matches "refresh:k" and "refresh:k:live" but not "refresh:k2", which a bare prefix test
        // would also match.
        runningJobs.keys.filter { it == refreshKeyPrefix || it.startsWith("$refreshKeyPrefix:") }.forEach { key ->
            runningJobs.remove(key)?.let(jobs::add)
        }
        return jobs.distinct()
    }

    private fun startJob(key: String, playlistKey: String, block: suspend () -> Unit) {
        val job = synchronized(jobsLock) {
            if (playlistKey in deletingPlaylistKeys) {
                Log.d(TAG, "Synchronisation ignoree pendant suppression (${syncTypeLabel(key)})")
                return
            }
            if (playlistKey in refreshingPlaylistKeys) {
                Log.d(TAG, "Synchronisation ignoree pendant actualisation manuelle (${syncTypeLabel(key)})")
                return
            }
            if (playlistKey in preparingPlaylistKeys) {
                Log.d(TAG, "Synchronisation ignoree pendant preparation initiale (${syncTypeLabel(key)})")
                return
            }
            if (playlistKey in silentRefreshingPlaylistKeys) {
                Log.d(TAG, "Synchronisation ignoree pendant actualisation silencieuse (${syncTypeLabel(key)})")
                return
            }
            // An active entry makes the new request a no-op, so its forceServer and
            // prioritySection arguments are dropped. An entry that is cancelled or finished but
            // not yet removed by its handler is replaced.
            val existing = runningJobs[key]
            if (existing?.isActive == true) return
            if (existing != null) runningJobs.remove(key, existing)

            appScope.launch(start = CoroutineStart.LAZY) {
                runPremiumSync(block, key)
            }.also { createdJob ->
                // Supprime la même instance si le worker se termine ou est annulé, quelle que soit la méthode.
                createdJob.invokeOnCompletion { runningJobs.remove(key, createdJob) }
                runningJobs[key] = createdJob
            }
        }
        // Started after the lock is released, mirroring retrySectionSync.
        job.start()
    }

    /**
     * Maps a registry key to its kind for logs, e.g. "retry:k:live" gives "retry"; any unknown
     * prefix gives "catalogue".
     */
    internal fun syncTypeLabel(key: String): String = when {
        key.startsWith("xtream:") -> "xtream"
        key.startsWith("m3u:") -> "m3u"
        key.startsWith("refresh:") -> "refresh"
        key.startsWith("prepare:") -> "prepare"
        key.startsWith("silent:") -> "silent"
        key.startsWith("retry:") -> "retry"
        else -> "catalogue"
    }

}
