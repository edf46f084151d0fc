/*
 * Reconciles a local playlist list with remote device records: enabled, valid records become
 * playlists keyed by remote id. Local playlists tied to ids the server no longer offers are
 * deleted, then each remote playlist replaces its matching local entry or is appended. Matching
 * tries the remote id first and falls back to a SHA-256 fingerprint of type, server and username,
 * so unbound legacy entries can be adopted or removed. merge returns the new list, fresh bindings
 * to pass back as previousBindings on the next call, and change counts.
 */
package com.miberix.miberix

import java.security.MessageDigest

object DevicePlaylistMergePolicy {

    data class MergeResult(
        val playlists: List<Playlist>,
        val bindings: List<RemotePlaylistBinding>,
        val added: Int,
        val updated: Int,
        val removed: Int
    )

    fun merge(
        localPlaylists: List<Playlist>,
        previousBindings: List<RemotePlaylistBinding>,
        remoteRecords: List<DevicePlaylistRecord>
    ): MergeResult {
        val playlists = localPlaylists.toMutableList()
        /**
         * Disabled records and records toPlaylistOrNull rejects are dropped. For duplicate ids the
         * first record wins, and the map keeps remote order, so new playlists are appended in that
         * order.
         */
        val remoteById = remoteRecords
            .filter { it.enabled }
            .mapNotNull { remote -> toPlaylistOrNull(remote)?.let { remote.id to it } }
            .distinctBy { it.first }
            .toMap()
        val bindingsByRemote = previousBindings.associateBy { it.remoteId }
        // Remote ids that are bound locally but no longer offered by the server
        val removedRemoteIds = linkedSetOf<String>()
        /**
         * Because remoteById omits disabled or invalid records, disabling a record on the server
         * also removes its local playlist.
         */
        previousBindings
            .filter { it.remoteId !in remoteById }
            .mapTo(removedRemoteIds) { it.remoteId }
        /**
         * A playlist carrying a trimmed remote id that is not offered is removed even when no
         * binding for it exists.
         */
        playlists
            .mapNotNull { playlist ->
                playlist.remoteId
                    ?.trim()
                    ?.takeIf { remoteId -> remoteId.isNotBlank() && remoteId !in remoteById }
            }
            .forEach(removedRemoteIds::add)

        var removed = 0
        /**
         * Each stale id deletes at most one playlist. The first is the one whose trimmed remote id
         * matches; otherwise it is the first unbound playlist whose fingerprint equals the
         * binding's stored one. If neither matches, nothing is removed and removed stays
         * unchanged.
         */
        removedRemoteIds
            .toSet()
            .forEach { remoteId ->
                val boundIndex = playlists.indexOfFirst { it.remoteId?.trim() == remoteId }
                val legacyFingerprint = bindingsByRemote[remoteId]?.localFingerprint
                val fallbackIndex = boundIndex.takeIf { it >= 0 }
                    ?: legacyFingerprint?.let { expectedFingerprint ->
                        playlists.indexOfFirst { sourcePlaylist ->
                            sourcePlaylist.remoteId.isNullOrBlank() && fingerprint(sourcePlaylist) == expectedFingerprint
                        }
                    }
                        ?.takeIf { it >= 0 }
                if (fallbackIndex != null) {
                    playlists.removeAt(fallbackIndex)
                    removed++
                }
            }

        var added = 0
        var updated = 0
        val bindings = remoteById.map { (remoteId, remotePlaylist) ->
            var index = playlists.indexOfFirst { it.remoteId == remoteId }
            if (index < 0) {
                val expectedFingerprint = bindingsByRemote[remoteId]?.localFingerprint ?: fingerprint(remotePlaylist)
                // Without a binding, the remote playlist's own fingerprint is used, so an unbound
                // local entry with the same type, server and username is adopted rather than
                // duplicated.
                index = playlists.indexOfFirst {
                    it.remoteId.isNullOrBlank() && fingerprint(it) == expectedFingerprint
                }
            }
            if (index >= 0) {
                // Counts as updated only when data-class equality differs. Merging the same record
                // twice yields added 1, then added 0 and updated 0.
                if (playlists[index] != remotePlaylist) {
                    playlists[index] = remotePlaylist
                    updated++
                }
            } else {
                playlists.add(remotePlaylist)
                added++
            }
            // Stores the remote playlist's fingerprint, which later merges compare against in
            // their fallback matching.
            RemotePlaylistBinding(remoteId, fingerprint(remotePlaylist))
        }

        return MergeResult(playlists, bindings, added, updated, removed)
    }

