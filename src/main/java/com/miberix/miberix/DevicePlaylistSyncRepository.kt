/*
 * Keeps the device's playlists in line with the website through its API. Every call uses the
 * stored app token and runs on the IO dispatcher. Sync and every write share one mutex, so a
 * read–merge–save cycle never overlaps another one. Writes go through mutation, which supplies the
 * token and the stored revision. Each site answer is then passed to applyRemote, which merges it,
 * saves the local list and only then stores the new revision and bindings. The runtime report and
 * the category sync work outside the mutex, and neither touches the stored playlist list or the
 * revision.
 */
package com.miberix.miberix

import android.content.Context
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The device side of the website's playlist list. Every call needs the app token kept by
 * ActivationSecureStorage; without one it answers NoActivation and sends nothing. Each answer of
 * the site carries the whole list, which is merged into PlaylistStorage with
 * DevicePlaylistMergePolicy, and its revision is kept in DevicePlaylistSyncStorage for the next
 * write.
 */
class DevicePlaylistSyncRepository(
    context: Context,
    private val api: ActivationApiClient = ActivationApiClient(),
    private val activationStorage: ActivationSecureStorage = ActivationSecureStorage(context),
) {
    /**
     * Only the application context is kept, so the repository never holds a reference to a
     * shorter-lived context.
     */
    private val context = context.applicationContext
    private val syncStorage = DevicePlaylistSyncStorage(context)

    /**
     * Reads, merges and writes of the local list never interleave.
     */
    private val mutex = Mutex()

    suspend fun sync(): DevicePlaylistSyncResult = withContext(Dispatchers.IO) {
        mutex.withLock {
            val appToken = activationStorage.load()?.appToken ?: return@withLock DevicePlaylistSyncResult.NoActivation
            try {
                val merged = applyRemote(api.getDevicePlaylists(appToken))
                    ?: return@withLock DevicePlaylistSyncResult.Failed("Enregistrement local des listes impossible.")
                // An answer that adds, updates and removes nothing is reported as NoChanges, even
                // though its revision and bindings were still saved.
                if (merged.added + merged.updated + merged.removed == 0) {
                    DevicePlaylistSyncResult.NoChanges
                } else {
                    DevicePlaylistSyncResult.Applied(merged.added, merged.updated, merged.removed)
                }
            } catch (error: IOException) {
                // Only IOException is turned into Failed. Any other exception from the API or the
                // merge reaches the caller.
                DevicePlaylistSyncResult.Failed(error.message ?: "Synchronisation des listes impossible.")
            }
        }
    }

    /**
     * Creates the playlist on the site, or updates the remote one it (or the playlist it replaces)
     * is bound to. The app never sets a PIN itself: a protected playlist keeps the site's PIN and
     * currentPin proves it.
     */
    suspend fun upsert(
        playlist: Playlist,
        previousPlaylist: Playlist?,
        currentPin: String?,
    ): DevicePlaylistMutationResult = mutation { appToken, revision ->
        val isM3u = playlist.type.trim().lowercase() in setOf("m3u", "m3u8")
        // For m3u the URL is sent from the server field and the Xtream fields are null. For Xtream
        // m3uUrl is null. Unlike the other fields, the password is sent untrimmed.
        val body = DevicePlaylistWriteRequest(
            revision = revision,
            name = playlist.name.trim(),
            type = if (isM3u) "m3u" else "xtream",
            server = playlist.server.trim().takeUnless { isM3u },
            username = playlist.username.trim().takeUnless { isM3u },
            password = playlist.password.takeUnless { isM3u },
            m3uUrl = playlist.server.trim().takeIf { isM3u },
            pinProtected = playlist.pinProtected,
            currentPin = currentPin,
        )
        // A blank remoteId counts as none. An edited copy that lost its id still updates the
        // remote playlist bound to the playlist it replaces.
        val remoteId = playlist.remoteId?.takeIf { it.isNotBlank() } ?: previousPlaylist?.remoteId?.takeIf { it.isNotBlank() }
        val data = if (remoteId != null) {
            api.updateDevicePlaylist(appToken, remoteId, body)
        } else {
            api.createDevicePlaylist(appToken, body)
        }
        // A failed local save returns null, and mutation turns that into a Failed result.
        val merged = applyRemote(data) ?: return@mutation null
        DevicePlaylistMutationResult.Applied(
            playlists = merged.playlists,
            changedPlaylist = merged.playlists.firstOrNull { it.remoteId != null && it.remoteId == data.changedPlaylistId },
        )
    }

    /**
     * The site deletes first (a protected playlist needs its PIN); only then is the local copy and
     * its stored data removed. A playlist the site never knew is removed locally only.
     */
    suspend fun delete(playlist: Playlist, pinCode: String?): DevicePlaylistMutationResult = mutation { appToken, revision ->
        val remoteId = playlist.remoteId?.takeIf { it.isNotBlank() }
        // An IOException from the site ends the call before the local delete, so the playlist
        // stays on the device.
        if (remoteId != null) {
            applyRemote(api.deleteDevicePlaylist(appToken, remoteId, DevicePlaylistDeleteRequest(revision, pinCode)))
                ?: return@mutation null
        }
        val local = PlaylistStorage.deletePlaylist(context, playlist)
        // A delete that is not persisted gives null, which mutation reports as a local save
        // failure.
        if (local.wasPersisted) DevicePlaylistMutationResult.Applied(local.playlists) else null
    }

    /**
     * activePlaylist is the playlist the device is using, or null when none is usable. The stored
     * selection that is not reported as active is the one found expired or unusable.
     */
    suspend fun reportRuntimeStatus(
        activePlaylist: Playlist?,
        playlists: List<Playlist>,
    ): DevicePlaylistRuntimeReportResult = withContext(Dispatchers.IO) {
        val appToken = activationStorage.load()?.appToken ?: return@withContext DevicePlaylistRuntimeReportResult.NoActivation
        // The stored last selection is compared with the active playlist to mark an expired entry.
        val selected = PlaylistStorage.loadLastPlaylist(context)
        val body = DevicePlaylistRuntimeStatusRequest(
            activePlaylistId = activePlaylist?.remoteId?.takeIf { it.isNotBlank() },
            playlists = playlists.mapNotNull { playlist ->
                val id = playlist.remoteId?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                DevicePlaylistRuntimeStatusItem(
                    id = id,
                    isExpired = !PlaylistStorage.isSamePlaylist(playlist, activePlaylist) &&
                        PlaylistStorage.isSamePlaylist(playlist, selected),
                )
            },
        )
        try {
            val data = api.reportDevicePlaylistRuntimeStatus(appToken, body)
            if (data.accepted) {
                DevicePlaylistRuntimeReportResult.Reported
            } else {
                DevicePlaylistRuntimeReportResult.Failed("Statut refusé par le site.")
            }
        } catch (error: IOException) {
            DevicePlaylistRuntimeReportResult.Failed(error.message ?: "Statut des listes non envoyé.")
        }
    }

    /**
     * For each bound playlist and section: local edits not yet synced (hidden or ordered
     * categories) or a changed category catalog are sent to the site; otherwise the site's hidden
     * and ordered categories are applied locally. Errors are thrown to the caller.
     */
    suspend fun syncCategoryCustomizations(
        catalogRepository: DomCatalogRepository,
        playlists: List<Playlist>,
    ): Unit = withContext(Dispatchers.IO) {
        // Without a token the call returns quietly and sends nothing.
        val appToken = activationStorage.load()?.appToken ?: return@withContext
        // Records are looked up by id, and a playlist whose id the site does not list is skipped.
        val records = api.getDevicePlaylists(appToken).playlists.associateBy { it.id }
        playlists.forEach { playlist ->
            val remoteId = playlist.remoteId?.takeIf { it.isNotBlank() } ?: return@forEach
            val record = records[remoteId] ?: return@forEach
            DomCategoryVisibilitySection.entries.forEach { section ->
                val orderSection = DomCategoryOrderSection.entries.first { it.storageValue == section.storageValue }
                val playlistKey = domCacheKey(playlist)
                val counts = catalogRepository.getCategoryCounts(playlistKey, section.catalogSection)
                val items = catalogRepository.getCategories(playlistKey, section.catalogSection).map {
                    // The fresh per-category count wins, and the stored itemCount is used only
                    // when the counts map has no entry.
                    DomCategoryCatalogItem(it.categoryId, it.categoryName, counts[it.categoryId] ?: it.itemCount)
                }
                val remote = record.categoryCustomizations[section.storageValue]
                val hiddenDirty = DomCategoryVisibilityStorage.isDirty(context, playlist, section)
                val orderDirty = DomCategoryOrderStorage.isDirty(context, playlist, orderSection)
                val catalogHash = DomCategoryCatalogSyncStorage.hash(items)
                // An empty catalog never counts as changed, so an unloaded section cannot wipe the
                // site's data.
                val catalogChanged = items.isNotEmpty() &&
                    catalogHash != DomCategoryCatalogSyncStorage.loadHash(context, playlist, section)

                // Nothing local to send: the site's hidden set and order overwrite the local ones,
                // or are left alone when the site has no record for this section.
                if (!hiddenDirty && !orderDirty && !catalogChanged) {
                    if (remote != null) {
                        DomCategoryVisibilityStorage.applyRemote(context, playlist, section, remote.hiddenCategoryIds.toSet())
                        DomCategoryOrderStorage.applyRemote(context, playlist, orderSection, remote.categoryIds, remote.updatedAt)
                    }
                    return@forEach
                }

                // A field edited here wins; the other keeps the site's value.
                val hidden = if (hiddenDirty || remote == null) {
                    DomCategoryVisibilityStorage.load(context, playlist, section).toList()
                } else {
                    remote.hiddenCategoryIds
                }
                val order = if (orderDirty || remote == null) {
                    DomCategoryOrderStorage.load(context, playlist, orderSection)
                } else {
                    remote.categoryIds
                }
                // With nothing hidden, no order and no catalog, the section is reset on the site
                // instead of saved empty.
                val saved = if (hidden.isEmpty() && order.isEmpty() && items.isEmpty()) {
                    api.resetDevicePlaylistCategoryCustomization(appToken, remoteId, section.storageValue)
                } else {
                    api.saveDevicePlaylistCategoryCustomization(
                        appToken,
                        remoteId,
                        section.storageValue,
                        DevicePlaylistCategoryCustomizationRequest(
                            categoryIds = order,
                            categories = items.map { DevicePlaylistCategoryItem(it.id, it.name, it.itemCount) },
                            hiddenCategoryIds = hidden,
                            totalCount = catalogRepository.getSectionTotal(playlistKey, section.catalogSection),
                        ),
                    )
                }
                // The local state is marked synced with what the site returned, which can differ
                // from what was sent. Both hashes are stored so that an unchanged catalog does not
                // trigger another upload.
                DomCategoryVisibilityStorage.markSynced(context, playlist, section, saved.hiddenCategoryIds.toSet())
                DomCategoryOrderStorage.markSynced(context, playlist, orderSection, saved.categoryIds, saved.updatedAt)
                DomCategoryCatalogSyncStorage.saveHash(context, playlist, section, catalogHash)
                DomCategoryOrderStorage.saveCatalogHash(context, playlist, orderSection, DomCategoryOrderStorage.catalogHash(items))
            }
        }
    }

    /**
     * Runs one write under the lock with the token and the last known revision (read from the site
     * when none is stored yet). A null from the block means the local save failed.
     */
    private suspend fun mutation(
        block: suspend (appToken: String, revision: String) -> DevicePlaylistMutationResult?,
    ): DevicePlaylistMutationResult = withContext(Dispatchers.IO) {
        mutex.withLock {
            val appToken = activationStorage.load()?.appToken ?: return@withLock DevicePlaylistMutationResult.NoActivation
            try {
                // With no stored revision, the list is fetched and merged once and the revision
                // read again. If the merge fails or still yields none, the write is not sent.
                val revision = syncStorage.load().revision
                    ?: applyRemote(api.getDevicePlaylists(appToken))?.let { syncStorage.load().revision }
                    ?: return@withLock DevicePlaylistMutationResult.Failed("Révision des listes inconnue.")
                block(appToken, revision)
                    ?: DevicePlaylistMutationResult.Failed("Enregistrement local des listes impossible.")
            } catch (error: IOException) {
                DevicePlaylistMutationResult.Failed(error.message ?: "Synchronisation avec le site impossible.")
            }
        }
    }

    /**
     * Merges the site's list into the stored one and keeps the new revision and bindings. Returns
     * null when the local list could not be saved; the revision is then left as it was.
     */
    private fun applyRemote(data: DevicePlaylistSyncData): DevicePlaylistMergePolicy.MergeResult? {
        val local = PlaylistStorage.loadPlaylists(context)
        val state = syncStorage.load()
        val merged = DevicePlaylistMergePolicy.merge(
            DevicePlaylistMergePolicy.sanitizeLocalPlaylists(local),
            state.bindings,
            data.playlists,
        )
        // Nothing is saved when the merged list equals the local one. A failed save returns before
        // the revision is written, so the next write reuses the old revision.
        if (merged.playlists != local && !PlaylistStorage.savePlaylists(context, merged.playlists)) return null
        // Revision and bindings are stored together, and only after the list itself is safely
        // saved.
        syncStorage.save(DevicePlaylistSyncState(data.revision, merged.bindings))
        return merged
    }
}