    /**
     * Drops exact duplicates, then any unbound entry sharing a trimmed, case-insensitive name and
     * fingerprint with a bound one. Entries with a remote id are never removed here.
     */
    fun sanitizeLocalPlaylists(playlists: List<Playlist>): List<Playlist> {
        val exact = playlists.distinct()
        if (exact.size < 2) return exact
        val boundSources = exact.filter { !it.remoteId.isNullOrBlank() }
        return exact.filterNot { playlist ->
            playlist.remoteId.isNullOrBlank() && boundSources.any { sameLegacyIdentity(playlist, it) }
        }
    }

    private fun sameLegacyIdentity(first: Playlist, second: Playlist): Boolean =
        first.name.trim().equals(second.name.trim(), ignoreCase = true) &&
            fingerprint(first) == fingerprint(second)

    private fun toPlaylistOrNull(record: DevicePlaylistRecord): Playlist? {
        // Names are cut to 120 characters. A blank id or name rejects the record.
        val name = record.name.trim().take(120)
        if (record.id.isBlank() || name.isBlank()) return null
        return when (record.type.trim().lowercase()) {
            "m3u" -> {
                // A null m3uUrl falls back to server. If both are blank, the record is rejected.
                val m3uUrl = (record.m3uUrl ?: record.server).orEmpty().trim()
                if (m3uUrl.isBlank()) null else Playlist(
                    name = name,
                    server = m3uUrl,
                    username = "",
                    password = "",
                    type = "m3u",
                    pinProtected = record.pinProtected,
                    pinSalt = record.pinSalt,
                    pinHash = record.pinHash,
                    pinIterations = record.pinIterations,
                    remoteId = record.id
                )
            }

            "xtream", "xtreamcodes", "xtream_codes" -> {
                // The record is rejected when the normalizer returns null, or when username or
                // password is blank after trimming.
                val server = normalizeXtreamServerUrlOrNull(record.server.orEmpty()) ?: return null
                val username = record.username?.trim().orEmpty()
                val password = record.password?.trim().orEmpty()
                if (username.isBlank() || password.isBlank()) {
                    null
                } else {
                    Playlist(
                        name = name,
                        server = server,
                        username = username,
                        password = password,
                        type = "xtream",
                        pinProtected = record.pinProtected,
                        pinSalt = record.pinSalt,
                        pinHash = record.pinHash,
                        pinIterations = record.pinIterations,
                        remoteId = record.id
                    )
                }
            }

            else -> null
        }
    }

    /**
     * Unknown types pass through trimmed and lowercased.
     */
    private fun canonicalPlaylistType(value: String): String =
        when (value.trim().lowercase()) {
            "xtream", "xtream_codes", "xtreamcodes" -> "xtream"
            "m3u", "m3u8" -> "m3u"
            else -> value.trim().lowercase()
        }

    private fun fingerprint(playlist: Playlist): String {
        val canonicalType = canonicalPlaylistType(playlist.type)
        val xtream = embeddedXtreamApiPlaylistOrNull(playlist).takeIf { canonicalType == "m3u" }
        val server = (xtream?.server ?: playlist.server).trim().trimEnd('/').lowercase()
        val username = (xtream?.username ?: playlist.username).trim().lowercase()
        // The NUL separator keeps adjacent fields from running together.
        return sha256(listOf(canonicalType, server, username).joinToString("\u0000"))
    }

    /**
     * Produces 64 lowercase hex characters from the UTF-8 bytes.
     */
    private fun sha256(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray())
            .joinToString("") { byte -> "%02x".format(byte) }
}
