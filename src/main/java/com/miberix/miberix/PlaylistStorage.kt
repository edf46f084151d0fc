package com.miberix.miberix

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

object PlaylistStorage {

    private const val PREFS_NAME = "dom_player_pro"
    private const val PLAYLISTS_KEY = "playlists"
    private const val LAST_PLAYLIST_KEY = "last_playlist"
    private const val SECURE_PLAYLISTS_KEY = "playlists_secure_v1"
    private const val SECURE_LAST_PLAYLIST_KEY = "last_playlist_secure_v1"
    private const val SECURE_PARENTAL_PIN_KEY = "parental_pin_secure_v1"
    private const val LEGACY_PARENTAL_PIN_KEY = "parental_pin_code"
    private const val PARENTAL_PREFS_NAME = "dom_player_pro_parental"
    private const val PARENTAL_LOCK_KEY = "parental_lock_active"
    private const val PARENTAL_SCHEMA_VERSION_KEY = "parental_schema_version"
    private const val LEGACY_GUARD_VERSION_KEY = "parental_security_guard_version"
    private const val PARENTAL_RECOVERY_KDF_VERSION_KEY =
        "parental_recovery_kdf_version"
    private const val PARENTAL_FAILED_ATTEMPTS_KEY = "parental_failed_attempts"
    private const val PARENTAL_RETRY_AFTER_EPOCH_KEY = "parental_retry_after_epoch_ms"
    private const val PARENTAL_RECOVERY_SALT_KEY = "parental_recovery_salt_v1"
    private const val PARENTAL_RECOVERY_HASH_KEY = "parental_recovery_hash_v1"
    /**
     * Sentinel written into the legacy plaintext PIN key once the PIN is stored encrypted. It is
     * not four digits, so isValidParentalPin never accepts it as a PIN, and
     * prepareParentalSecurityInternal reads it as a sign that an encrypted PIN should exist.
     */
    private const val DOWNGRADE_GUARD = "__DOM_PARENTAL_SECURE_V1__"
    /**
     * Any legacy PIN value that starts with this prefix but is not exactly DOWNGRADE_GUARD is
     * treated by hasUnsupportedFutureParentalState as a newer format, and all parental operations
     * then report a storage error.
     */
    private const val DOWNGRADE_GUARD_PREFIX = "__DOM_PARENTAL_SECURE_V"
    private const val PARENTAL_SCHEMA_VERSION = 1
    /**
     * Failed-attempt counter ceiling. retryDelayForAttempt maps attempts 1 and 2 to no delay, 3 to
     * 5 s, 4 to 10 s and 5 to 30 s, so once the counter is pinned at 5, every further miss costs
     * 30 s.
     */
    private const val MAX_FAILED_ATTEMPTS = 5
    private const val FIRST_DELAYED_ATTEMPT = 3
    private const val PARENTAL_ROLLBACK_ATTEMPTS = 2
    private const val FIRST_RETRY_DELAY_MILLIS = 5_000L
    private const val SECOND_RETRY_DELAY_MILLIS = 10_000L
    private const val MAX_RETRY_DELAY_MILLIS = 30_000L
    private const val PARENTAL_RECOVERY_SALT_BYTES = 16
    private const val PARENTAL_RECOVERY_HASH_BYTES = 32
    /**
     * 32 bytes × 8 = 256 bits, the PBKDF2 output length requested from the platform key factory.
     */
    private const val PARENTAL_RECOVERY_KEY_BITS = PARENTAL_RECOVERY_HASH_BYTES * 8
    private const val PARENTAL_RECOVERY_KDF_ITERATIONS = 310_000
    private const val PARENTAL_RECOVERY_KDF_VERSION = 1
    private const val PARENTAL_RECOVERY_KDF = "PBKDF2WithHmacSHA256"

    private const val ANDROID_KEY_STORE = "AndroidKeyStore"
    /**
     * The playlist data and the parental PIN use separate aliases, so deleting one key during
     * recovery leaves values encrypted under the other readable.
     */
    private const val KEYSTORE_ALIAS = "dom_player_pro_playlist_aes_v1"
    private const val PARENTAL_KEYSTORE_ALIAS =
        "dom_player_pro_parental_pin_aes_v1"
    private const val AES_TRANSFORMATION = "AES/GCM/NoPadding"

    private val gson = Gson()

    private fun playlistKey(playlist: Playlist): String {
        val type = playlist.type.trim().lowercase()
        val server = normalizedServer(playlist.server)
        val username = playlist.username.trim().lowercase()
        return "v2_${sha256Hex("$type\u0000$server\u0000$username")}"
    }

    /**
     * Unnormalised key form. It is only used to find values stored under it, which are then moved
     * to the hashed key or removed.
     */
    private fun legacyPlaylistKey(playlist: Playlist): String = "${playlist.server}_${playlist.username}"

    /**
     * Example: prefix "recent_movies" gives "recent_movies_v2_" followed by 64 hex characters. The
     * same name is used for the DomLargeJsonStorage file key and for the deletions in
     * clearPlaylistScopedData.
     */
    private fun largeJsonStorageKey(prefix: String, playlist: Playlist): String = "${prefix}_${playlistKey(playlist)}"

    private fun normalizedServer(value: String): String = value.trim().trimEnd('/').lowercase()

    /**
     * Folds spelling variants of the two known types so that comparisons treat them alike. Any
     * other value is only trimmed and lowercased.
     */
    private fun canonicalPlaylistType(value: String): String {
        return when (value.trim().lowercase()) {
            "m3u",
            "m3u8"
            -> "m3u"
            "xtream",
            "xtream_codes",
            "xtreamcodes"
            -> "xtream"
            else -> value.trim().lowercase()
        }
    }

    /**
     * Decides identity in a fixed order. When both sides carry a non-blank remoteId, only the ids
     * are compared. A one-sided remoteId is ignored. Otherwise the canonical types must match. For
     * m3u playlists, if both embed Xtream API details, their server and username are compared; if
     * not, only the normalised server URL is compared and usernames do not matter. All other types
     * compare server and username. A null on either side is never a match.
     */
    fun isSamePlaylist(
        first: Playlist?,
        second: Playlist?
    ): Boolean {
        if (first == null || second == null) return false

        val firstRemoteId = first.remoteId
            ?.trim()
            .orEmpty()
        val secondRemoteId = second.remoteId
            ?.trim()
            .orEmpty()

        if (
            firstRemoteId.isNotEmpty() &&
            secondRemoteId.isNotEmpty()
        ) {
            return firstRemoteId == secondRemoteId
        }

        if (
            canonicalPlaylistType(first.type) !=
            canonicalPlaylistType(second.type)
        ) {
            return false
        }

        if (canonicalPlaylistType(first.type) == "m3u") {
            val firstApi = embeddedXtreamApiPlaylistOrNull(first)
            val secondApi = embeddedXtreamApiPlaylistOrNull(second)
            if (firstApi != null && secondApi != null) {
                return normalizedServer(firstApi.server) ==
                    normalizedServer(secondApi.server) &&
                    firstApi.username.trim().lowercase() ==
                    secondApi.username.trim().lowercase()
            }
            // Reached when at most one m3u playlist exposes embedded API details, so two m3u
            // entries with the same URL but different usernames count as the same playlist.
            return normalizedServer(first.server) ==
                normalizedServer(second.server)
        }

        return normalizedServer(first.server) ==
            normalizedServer(second.server) &&
            first.username.trim().lowercase() ==
            second.username.trim().lowercase()
    }

    /**
     * Returns null when Gson throws on malformed JSON. The list type comes from an anonymous
     * TypeToken so the generic element type survives erasure.
     */
    private fun parsePlaylistsJson(json: String): List<Playlist>? {
        val type = object : TypeToken<List<Playlist>>() {}.type
        return runCatching { gson.fromJson<List<Playlist>>(json, type) }.getOrNull()
    }

    private fun parsePlaylistJson(json: String): Playlist? {
        return runCatching { gson.fromJson(json, Playlist::class.java) }.getOrNull()
    }

    /**
     * Refuses to overwrite stored data that it cannot read. If a secure payload exists but does
     * not decrypt or parse, or if only a legacy plaintext list exists and it does not parse, it
     * returns false without writing. An unreadable secure payload can only be replaced through
     * recoverUnavailableSecurePlaylists.
     */
    fun savePlaylists(context: Context, playlists: List<Playlist>): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val existingSecure = prefs.getString(SECURE_PLAYLISTS_KEY, null)
        if (existingSecure != null) {
            val decrypted = decryptString(existingSecure) ?: return false
            if (parsePlaylistsJson(decrypted) == null) return false
        } else {
            val legacy = prefs.getString(PLAYLISTS_KEY, null)
            if (legacy != null && parsePlaylistsJson(legacy) == null) return false
        }

        val json = gson.toJson(playlists)
        val encrypted = encryptString(json) ?: return false
        // commit is synchronous, and the read-back afterwards confirms that the exact ciphertext
        // was stored and the legacy plaintext key is gone before success is reported.
        return prefs.edit()
            .putString(SECURE_PLAYLISTS_KEY, encrypted)
            .remove(PLAYLISTS_KEY)
            .commit() &&
            prefs.getString(SECURE_PLAYLISTS_KEY, null) == encrypted &&
            !prefs.contains(PLAYLISTS_KEY)
    }

    /**
     * Reads the secure payload first. If it decrypts but the JSON does not parse, an empty list is
     * returned and the legacy key is not consulted. If decryption fails, the legacy plaintext list
     * is used, and a non-empty one is re-saved encrypted. That save is refused while the
     * unreadable secure value is still present, so the legacy list is returned but not migrated.
     */
    fun loadPlaylists(context: Context): List<Playlist> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val encrypted = prefs.getString(SECURE_PLAYLISTS_KEY, null)
        if (encrypted != null) {
            val decrypted = decryptString(encrypted)
            if (decrypted != null) {
                return parsePlaylistsJson(decrypted) ?: mutableListOf()
            }
        }

        val legacyJson = prefs.getString(PLAYLISTS_KEY, null) ?: return mutableListOf()
        val legacyPlaylists = parsePlaylistsJson(legacyJson) ?: mutableListOf()
        if (legacyPlaylists.isNotEmpty()) {
            savePlaylists(context, legacyPlaylists)
        }
        return legacyPlaylists
    }

    /**
     * Builds the next list in one pass. The first existing entry that matches either
     * playlistToReplace or the new playlist is swapped for the new playlist in its position, later
     * matches are dropped, and if nothing matched the new playlist is appended. Example: with
     * current [A, B, C], replacing A with X where X is the same playlist as C gives [X, B],
     * because C matches after X has been inserted.
     */
    fun upsertPlaylist(
        context: Context,
        playlist: Playlist,
        playlistToReplace: Playlist? = null
    ): PlaylistMutationResult {
        val prefs =
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Checked before loadPlaylists because that call hides an unreadable secure payload behind
        // an empty list or the legacy list.
        val recoveryRequired =
            isSecurePlaylistPayloadUnreadable(prefs)
        val current = loadPlaylists(context)
        var inserted = false
        val next = buildList {
            current.forEach { existing ->
                val replacesTarget =
                    playlistToReplace?.let {
                        isSamePlaylist(existing, it)
                    } == true
                val matchesPlaylist =
                    isSamePlaylist(existing, playlist)
                when {
                    replacesTarget && !inserted -> {
                        add(playlist)
                        inserted = true
                    }
                    replacesTarget -> Unit
                    matchesPlaylist && !inserted -> {
                        add(playlist)
                        inserted = true
                    }
                    matchesPlaylist -> Unit
                    else -> add(existing)
                }
            }
            if (!inserted) add(playlist)
        }
        // The overwrite path is only taken when the stored list cannot be read, nothing was loaded
        // and this is a plain add. Otherwise savePlaylists applies its own refusal rules, so an
        // add against an unreadable store with a non-empty legacy fallback fails and is not
        // persisted.
        val saved =
            if (
                recoveryRequired &&
                current.isEmpty() &&
                playlistToReplace == null
            ) {
                recoverUnavailableSecurePlaylists(
                    prefs = prefs,
                    playlists = next
                )
            } else {
                savePlaylists(context, next)
            }
        // On failure the caller gets back the list it loaded rather than the proposed one, so its
        // view stays in line with what is stored.
        return PlaylistMutationResult(
            playlists = if (saved) next else current,
            wasPersisted = saved
        )
    }

    /**
     * Removes every entry that isSamePlaylist matches and persists the result before touching
     * anything else, so a failed save leaves all related data in place. The last-playlist pointer
     * and the unscoped live state are cleared only when the deleted playlist is the last one and
     * clearing that pointer succeeds. Scoped data is removed whenever the save succeeds.
     */
    fun deletePlaylist(
        context: Context,
        playlist: Playlist
    ): PlaylistMutationResult {
        val current = loadPlaylists(context)
        val next = current.filterNot {
            isSamePlaylist(it, playlist)
        }.toMutableList()
        if (!savePlaylists(context, next)) {
            return PlaylistMutationResult(
                playlists = current,
                wasPersisted = false
            )
        }
        if (
            isSamePlaylist(
                loadLastPlaylist(context),
                playlist
            ) && clearLastPlaylist(context)
        ) {
            clearLegacyGlobalLiveState(context)
        }
        clearPlaylistScopedData(context, playlist)
        return PlaylistMutationResult(
            playlists = next,
            wasPersisted = true
        )
    }

    /**
     * Removes every stored trace for one playlist: the DomLargeJsonStorage files plus the
     * preference keys under both the hashed key and the legacy key. Both key forms are recomputed
     * from the given playlist, so it must normalise to the same type, server and username as the
     * stored one for the hashed keys to be found.
     */
    private fun clearPlaylistScopedData(
        context: Context,
        playlist: Playlist
    ) {
        val storageKey = playlistKey(playlist)
        val legacyKey = legacyPlaylistKey(playlist)
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        DomLargeJsonStorage.delete(context, largeJsonStorageKey("recent_channels", playlist))
        DomLargeJsonStorage.delete(context, largeJsonStorageKey("favorite_movies", playlist))
        DomLargeJsonStorage.delete(context, largeJsonStorageKey("recent_movies", playlist))
        DomLargeJsonStorage.delete(context, largeJsonStorageKey("favorite_series", playlist))
        DomLargeJsonStorage.delete(context, largeJsonStorageKey("recent_series", playlist))
        DomLargeJsonStorage.delete(context, largeJsonStorageKey("favorite_radios", playlist))
        DomLargeJsonStorage.delete(context, largeJsonStorageKey("recent_radios", playlist))
        prefs.edit()
            .remove("total_$storageKey")
            .remove("recent_channels_$storageKey")
            .remove("favorite_ids_$storageKey")
            .remove("favorite_movie_ids_$storageKey")
            .remove("favorite_movies_$storageKey")
            .remove("recent_movies_$storageKey")
            .remove("favorite_series_ids_$storageKey")
            .remove("favorite_series_$storageKey")
            .remove("recent_series_$storageKey")
            .remove("favorite_radios_$storageKey")
            .remove("recent_radios_$storageKey")
            .remove("last_section_$storageKey")
            .remove("last_category_index_$storageKey")
            .remove("last_stream_id_$storageKey")
            .remove("total_$legacyKey")
            .remove("recent_channels_$legacyKey")
            .remove("favorite_movie_ids_$legacyKey")
            .remove("favorite_movies_$legacyKey")
            .remove("recent_movies_$legacyKey")
            .remove("favorite_series_ids_$legacyKey")
            .remove("favorite_series_$legacyKey")
            .remove("recent_series_$legacyKey")
            .remove("favorite_radios_$legacyKey")
            .remove("recent_radios_$legacyKey")
            .commit()
    }

    /**
     * Writes under the hashed key and drops the legacy copy in the same asynchronous apply.
     */
    fun saveTotalChannels(context: Context, playlist: Playlist, total: Int) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putInt("total_${playlistKey(playlist)}", total)
            .remove("total_${legacyPlaylistKey(playlist)}")
            .apply()
    }

    /**
     * Migrates on read: a value found only under the legacy key is copied to the hashed key and
     * the legacy key is removed. Returns 0 when neither key exists.
     */
    fun loadTotalChannels(context: Context, playlist: Playlist): Int {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val newKey = "total_${playlistKey(playlist)}"
        val legacyKey = "total_${legacyPlaylistKey(playlist)}"
        if (prefs.contains(newKey)) return prefs.getInt(newKey, 0)
        if (prefs.contains(legacyKey)) {
            val total = prefs.getInt(legacyKey, 0)
            prefs.edit().putInt(newKey, total).remove(legacyKey).apply()
            return total
        }
        return 0
    }

    /**
     * Unscoped favourite set. Ints are stored as strings because SharedPreferences only holds
     * string sets.
     */
    fun saveFavoriteIds(context: Context, favoriteIds: Set<Int>) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putStringSet("favorite_ids", favoriteIds.map { it.toString() }.toSet()).apply()
    }

    /**
     * Entries that do not parse as Int are silently dropped.
     */
    fun loadFavoriteIds(context: Context): Set<Int> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val raw = prefs.getStringSet("favorite_ids", emptySet()) ?: emptySet()
        return raw.mapNotNull { it.toIntOrNull() }.toSet()
    }

    /**
     * Also removes the unscoped "favorite_ids" set when no last playlist is recorded or this
     * playlist is the last one. migrateLegacyFavoriteIdsIfNeeded treats the unscoped set as
     * belonging to that playlist, so keeping it could later copy stale ids over the scoped set.
     */
    fun saveFavoriteIds(context: Context, playlist: Playlist, favoriteIds: Set<Int>) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val key = "favorite_ids_${playlistKey(playlist)}"
        val editor = prefs.edit().putStringSet(key, favoriteIds.map { it.toString() }.toSet())
        val lastPlaylist = loadLastPlaylist(context)

        if (lastPlaylist == null || isSamePlaylist(lastPlaylist, playlist)) {
            editor.remove("favorite_ids")
        }
        editor.apply()
    }

    /**
     * The legacy migration only runs while the scoped key is absent, so an explicitly saved empty
     * set is never replaced by the unscoped set.
     */
    fun loadFavoriteIds(context: Context, playlist: Playlist): Set<Int> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val key = "favorite_ids_${playlistKey(playlist)}"

        if (!prefs.contains(key)) {
            migrateLegacyFavoriteIdsIfNeeded(context, prefs, playlist)
        }

        val raw = prefs.getStringSet(key, emptySet()) ?: emptySet()
        return raw.mapNotNull { it.toIntOrNull() }.toSet()
    }

    /**
     * recoveryRequired is true when a secure value exists but does not decrypt to a parsable
     * playlist. In that case the legacy plaintext is validated instead, and the new value is
     * written through encryptPlaylistRecoveryPayload, which may replace the playlist Keystore key.
     * Otherwise the existing secure value has to stay readable, and a legacy value that does not
     * parse blocks the write.
     */
    fun saveLastPlaylist(context: Context, playlist: Playlist): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val encrypted = prefs.getString(SECURE_LAST_PLAYLIST_KEY, null)
        val recoveryRequired =
            encrypted != null &&
                decryptString(encrypted)
                    ?.let(::parsePlaylistJson) == null
        if (encrypted != null && !recoveryRequired) {
            val decrypted = decryptString(encrypted) ?: return false
            if (parsePlaylistJson(decrypted) == null) return false
        } else {
            val legacy = prefs.getString(LAST_PLAYLIST_KEY, null)
            if (legacy != null && parsePlaylistJson(legacy) == null) {
                return false
            }
        }

        val json = gson.toJson(playlist)
        // encryptPlaylistRecoveryPayload falls back to deleting the shared playlist key, which
        // also leaves the encrypted playlist list undecryptable if it was sealed under the deleted
        // key.
        val nextEncrypted =
            if (recoveryRequired) {
                encryptPlaylistRecoveryPayload(json)
            } else {
                encryptString(json)
            } ?: return false
        return prefs.edit()
            .putString(SECURE_LAST_PLAYLIST_KEY, nextEncrypted)
            .remove(LAST_PLAYLIST_KEY)
            .commit() &&
            prefs.getString(SECURE_LAST_PLAYLIST_KEY, null) ==
            nextEncrypted &&
            !prefs.contains(LAST_PLAYLIST_KEY)
    }

    /**
     * A secure value that fails to decrypt or parse falls through to the legacy plaintext. A
     * parsable legacy playlist is re-saved encrypted, and the save result is ignored, so the
     * playlist is returned even if migration fails.
     */
    fun loadLastPlaylist(context: Context): Playlist? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val encrypted = prefs.getString(SECURE_LAST_PLAYLIST_KEY, null)
        if (encrypted != null) {
            val decrypted = decryptString(encrypted)
            if (decrypted != null) {
                val playlist = parsePlaylistJson(decrypted)
                if (playlist != null) return playlist
            }
        }

        val legacyJson = prefs.getString(LAST_PLAYLIST_KEY, null) ?: return null
        val playlist = parsePlaylistJson(legacyJson) ?: return null
        saveLastPlaylist(context, playlist)
        return playlist
    }

    /**
     * Removes both the plaintext and the encrypted pointer in one commit and confirms that neither
     * key remains.
     */
    fun clearLastPlaylist(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.edit()
            .remove(LAST_PLAYLIST_KEY)
            .remove(SECURE_LAST_PLAYLIST_KEY)
            .commit() &&
            !prefs.contains(LAST_PLAYLIST_KEY) &&
            !prefs.contains(SECURE_LAST_PLAYLIST_KEY)
    }

    /**
     * Saves the list as JSON through saveLargeJsonPayload. Both prefixes are the same string, so
     * the file name and the fallback preference key share one stem.
     */
    fun saveRecentChannels(context: Context, playlist: Playlist, channels: List<XtreamChannel>) {
        val json = gson.toJson(channels)
        saveLargeJsonPayload(context, playlist, "recent_channels", "recent_channels", json)
    }

    /**
     * Returns an empty list when nothing is stored anywhere or when the stored JSON fails to
     * parse.
     */
    fun loadRecentChannels(context: Context, playlist: Playlist): List<XtreamChannel> {
        val json = loadLargeJsonPayload(context, playlist, "recent_channels", "recent_channels") ?: return mutableListOf()
        val type = object : com.google.gson.reflect.TypeToken<List<XtreamChannel>>() {}.type
        return runCatching { gson.fromJson<List<XtreamChannel>>(json, type) }.getOrNull() ?: mutableListOf()
    }

    /**
     * True only when the file and both preference copies are confirmed gone.
     */
    fun clearRecentChannels(context: Context, playlist: Playlist): Boolean {
        return clearLargeJsonPayload(context, playlist, "recent_channels", "recent_channels")
    }

    /**
     * Saving under the hashed key also removes the legacy-key copy, so later loads never fall back
     * to the stale legacy set.
     */
    fun saveFavoriteMovieIds(context: Context, playlist: Playlist, favoriteIds: Set<Int>) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val key = "favorite_movie_ids_${playlistKey(playlist)}"
        prefs.edit()
            .putStringSet(key, favoriteIds.map { it.toString() }.toSet())
            .remove("favorite_movie_ids_${legacyPlaylistKey(playlist)}")
            .apply()
    }

    /**
     * Migrates on read like loadTotalChannels. An empty set is returned when neither key exists.
     */
    fun loadFavoriteMovieIds(context: Context, playlist: Playlist): Set<Int> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val newKey = "favorite_movie_ids_${playlistKey(playlist)}"
        val legacyKey = "favorite_movie_ids_${legacyPlaylistKey(playlist)}"
        if (prefs.contains(newKey)) {
            return (prefs.getStringSet(newKey, emptySet()) ?: emptySet())
                .mapNotNull { it.toIntOrNull() }
                .toSet()
        }
        // The set from getStringSet is copied before being written back, because SharedPreferences
        // does not allow the returned set to be modified or reused.
        val legacy = prefs.getStringSet(legacyKey, null)
        if (legacy != null) {
            prefs.edit()
                .putStringSet(newKey, legacy.toSet())
                .remove(legacyKey)
                .apply()
            return legacy.mapNotNull { it.toIntOrNull() }.toSet()
        }
        return emptySet()
    }

    /**
     * Same file-first layout as saveRecentChannels, under the "favorite_movies" stem.
     */
    fun saveFavoriteMovies(context: Context, playlist: Playlist, movies: List<XtreamMovie>) {
        val json = gson.toJson(movies)
        saveLargeJsonPayload(context, playlist, "favorite_movies", "favorite_movies", json)
    }

    /**
     * Empty list on a missing or unparsable payload.
     */
    fun loadFavoriteMovies(context: Context, playlist: Playlist): List<XtreamMovie> {
        val json = loadLargeJsonPayload(context, playlist, "favorite_movies", "favorite_movies") ?: return mutableListOf()
        val type = object : com.google.gson.reflect.TypeToken<List<XtreamMovie>>() {}.type
        return runCatching { gson.fromJson<List<XtreamMovie>>(json, type) }.getOrNull() ?: mutableListOf()
    }

    fun saveRecentMovies(context: Context, playlist: Playlist, movies: List<XtreamMovie>) {
        val json = gson.toJson(movies)
        saveLargeJsonPayload(context, playlist, "recent_movies", "recent_movies", json)
    }

    fun loadRecentMovies(context: Context, playlist: Playlist): List<XtreamMovie> {
        val json = loadLargeJsonPayload(context, playlist, "recent_movies", "recent_movies") ?: return mutableListOf()
        val type = object : com.google.gson.reflect.TypeToken<List<XtreamMovie>>() {}.type
        return runCatching { gson.fromJson<List<XtreamMovie>>(json, type) }.getOrNull() ?: mutableListOf()
    }

    fun clearRecentMovies(context: Context, playlist: Playlist): Boolean {
        return clearLargeJsonPayload(context, playlist, "recent_movies", "recent_movies")
    }

    /**
     * Mirrors saveFavoriteMovieIds for series ids.
     */
    fun saveFavoriteSeriesIds(context: Context, playlist: Playlist, favoriteIds: Set<Int>) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val key = "favorite_series_ids_${playlistKey(playlist)}"
        prefs.edit()
            .putStringSet(key, favoriteIds.map { it.toString() }.toSet())
            .remove("favorite_series_ids_${legacyPlaylistKey(playlist)}")
            .apply()
    }

    /**
     * Same read-side migration as loadFavoriteMovieIds.
     */
    fun loadFavoriteSeriesIds(context: Context, playlist: Playlist): Set<Int> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val newKey = "favorite_series_ids_${playlistKey(playlist)}"
        val legacyKey = "favorite_series_ids_${legacyPlaylistKey(playlist)}"
        if (prefs.contains(newKey)) {
            return (prefs.getStringSet(newKey, emptySet()) ?: emptySet())
                .mapNotNull { it.toIntOrNull() }
                .toSet()
        }
        val legacy = prefs.getStringSet(legacyKey, null)
        if (legacy != null) {
            prefs.edit()
                .putStringSet(newKey, legacy.toSet())
                .remove(legacyKey)
                .apply()
            return legacy.mapNotNull { it.toIntOrNull() }.toSet()
        }
        return emptySet()
    }

    /**
     * The list goes to a DomLargeJsonStorage file when possible and to the hashed preference key
     * otherwise.
     */
    fun saveFavoriteSeries(context: Context, playlist: Playlist, series: List<XtreamSeries>) {
        val json = gson.toJson(series)
        saveLargeJsonPayload(context, playlist, "favorite_series", "favorite_series", json)
    }

    fun loadFavoriteSeries(context: Context, playlist: Playlist): List<XtreamSeries> {
        val json = loadLargeJsonPayload(context, playlist, "favorite_series", "favorite_series") ?: return mutableListOf()
        val type = object : com.google.gson.reflect.TypeToken<List<XtreamSeries>>() {}.type
        return runCatching { gson.fromJson<List<XtreamSeries>>(json, type) }.getOrNull() ?: mutableListOf()
    }

    fun saveRecentSeries(context: Context, playlist: Playlist, series: List<XtreamSeries>) {
        val json = gson.toJson(series)
        saveLargeJsonPayload(context, playlist, "recent_series", "recent_series", json)
    }

    fun loadRecentSeries(context: Context, playlist: Playlist): List<XtreamSeries> {
        val json = loadLargeJsonPayload(context, playlist, "recent_series", "recent_series") ?: return mutableListOf()
        val type = object : com.google.gson.reflect.TypeToken<List<XtreamSeries>>() {}.type
        return runCatching { gson.fromJson<List<XtreamSeries>>(json, type) }.getOrNull() ?: mutableListOf()
    }

    fun clearRecentSeries(context: Context, playlist: Playlist): Boolean {
        return clearLargeJsonPayload(context, playlist, "recent_series", "recent_series")
    }

    /**
     * There is no scoped id set for radios; only the full object lists are stored.
     */
    fun saveFavoriteRadios(context: Context, playlist: Playlist, radios: List<XtreamRadio>) {
        val json = gson.toJson(radios)
        saveLargeJsonPayload(context, playlist, "favorite_radios", "favorite_radios", json)
    }

    fun loadFavoriteRadios(context: Context, playlist: Playlist): List<XtreamRadio> {
        val json = loadLargeJsonPayload(context, playlist, "favorite_radios", "favorite_radios") ?: return mutableListOf()
        val type = object : com.google.gson.reflect.TypeToken<List<XtreamRadio>>() {}.type
        return runCatching { gson.fromJson<List<XtreamRadio>>(json, type) }.getOrNull() ?: mutableListOf()
    }

    fun clearFavoriteRadios(context: Context, playlist: Playlist): Boolean {
        return clearLargeJsonPayload(context, playlist, "favorite_radios", "favorite_radios")
    }

    fun saveRecentRadios(context: Context, playlist: Playlist, radios: List<XtreamRadio>) {
        val json = gson.toJson(radios)
        saveLargeJsonPayload(context, playlist, "recent_radios", "recent_radios", json)
    }

    fun loadRecentRadios(context: Context, playlist: Playlist): List<XtreamRadio> {
        val json = loadLargeJsonPayload(context, playlist, "recent_radios", "recent_radios") ?: return mutableListOf()
        val type = object : com.google.gson.reflect.TypeToken<List<XtreamRadio>>() {}.type
        return runCatching { gson.fromJson<List<XtreamRadio>>(json, type) }.getOrNull() ?: mutableListOf()
    }

    fun clearRecentRadios(context: Context, playlist: Playlist): Boolean {
        return clearLargeJsonPayload(context, playlist, "recent_radios", "recent_radios")
    }

    /**
     * Unscoped live state, written synchronously with commit. The scoped overload below uses apply
     * and removes these keys.
     */
    fun saveLastState(context: Context, section: String, categoryIndex: Int, streamId: Int) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit()
            .putString("last_section", section)
            .putInt("last_category_index", categoryIndex)
            .putInt("last_stream_id", streamId)
            .commit()
    }

    /**
     * Stores state under the hashed key and drops the unscoped keys under the same condition that
     * saveFavoriteIds uses, so migrateLegacyLastStateIfNeeded cannot later copy them onto this
     * playlist.
     */
    fun saveLastState(context: Context, playlist: Playlist, section: String, categoryIndex: Int, streamId: Int) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val key = playlistKey(playlist)
        val editor = prefs.edit()
            .putString("last_section_$key", section)
            .putInt("last_category_index_$key", categoryIndex)
            .putInt("last_stream_id_$key", streamId)

        val lastPlaylist = loadLastPlaylist(context)
        if (lastPlaylist == null || isSamePlaylist(lastPlaylist, playlist)) {
            editor
                .remove("last_section")
                .remove("last_category_index")
                .remove("last_stream_id")
        }
        editor.apply()
    }

    /**
     * Defaults to "all" when nothing is stored.
     */
    fun loadLastSection(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getString("last_section", "all") ?: "all"
    }

    /**
     * Each scoped getter runs the migration first, so the unscoped values are moved only when the
     * playlist has no scoped state yet.
     */
    fun loadLastSection(context: Context, playlist: Playlist): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        migrateLegacyLastStateIfNeeded(context, prefs, playlist)
        return prefs.getString("last_section_${playlistKey(playlist)}", "all") ?: "all"
    }

    fun loadLastCategoryIndex(context: Context): Int {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getInt("last_category_index", 0)
    }

    fun loadLastCategoryIndex(context: Context, playlist: Playlist): Int {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        migrateLegacyLastStateIfNeeded(context, prefs, playlist)
        return prefs.getInt("last_category_index_${playlistKey(playlist)}", 0)
    }

    /**
     * -1 is returned when no stream id has been stored.
     */
    fun loadLastStreamId(context: Context): Int {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getInt("last_stream_id", -1)
    }

    fun loadLastStreamId(context: Context, playlist: Playlist): Int {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        migrateLegacyLastStateIfNeeded(context, prefs, playlist)
        return prefs.getInt("last_stream_id_${playlistKey(playlist)}", -1)
    }

    /**
     * Runs the full preparation, so even this read may migrate or rewrite parental storage.
     */
    @Synchronized
    fun hasParentalPin(context: Context): Boolean =
        loadParentalSecurityState(context).hasPin

    /**
     * Migrates or repairs parental-control state, encrypting any remaining
     * plaintext PIN.
     */
    @Synchronized
    fun prepareParentalSecurity(context: Context): Boolean =
        prepareParentalSecurityInternal(context) !=
            ParentalPreparationStatus.STORAGE_ERROR

    /**
     * Maps the preparation result to a UI state. On a storage error, hasPin is computed from the
     * raw keys and counts the guard sentinel as a PIN, so the state fails closed: present but
     * locked. The recovery state is always reported as locked.
     */
    @Synchronized
    fun loadParentalSecurityState(context: Context): ParentalSecurityState {
        val preparation = prepareParentalSecurityInternal(context)
        val securePrefs = parentalPreferences(context)
        val legacyPrefs = legacyPreferences(context)
        val hasPin =
            securePrefs.contains(SECURE_PARENTAL_PIN_KEY) ||
                !legacyPrefs.getString(LEGACY_PARENTAL_PIN_KEY, null).isNullOrEmpty()
        return when (preparation) {
            ParentalPreparationStatus.NO_PIN -> ParentalSecurityState(
                hasPin = false,
                isLocked = false,
                isStorageAvailable = true,
                isRecoveryRequired = false
            )
            // A missing lock flag reads as locked.
            ParentalPreparationStatus.READY -> ParentalSecurityState(
                hasPin = true,
                isLocked = securePrefs.getBoolean(PARENTAL_LOCK_KEY, true),
                isStorageAvailable = true,
                isRecoveryRequired = false
            )
            ParentalPreparationStatus.RECOVERY_REQUIRED -> ParentalSecurityState(
                hasPin = true,
                isLocked = true,
                isStorageAvailable = true,
                isRecoveryRequired = true
            )
            ParentalPreparationStatus.STORAGE_ERROR -> ParentalSecurityState(
                hasPin = hasPin,
                isLocked = hasPin,
                isStorageAvailable = false,
                isRecoveryRequired = false
            )
        }
    }

    fun saveParentalPin(
        context: Context,
        pin: String,
        isLocked: Boolean
    ): Boolean {
        synchronized(this) {
            if (!isValidParentalPin(pin)) return false
            val securePrefs = parentalPreferences(context)
            val legacyPrefs = legacyPreferences(context)
            if (hasUnsupportedFutureParentalState(securePrefs, legacyPrefs)) {
                return false
            }
            return saveSecureParentalState(
                parentalPrefs = securePrefs,
                legacyPrefs = legacyPrefs,
                pin = pin,
                isLocked = isLocked,
                refreshRecoveryVerifier = true
            )
        }
    }

    /**
     * Order of checks: format, preparation, the active throttle window, then comparison. A missing
     * PIN answers INCORRECT without counting an attempt. Malformed input is rejected before
     * storage is touched and does not count either.
     */
    @Synchronized
    fun verifyParentalPin(
        context: Context,
        candidate: String
    ): ParentalPinVerificationResult {
        if (!isValidParentalPin(candidate)) {
            return ParentalPinVerificationResult(ParentalPinVerificationStatus.INVALID_FORMAT)
        }
        val preparation = prepareParentalSecurityInternal(context)
        if (preparation == ParentalPreparationStatus.STORAGE_ERROR) {
            return ParentalPinVerificationResult(ParentalPinVerificationStatus.STORAGE_ERROR)
        }
        if (preparation == ParentalPreparationStatus.NO_PIN) {
            return ParentalPinVerificationResult(ParentalPinVerificationStatus.INCORRECT)
        }

        val securePrefs = parentalPreferences(context)
        val legacyPrefs = legacyPreferences(context)
        val timestamp = System.currentTimeMillis()
        val retryAfter = securePrefs.getLong(
            PARENTAL_RETRY_AFTER_EPOCH_KEY,
            0L
        )
        // Example: if the stored retry time is now + 120000 ms, the caller is told 30000 ms and
        // the stored time is rewritten to now + 30000, so a retry time set further ahead, for
        // instance under a changed clock, cannot lock the user out for longer than the maximum.
        if (retryAfter > timestamp) {
            val remainingMillis = retryAfter - timestamp
            val remaining = remainingMillis.coerceAtMost(MAX_RETRY_DELAY_MILLIS)
            // A retry time further out than the maximum delay is clamped to the maximum.
            if (
                remainingMillis > MAX_RETRY_DELAY_MILLIS &&
                !persistParentalThrottle(
                    parentalPrefs = securePrefs,
                    failedAttempts = securePrefs.getInt(
                        PARENTAL_FAILED_ATTEMPTS_KEY,
                        0
                    ),
                    retryAfterEpochMillis = timestamp + MAX_RETRY_DELAY_MILLIS
                )
            ) {
                return ParentalPinVerificationResult(
                    ParentalPinVerificationStatus.STORAGE_ERROR
                )
            }
            return ParentalPinVerificationResult(
                status = ParentalPinVerificationStatus.RETRY_LATER,
                retryAfterMillis = remaining
            )
        }

        // READY compares against the decrypted PIN. RECOVERY_REQUIRED compares PBKDF2 hashes
        // because the encrypted PIN cannot be read. A recovery metadata problem is a storage
        // error, not a wrong guess.
        val matches = when (preparation) {
            ParentalPreparationStatus.READY -> {
                val storedPin = loadVerifiedSecureParentalPin(securePrefs)
                    ?: return ParentalPinVerificationResult(
                        ParentalPinVerificationStatus.STORAGE_ERROR
                    )
                constantTimePinEquals(storedPin, candidate)
            }
            ParentalPreparationStatus.RECOVERY_REQUIRED -> {
                when (verifyRecoveryPin(securePrefs, candidate)) {
                    RecoveryPinVerificationStatus.MATCH -> true
                    RecoveryPinVerificationStatus.MISMATCH -> false
                    RecoveryPinVerificationStatus.STORAGE_ERROR ->
                        return ParentalPinVerificationResult(
                            ParentalPinVerificationStatus.STORAGE_ERROR
                        )
                }
            }
            ParentalPreparationStatus.NO_PIN,
            ParentalPreparationStatus.STORAGE_ERROR -> {
                return ParentalPinVerificationResult(
                    ParentalPinVerificationStatus.STORAGE_ERROR
                )
            }
        }

        // A recovery match rebuilds the encrypted PIN under a new Keystore key.
        // saveSecureParentalState also zeroes the throttle, so no separate clear is needed on that
        // path.
        if (matches) {
            if (preparation == ParentalPreparationStatus.RECOVERY_REQUIRED) {
                return if (
                    recreateSecureParentalStateFromRecovery(
                        securePrefs = securePrefs,
                        legacyPrefs = legacyPrefs,
                        pin = candidate
                    )
                ) {
                    ParentalPinVerificationResult(ParentalPinVerificationStatus.VERIFIED)
                } else {
                    ParentalPinVerificationResult(
                        ParentalPinVerificationStatus.STORAGE_ERROR
                    )
                }
            }
            val cleared = persistParentalThrottle(
                parentalPrefs = securePrefs,
                failedAttempts = 0,
                retryAfterEpochMillis = 0L
            )
            return if (cleared) {
                ParentalPinVerificationResult(ParentalPinVerificationStatus.VERIFIED)
            } else {
                ParentalPinVerificationResult(ParentalPinVerificationStatus.STORAGE_ERROR)
            }
        }

        // Example: a stored count of 2 becomes 3, giving a 5000 ms delay, retryAfter = now + 5000
        // and a RETRY_LATER result. At a stored 5 the count stays 5 and the delay is 30000 ms.
        val failedAttempts = (securePrefs.getInt(
            PARENTAL_FAILED_ATTEMPTS_KEY,
            0
        ) + 1).coerceAtMost(MAX_FAILED_ATTEMPTS)
        val delay = retryDelayForAttempt(failedAttempts)
        val saved = persistParentalThrottle(
            parentalPrefs = securePrefs,
            failedAttempts = failedAttempts,
            retryAfterEpochMillis = if (delay > 0L) timestamp + delay else 0L
        )
        if (!saved) {
            return ParentalPinVerificationResult(ParentalPinVerificationStatus.STORAGE_ERROR)
        }
        return if (delay > 0L) {
            ParentalPinVerificationResult(
                status = ParentalPinVerificationStatus.RETRY_LATER,
                retryAfterMillis = delay
            )
        } else {
            ParentalPinVerificationResult(ParentalPinVerificationStatus.INCORRECT)
        }
    }

    /**
     * Only allowed when the encrypted PIN is readable. The parental file is cleared entirely,
     * which also drops the recovery hash and the throttle counters. Then the legacy sentinel and
     * guard version are removed and the legacy lock is set to false. If either step fails, both
     * snapshots are restored and false is returned. Afterwards preparation reports NO_PIN.
     */
    fun deleteParentalPin(context: Context): Boolean {
        synchronized(this) {
            val preparation = prepareParentalSecurityInternal(context)
            if (preparation != ParentalPreparationStatus.READY) return false
            val securePrefs = parentalPreferences(context)
            val legacyPrefs = legacyPreferences(context)
            val secureBackup = securePrefs.all.toMap()
            val legacyBackup = snapshotLegacyParentalState(legacyPrefs)
            val secureCleared = securePrefs.edit().clear().commit() &&
                securePrefs.all.isEmpty()
            if (!secureCleared) {
                restoreWholePreferenceSnapshot(securePrefs, secureBackup)
                return false
            }
            val legacyCleared = legacyPrefs.edit()
                .remove(LEGACY_PARENTAL_PIN_KEY)
                .remove(LEGACY_GUARD_VERSION_KEY)
                .putBoolean(PARENTAL_LOCK_KEY, false)
                .commit() &&
                !legacyPrefs.contains(LEGACY_PARENTAL_PIN_KEY) &&
                !legacyPrefs.contains(LEGACY_GUARD_VERSION_KEY) &&
                !legacyPrefs.getBoolean(PARENTAL_LOCK_KEY, false)
            if (legacyCleared) return true

            restoreWholePreferenceSnapshot(securePrefs, secureBackup)
            restoreLegacyParentalSnapshot(legacyPrefs, legacyBackup)
            return false
        }
    }

    /**
     * After writing the flag, success also requires the stored PIN to still decrypt. On any
     * failure the whole parental file is restored from the snapshot taken before the write.
     */
    @Synchronized
    fun saveParentalLockState(context: Context, isLocked: Boolean): Boolean {
        val preparation = prepareParentalSecurityInternal(context)
        if (preparation != ParentalPreparationStatus.READY) return false
        val securePrefs = parentalPreferences(context)
        val previous = securePrefs.all.toMap()
        val saved = securePrefs.edit().putBoolean(PARENTAL_LOCK_KEY, isLocked).commit() &&
            securePrefs.getBoolean(PARENTAL_LOCK_KEY, !isLocked) == isLocked &&
            loadVerifiedSecureParentalPin(securePrefs) != null
        if (!saved) restoreWholePreferenceSnapshot(securePrefs, previous)
        return saved
    }

    /**
     * Not annotated itself, but loadParentalSecurityState holds the monitor.
     */
    fun loadParentalLockState(context: Context): Boolean =
        loadParentalSecurityState(context).isLocked

    /**
     * Decision order: a newer unsupported format is a storage error. A readable encrypted PIN is
     * completed with current metadata, a matching recovery verifier and the guard, and becomes
     * READY. A valid four-digit plaintext legacy PIN is migrated to encrypted storage. A version-1
     * guard with no readable encrypted PIN means the key or ciphertext was lost, and this becomes
     * RECOVERY_REQUIRED when the recovery metadata is well formed. Any other leftover PIN data is
     * a storage error, and empty storage is NO_PIN.
     */
    private fun prepareParentalSecurityInternal(
        context: Context
    ): ParentalPreparationStatus {
        val securePrefs = parentalPreferences(context)
        val legacyPrefs = legacyPreferences(context)
        if (hasUnsupportedFutureParentalState(securePrefs, legacyPrefs)) {
            return ParentalPreparationStatus.STORAGE_ERROR
        }
        val legacyPlainPin = legacyPrefs.getString(LEGACY_PARENTAL_PIN_KEY, null)
        val secureStoredPin = loadVerifiedSecureParentalPin(securePrefs)

        if (secureStoredPin != null) {
            if (
                !ensureCurrentParentalMetadata(securePrefs, legacyPrefs) ||
                !ensureRecoveryVerifier(
                    parentalPrefs = securePrefs,
                    pin = secureStoredPin,
                    refreshRecoveryVerifier = false
                )
            ) {
                return ParentalPreparationStatus.STORAGE_ERROR
            }
            if (!writeAndVerifyDowngradeGuard(legacyPrefs)) {
                return ParentalPreparationStatus.STORAGE_ERROR
            }
            return ParentalPreparationStatus.READY
        }

        // The migrated lock state comes from the legacy flag, and a missing flag migrates as
        // unlocked here.
        if (legacyPlainPin != null && isValidParentalPin(legacyPlainPin)) {
            val migrated = saveSecureParentalState(
                parentalPrefs = securePrefs,
                legacyPrefs = legacyPrefs,
                pin = legacyPlainPin,
                isLocked = legacyPrefs.getBoolean(PARENTAL_LOCK_KEY, false),
                refreshRecoveryVerifier = true
            )
            return if (migrated) {
                ParentalPreparationStatus.READY
            } else {
                ParentalPreparationStatus.STORAGE_ERROR
            }
        }

        // Reached only when the encrypted PIN is absent or undecryptable. The guard's lock flag is
        // not checked on this path.
        if (
            legacyPlainPin == DOWNGRADE_GUARD &&
            legacyPrefs.getInt(LEGACY_GUARD_VERSION_KEY, 0) == 1
        ) {
            return if (hasValidRecoveryMetadata(securePrefs)) {
                ParentalPreparationStatus.RECOVERY_REQUIRED
            } else {
                ParentalPreparationStatus.STORAGE_ERROR
            }
        }

        // Covers leftovers such as an undecryptable secure PIN without a guard, or a legacy value
        // that is neither a valid PIN nor the guard.
        return if (
            securePrefs.contains(SECURE_PARENTAL_PIN_KEY) ||
            !legacyPlainPin.isNullOrEmpty()
        ) {
            ParentalPreparationStatus.STORAGE_ERROR
        } else {
            ParentalPreparationStatus.NO_PIN
        }
    }

    /**
     * The application context keeps the returned instance independent of any Activity passed in.
     */
    private fun parentalPreferences(context: Context) =
        context.applicationContext.getSharedPreferences(
            PARENTAL_PREFS_NAME,
            Context.MODE_PRIVATE
        )

    /**
     * Same file name as the playlist preferences, so the legacy PIN, the guard and the playlist
     * data share one file.
     */
    private fun legacyPreferences(context: Context) =
        context.applicationContext.getSharedPreferences(
            PREFS_NAME,
            Context.MODE_PRIVATE
        )

    /**
     * Example: a schema version of 2, a guard version of 2, a KDF version of 2, or a legacy value
     * such as "__DOM_PARENTAL_SECURE_V2__" each make this true. Missing values read as 0 and pass.
     */
    private fun hasUnsupportedFutureParentalState(
        parentalPrefs: SharedPreferences,
        legacyPrefs: SharedPreferences
    ): Boolean {
        val schemaVersion = parentalPrefs.getInt(PARENTAL_SCHEMA_VERSION_KEY, 0)
        val legacyGuardVersion = legacyPrefs.getInt(LEGACY_GUARD_VERSION_KEY, 0)
        val recoveryKdfVersion = parentalPrefs.getInt(
            PARENTAL_RECOVERY_KDF_VERSION_KEY,
            0
        )
        val legacySentinel = legacyPrefs.getString(LEGACY_PARENTAL_PIN_KEY, null)
        val futureLegacySentinel = legacySentinel
            ?.startsWith(DOWNGRADE_GUARD_PREFIX) == true &&
            legacySentinel != DOWNGRADE_GUARD
        return schemaVersion > PARENTAL_SCHEMA_VERSION ||
            legacyGuardVersion > 1 ||
            recoveryKdfVersion > PARENTAL_RECOVERY_KDF_VERSION ||
            futureLegacySentinel
    }

    /**
     * Nothing is written when the schema is current and a lock flag exists. Otherwise the schema
     * and lock flag are written and the throttle counters are reset. The lock is taken from the
     * legacy file and defaults to locked.
     */
    private fun ensureCurrentParentalMetadata(
        parentalPrefs: SharedPreferences,
        legacyPrefs: SharedPreferences
    ): Boolean {
        val currentSchema =
            parentalPrefs.getInt(PARENTAL_SCHEMA_VERSION_KEY, 0) ==
                PARENTAL_SCHEMA_VERSION
        val hasLockState = parentalPrefs.contains(PARENTAL_LOCK_KEY)
        if (currentSchema && hasLockState) return true

        val backup = parentalPrefs.all.toMap()
        // Once the guard has been written, the legacy lock is always true, so a repair after that
        // point restores a locked state.
        val preservedLockState =
            legacyPrefs.getBoolean(PARENTAL_LOCK_KEY, true)
        val saved = parentalPrefs.edit()
            .putInt(PARENTAL_SCHEMA_VERSION_KEY, PARENTAL_SCHEMA_VERSION)
            // A missing legacy lock state is treated as locked.
            .putBoolean(PARENTAL_LOCK_KEY, preservedLockState)
            .putInt(PARENTAL_FAILED_ATTEMPTS_KEY, 0)
            .putLong(PARENTAL_RETRY_AFTER_EPOCH_KEY, 0L)
            .commit() &&
            parentalPrefs.getInt(PARENTAL_SCHEMA_VERSION_KEY, 0) ==
            PARENTAL_SCHEMA_VERSION &&
            parentalPrefs.getBoolean(PARENTAL_LOCK_KEY, !preservedLockState) ==
            preservedLockState
        if (!saved) restoreWholePreferenceSnapshot(parentalPrefs, backup)
        return saved
    }

    /**
     * With refreshRecoveryVerifier set, a new salt and hash are generated. Without it, the PIN
     * must already match the stored hash, which is kept as is. The ciphertext is test-decrypted
     * before anything is written, all secure fields go in one commit and are read back, and only
     * then is the legacy guard written. A failure at any stage restores the snapshots taken at
     * entry.
     */
    private fun saveSecureParentalState(
        parentalPrefs: SharedPreferences,
        legacyPrefs: SharedPreferences,
        pin: String,
        isLocked: Boolean,
        refreshRecoveryVerifier: Boolean
    ): Boolean {
        val secureBackup = parentalPrefs.all.toMap()
        val legacyBackup = snapshotLegacyParentalState(legacyPrefs)
        val recoveryMetadata = if (refreshRecoveryVerifier) {
            createRecoveryMetadata(pin) ?: return false
        } else {
            if (
                verifyRecoveryPin(parentalPrefs, pin) !=
                RecoveryPinVerificationStatus.MATCH
            ) {
                return false
            }
            null
        }
        // Creates the parental Keystore key if it does not exist yet.
        val encrypted = encryptString(pin, PARENTAL_KEYSTORE_ALIAS) ?: return false

        // Validate the encrypted form before deleting or changing any plaintext sentinel.
        val decryptedPin = decryptString(encrypted, PARENTAL_KEYSTORE_ALIAS) ?: return false
        if (!constantTimePinEquals(decryptedPin, pin)) return false

        val secureEditor = parentalPrefs.edit()
            .putString(SECURE_PARENTAL_PIN_KEY, encrypted)
            .putBoolean(PARENTAL_LOCK_KEY, isLocked)
            .putInt(PARENTAL_SCHEMA_VERSION_KEY, PARENTAL_SCHEMA_VERSION)
            .putInt(PARENTAL_FAILED_ATTEMPTS_KEY, 0)
            .putLong(PARENTAL_RETRY_AFTER_EPOCH_KEY, 0L)
        recoveryMetadata?.let { metadata ->
            secureEditor
                .putString(PARENTAL_RECOVERY_SALT_KEY, metadata.saltBase64)
                .putString(PARENTAL_RECOVERY_HASH_KEY, metadata.hashBase64)
                .putInt(
                    PARENTAL_RECOVERY_KDF_VERSION_KEY,
                    PARENTAL_RECOVERY_KDF_VERSION
                )
        }
        // A single editor means the PIN, lock, schema, throttle reset and recovery fields are
        // committed together.
        val secureCommitted = secureEditor.commit()
        if (!secureCommitted) {
            restoreWholePreferenceSnapshot(parentalPrefs, secureBackup)
            return false
        }

        // The read-back decrypts what was actually stored and re-runs the PBKDF2 check, so a
        // partial or corrupted write is caught before the plaintext legacy PIN is overwritten by
        // the guard.
        val readback = parentalPrefs.getString(SECURE_PARENTAL_PIN_KEY, null)
            ?.let { decryptString(it, PARENTAL_KEYSTORE_ALIAS) }
        val readbackMatches = readback != null &&
            constantTimePinEquals(readback, pin) &&
            parentalPrefs.getBoolean(PARENTAL_LOCK_KEY, !isLocked) == isLocked &&
            parentalPrefs.getInt(PARENTAL_SCHEMA_VERSION_KEY, 0) ==
            PARENTAL_SCHEMA_VERSION &&
            verifyRecoveryPin(parentalPrefs, pin) ==
            RecoveryPinVerificationStatus.MATCH
        if (!readbackMatches) {
            restoreWholePreferenceSnapshot(parentalPrefs, secureBackup)
            return false
        }

        val legacyGuardCommitted = writeAndVerifyDowngradeGuard(legacyPrefs)
        if (!legacyGuardCommitted) {
            restoreWholePreferenceSnapshot(parentalPrefs, secureBackup)
            restoreLegacyParentalSnapshot(legacyPrefs, legacyBackup)
            return false
        }
        return true
    }

    /**
     * Returns immediately when the guard is already in place. Otherwise it overwrites the legacy
     * PIN with the sentinel, forces the legacy lock on and records guard version 1, restoring the
     * prior legacy values if the read-back fails.
     */
    private fun writeAndVerifyDowngradeGuard(
        legacyPrefs: SharedPreferences
    ): Boolean {
        if (isCurrentDowngradeGuard(legacyPrefs)) return true
        val legacyBackup = snapshotLegacyParentalState(legacyPrefs)
        val committed = legacyPrefs.edit()
            .putString(LEGACY_PARENTAL_PIN_KEY, DOWNGRADE_GUARD)
            .putBoolean(PARENTAL_LOCK_KEY, true)
            .putInt(LEGACY_GUARD_VERSION_KEY, 1)
            .commit()
        if (committed && isCurrentDowngradeGuard(legacyPrefs)) return true
        restoreLegacyParentalSnapshot(
            prefs = legacyPrefs,
            snapshot = legacyBackup
        )
        return false
    }

    private fun isCurrentDowngradeGuard(
        legacyPrefs: SharedPreferences
    ): Boolean =
        legacyPrefs.getString(LEGACY_PARENTAL_PIN_KEY, null) == DOWNGRADE_GUARD &&
            legacyPrefs.getBoolean(PARENTAL_LOCK_KEY, false) &&
            legacyPrefs.getInt(LEGACY_GUARD_VERSION_KEY, 0) == 1

    /**
     * Presence is recorded separately because the getters return defaults for missing keys, and
     * absent has to be restored as absent rather than as false or 0.
     */
    private fun snapshotLegacyParentalState(
        prefs: SharedPreferences
    ): LegacyParentalSnapshot = LegacyParentalSnapshot(
        pinWasPresent = prefs.contains(LEGACY_PARENTAL_PIN_KEY),
        pin = prefs.getString(LEGACY_PARENTAL_PIN_KEY, null),
        lockWasPresent = prefs.contains(PARENTAL_LOCK_KEY),
        lockState = prefs.getBoolean(PARENTAL_LOCK_KEY, false),
        guardVersionWasPresent = prefs.contains(LEGACY_GUARD_VERSION_KEY),
        guardVersion = prefs.getInt(LEGACY_GUARD_VERSION_KEY, 0)
    )

    /**
     * Makes up to two commit-and-compare attempts, then reports whether the final state matches.
     * The callers shown ignore the result.
     */
    private fun restoreLegacyParentalSnapshot(
        prefs: SharedPreferences,
        snapshot: LegacyParentalSnapshot
    ): Boolean {
        repeat(2) {
            val editor = prefs.edit()
            restoreStringPreference(
                editor = editor,
                key = LEGACY_PARENTAL_PIN_KEY,
                value = if (snapshot.pinWasPresent) snapshot.pin else null
            )
            if (snapshot.lockWasPresent) {
                editor.putBoolean(PARENTAL_LOCK_KEY, snapshot.lockState)
            } else {
                editor.remove(PARENTAL_LOCK_KEY)
            }
            if (snapshot.guardVersionWasPresent) {
                editor.putInt(LEGACY_GUARD_VERSION_KEY, snapshot.guardVersion)
            } else {
                editor.remove(LEGACY_GUARD_VERSION_KEY)
            }
            if (
                editor.commit() &&
                legacyParentalStateMatches(prefs, snapshot)
            ) {
                return true
            }
        }
        return legacyParentalStateMatches(prefs, snapshot)
    }

    /**
     * runCatching turns a ClassCastException, raised when a key holds a different type, into a
     * mismatch.
     */
    private fun legacyParentalStateMatches(
        prefs: SharedPreferences,
        snapshot: LegacyParentalSnapshot
    ): Boolean = runCatching {
        val pinMatches =
            prefs.contains(LEGACY_PARENTAL_PIN_KEY) == snapshot.pinWasPresent &&
                (!snapshot.pinWasPresent ||
                    prefs.getString(LEGACY_PARENTAL_PIN_KEY, null) ==
                    snapshot.pin)
        val lockMatches =
            prefs.contains(PARENTAL_LOCK_KEY) == snapshot.lockWasPresent &&
                (!snapshot.lockWasPresent ||
                    prefs.getBoolean(PARENTAL_LOCK_KEY, !snapshot.lockState) ==
                    snapshot.lockState)
        val guardVersionMatches =
            prefs.contains(LEGACY_GUARD_VERSION_KEY) ==
                snapshot.guardVersionWasPresent &&
                (!snapshot.guardVersionWasPresent ||
                    prefs.getInt(LEGACY_GUARD_VERSION_KEY, -1) ==
                    snapshot.guardVersion)
        pinMatches && lockMatches && guardVersionMatches
    }.getOrDefault(false)

    /**
     * Generates a fresh 16-byte random salt and derives a 32-byte hash, returning both as NO_WRAP
     * Base64, which is 24 and 44 characters long. The raw arrays are zeroed in every case,
     * including when derivation fails.
     */
    private fun createRecoveryMetadata(
        pin: String
    ): ParentalRecoveryMetadata? {
        val salt = ByteArray(PARENTAL_RECOVERY_SALT_BYTES).apply {
            SecureRandom().nextBytes(this)
        }
        val hash = deriveRecoveryHash(pin, salt) ?: run {
            salt.fill(0)
            return null
        }
        return try {
            ParentalRecoveryMetadata(
                saltBase64 = Base64.encodeToString(
                    salt,
                    Base64.NO_WRAP
                ),
                hashBase64 = Base64.encodeToString(
                    hash,
                    Base64.NO_WRAP
                )
            )
        } finally {
            salt.fill(0)
            hash.fill(0)
        }
    }

    /**
     * Any missing, malformed or differently versioned metadata returns STORAGE_ERROR rather than
     * MISMATCH, so broken storage is never counted as a wrong guess. Salt and hash must decode to
     * exactly 16 and 32 bytes. MessageDigest.isEqual compares the hashes.
     */
    private fun verifyRecoveryPin(
        parentalPrefs: SharedPreferences,
        candidate: String
    ): RecoveryPinVerificationStatus {
        if (
            !isValidParentalPin(candidate) ||
            parentalPrefs.getInt(PARENTAL_RECOVERY_KDF_VERSION_KEY, 0) !=
            PARENTAL_RECOVERY_KDF_VERSION
        ) {
            return RecoveryPinVerificationStatus.STORAGE_ERROR
        }
        val salt = decodeRecoveryValue(
            encoded = parentalPrefs.getString(
                PARENTAL_RECOVERY_SALT_KEY,
                null
            ),
            expectedSize = PARENTAL_RECOVERY_SALT_BYTES
        ) ?: return RecoveryPinVerificationStatus.STORAGE_ERROR
        val expectedHash = decodeRecoveryValue(
            encoded = parentalPrefs.getString(
                PARENTAL_RECOVERY_HASH_KEY,
                null
            ),
            expectedSize = PARENTAL_RECOVERY_HASH_BYTES
        ) ?: return RecoveryPinVerificationStatus.STORAGE_ERROR
        val actualHash = deriveRecoveryHash(candidate, salt)
            ?: return RecoveryPinVerificationStatus.STORAGE_ERROR
        val matches = MessageDigest.isEqual(expectedHash, actualHash)
        salt.fill(0)
        expectedHash.fill(0)
        actualHash.fill(0)
        return if (matches) {
            RecoveryPinVerificationStatus.MATCH
        } else {
            RecoveryPinVerificationStatus.MISMATCH
        }
    }

    /**
     * When refresh is off and the stored verifier already matches, nothing is written. Otherwise
     * new recovery metadata is committed and then verified with a full PBKDF2 pass, and the
     * parental file is restored if that check fails.
     */
    private fun ensureRecoveryVerifier(
        parentalPrefs: SharedPreferences,
        pin: String,
        refreshRecoveryVerifier: Boolean
    ): Boolean {
        if (
            !refreshRecoveryVerifier &&
            verifyRecoveryPin(parentalPrefs, pin) ==
            RecoveryPinVerificationStatus.MATCH
        ) {
            return true
        }
        val backup = parentalPrefs.all.toMap()
        val metadata = createRecoveryMetadata(pin) ?: return false
        val saved = parentalPrefs.edit()
            .putString(PARENTAL_RECOVERY_SALT_KEY, metadata.saltBase64)
            .putString(PARENTAL_RECOVERY_HASH_KEY, metadata.hashBase64)
            .putInt(
                PARENTAL_RECOVERY_KDF_VERSION_KEY,
                PARENTAL_RECOVERY_KDF_VERSION
            )
            .commit() &&
            verifyRecoveryPin(parentalPrefs, pin) ==
            RecoveryPinVerificationStatus.MATCH
        if (!saved) restoreWholePreferenceSnapshot(parentalPrefs, backup)
        return saved
    }

    /**
     * Checks only the version and the decoded lengths, not a PIN, so preparation can offer
     * recovery without knowing the PIN.
     */
    private fun hasValidRecoveryMetadata(
        parentalPrefs: SharedPreferences
    ): Boolean {
        if (
            parentalPrefs.getInt(PARENTAL_RECOVERY_KDF_VERSION_KEY, 0) !=
            PARENTAL_RECOVERY_KDF_VERSION
        ) {
            return false
        }
        return decodeRecoveryValue(
            encoded = parentalPrefs.getString(PARENTAL_RECOVERY_SALT_KEY, null),
            expectedSize = PARENTAL_RECOVERY_SALT_BYTES
        ) != null &&
            decodeRecoveryValue(
                encoded = parentalPrefs.getString(PARENTAL_RECOVERY_HASH_KEY, null),
                expectedSize = PARENTAL_RECOVERY_HASH_BYTES
            ) != null
    }

    /**
     * Returns null for a null or empty string, for Base64 that fails to decode, and for a decoded
     * length other than expectedSize.
     */
    private fun decodeRecoveryValue(
        encoded: String?,
        expectedSize: Int
    ): ByteArray? {
        if (encoded.isNullOrEmpty()) return null
        val decoded = runCatching {
            Base64.decode(encoded, Base64.NO_WRAP)
        }.getOrNull() ?: return null
        return decoded.takeIf { it.size == expectedSize }
    }

    /**
     * The char array and spec are cleared in finally, whether the platform call succeeds, throws
     * or returns a result of the wrong length.
     */
    private fun deriveRecoveryHash(
        pin: String,
        salt: ByteArray
    ): ByteArray? {
        // Prefer the platform PBKDF2 implementation and fall back to an
        // equivalent local derivation.
        val password = pin.toCharArray()
        // Requests 310000 iterations and a 256-bit result from the platform key factory.
        val spec = PBEKeySpec(
            password,
            salt,
            PARENTAL_RECOVERY_KDF_ITERATIONS,
            PARENTAL_RECOVERY_KEY_BITS
        )
        try {
            val platformHash = SecretKeyFactory
                .getInstance(PARENTAL_RECOVERY_KDF)
                .generateSecret(spec)
                .encoded
            if (platformHash.size == PARENTAL_RECOVERY_HASH_BYTES) {
                return platformHash
            }
            platformHash.fill(0)
        } catch (_: Exception) {
        } finally {
            spec.clearPassword()
            password.fill('\u0000')
        }
        return deriveRecoveryHashCompat(pin, salt)
    }

    /**
     * Computes the first and only PBKDF2-HMAC-SHA256 output block. U1 = HMAC(pin, salt || 00 00 00
     * 01), each later U is the HMAC of the previous one, and all of them are XORed together. One
     * block is enough because the 32-byte HMAC-SHA256 output equals the requested hash length. The
     * PIN is encoded as UTF-8 to form the key.
     */
    private fun deriveRecoveryHashCompat(
        pin: String,
        salt: ByteArray
    ): ByteArray? {
        val passwordBytes = pin.toByteArray(Charsets.UTF_8)
        var block: ByteArray? = null
        var previousDigest: ByteArray? = null
        try {
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(SecretKeySpec(passwordBytes, "HmacSHA256"))
            // Example: a 16-byte salt gives a 20-byte block, with the last byte set to 1 and three
            // zero bytes before it, which is the big-endian block index 1.
            block = salt.copyOf(salt.size + 4).apply {
                this[lastIndex] = 1
            }
            var digest = mac.doFinal(block)
            previousDigest = digest
            val derived = digest.copyOf()
            // Starting at 1 makes the total number of HMAC calls, including the first, exactly
            // 310000.
            for (iteration in 1 until PARENTAL_RECOVERY_KDF_ITERATIONS) {
                val current = mac.doFinal(digest)
                for (index in derived.indices) {
                    derived[index] =
                        (derived[index].toInt() xor current[index].toInt()).toByte()
                }
                // The superseded intermediate is zeroed as soon as it is replaced; finally zeroes
                // the last one.
                digest.fill(0)
                digest = current
                previousDigest = current
            }
            if (derived.size != PARENTAL_RECOVERY_HASH_BYTES) {
                derived.fill(0)
                return null
            }
            return derived
        } catch (_: Exception) {
            return null
        } finally {
            passwordBytes.fill(0)
            block?.fill(0)
            previousDigest?.fill(0)
        }
    }

    /**
     * The PIN has already matched the recovery hash. The parental key is deleted so encryption
     * generates a fresh one. The state is rewritten with refresh off, which re-checks the PIN
     * against the existing hash and keeps it, and the lock is forced on.
     */
    private fun recreateSecureParentalStateFromRecovery(
        securePrefs: SharedPreferences,
        legacyPrefs: SharedPreferences,
        pin: String
    ): Boolean {
        if (!deleteParentalKeyStoreEntry()) return false
        return saveSecureParentalState(
            parentalPrefs = securePrefs,
            legacyPrefs = legacyPrefs,
            pin = pin,
            isLocked = true,
            refreshRecoveryVerifier = false
        )
    }

    /**
     * True only when the alias is confirmed absent afterwards. Any Keystore exception yields
     * false.
     */
    private fun deleteParentalKeyStoreEntry(): Boolean =
        runCatching {
            val keyStore = KeyStore.getInstance(ANDROID_KEY_STORE)
            keyStore.load(null)
            if (keyStore.containsAlias(PARENTAL_KEYSTORE_ALIAS)) {
                keyStore.deleteEntry(PARENTAL_KEYSTORE_ALIAS)
            }
            !keyStore.containsAlias(PARENTAL_KEYSTORE_ALIAS)
        }.getOrDefault(false)

    /**
     * Rewrites the file to exactly the snapshot by clearing and re-adding every entry, with up to
     * two attempts, and succeeds when the whole map compares equal. A snapshot containing a type
     * that cannot be written back is refused without any change.
     */
    private fun restoreWholePreferenceSnapshot(
        prefs: SharedPreferences,
        snapshot: Map<String, *>
    ): Boolean {
        if (snapshot.values.any { !isSupportedPreferenceValue(it) }) return false
        repeat(2) {
            val editor = prefs.edit().clear()
            snapshot.forEach { (key, value) ->
                putPreferenceValue(editor, key, value)
            }
            if (editor.commit() && prefs.all == snapshot) return true
        }
        return prefs.all == snapshot
    }

    /**
     * The value types SharedPreferences can hold; null is accepted and becomes a removal.
     */
    private fun isSupportedPreferenceValue(value: Any?): Boolean =
        value == null ||
            value is String ||
            value is Boolean ||
            value is Int ||
            value is Long ||
            value is Float ||
            value is Set<*>

    /**
     * Non-String elements of a set are dropped because only string sets can be stored.
     */
    private fun putPreferenceValue(
        editor: SharedPreferences.Editor,
        key: String,
        value: Any?
    ) {
        when (value) {
            null -> editor.remove(key)
            is String -> editor.putString(key, value)
            is Boolean -> editor.putBoolean(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is Float -> editor.putFloat(key, value)
            is Set<*> -> editor.putStringSet(
                key,
                value.filterIsInstance<String>().toSet()
            )
        }
    }

    /**
     * False when no secure payload exists. True when one exists but fails to decrypt or does not
     * parse as a playlist list.
     */
    private fun isSecurePlaylistPayloadUnreadable(
        prefs: SharedPreferences
    ): Boolean {
        val encrypted = prefs.getString(SECURE_PLAYLISTS_KEY, null) ?: return false
        val playlistsJson = decryptString(encrypted)
        return playlistsJson?.let(::parsePlaylistsJson) == null
    }

    /**
     * Re-checks unreadability right before writing, so a readable payload is never replaced
     * through this path.
     */
    private fun recoverUnavailableSecurePlaylists(
        prefs: SharedPreferences,
        playlists: List<Playlist>
    ): Boolean {
        if (!isSecurePlaylistPayloadUnreadable(prefs)) {
            return false
        }
        val json = gson.toJson(playlists)
        val encrypted = encryptPlaylistRecoveryPayload(json)
            ?: return false
        return prefs.edit()
            .putString(SECURE_PLAYLISTS_KEY, encrypted)
            .remove(PLAYLISTS_KEY)
            .commit() &&
            prefs.getString(SECURE_PLAYLISTS_KEY, null) == encrypted &&
            !prefs.contains(PLAYLISTS_KEY)
    }

    /**
     * Tries the current playlist key first. Only if encryption fails is the key deleted and a
     * single retry made with a newly generated key. Every value already sealed under the old key,
     * including the playlist list and the last playlist, becomes undecryptable after the deletion.
     */
    private fun encryptPlaylistRecoveryPayload(
        json: String
    ): String? {
        encryptString(json)?.let { return it }
        if (!deletePlaylistKeyStoreEntry()) return null
        return encryptString(json)
    }

    private fun deletePlaylistKeyStoreEntry(): Boolean =
        runCatching {
            val keyStore = KeyStore.getInstance(ANDROID_KEY_STORE)
            keyStore.load(null)
            if (keyStore.containsAlias(KEYSTORE_ALIAS)) {
                keyStore.deleteEntry(KEYSTORE_ALIAS)
            }
            !keyStore.containsAlias(KEYSTORE_ALIAS)
        }.getOrDefault(false)

    private fun restoreStringPreference(
        editor: SharedPreferences.Editor,
        key: String,
        value: String?
    ) {
        if (value == null) {
            editor.remove(key)
        } else {
            editor.putString(key, value)
        }
    }

    /**
     * Writes the attempt count and retry time together and confirms both by read-back, using
     * sentinel defaults that cannot equal real values. The whole parental file is restored from a
     * snapshot on failure.
     */
    private fun persistParentalThrottle(
        parentalPrefs: SharedPreferences,
        failedAttempts: Int,
        retryAfterEpochMillis: Long
    ): Boolean {
        val backup = parentalPrefs.all.toMap()
        val saved = parentalPrefs.edit()
            .putInt(PARENTAL_FAILED_ATTEMPTS_KEY, failedAttempts)
            .putLong(PARENTAL_RETRY_AFTER_EPOCH_KEY, retryAfterEpochMillis)
            .commit() &&
            parentalPrefs.getInt(PARENTAL_FAILED_ATTEMPTS_KEY, -1) ==
            failedAttempts &&
            parentalPrefs.getLong(PARENTAL_RETRY_AFTER_EPOCH_KEY, -1L) ==
            retryAfterEpochMillis
        if (!saved) restoreWholePreferenceSnapshot(parentalPrefs, backup)
        return saved
    }

    /**
     * Null when the value is missing, fails to decrypt or does not decrypt to four digits, so a
     * corrupted ciphertext counts as no readable PIN.
     */
    private fun loadVerifiedSecureParentalPin(
        prefs: SharedPreferences
    ): String? {
        val encrypted = prefs.getString(SECURE_PARENTAL_PIN_KEY, null) ?: return null
        val decryptedPin = decryptString(encrypted, PARENTAL_KEYSTORE_ALIAS) ?: return null
        return decryptedPin.takeIf { isValidParentalPin(it) }
    }

    /**
     * Exactly four ASCII digits. "0042" passes, while "42", "12345" and full-width or other
     * non-ASCII digits fail.
     */
    private fun isValidParentalPin(pin: String): Boolean =
        pin.length == 4 && pin.all { it in '0'..'9' }

    /**
     * Compares UTF-8 bytes with MessageDigest.isEqual and zeroes both byte copies afterwards.
     */
    private fun constantTimePinEquals(first: String, second: String): Boolean {
        val firstBytes = first.toByteArray(Charsets.UTF_8)
        val secondBytes = second.toByteArray(Charsets.UTF_8)
        try {
            return MessageDigest.isEqual(firstBytes, secondBytes)
        } finally {
            firstBytes.fill(0)
            secondBytes.fill(0)
        }
    }

    /**
     * Removes the unscoped favourites and live-state keys asynchronously.
     */
    private fun clearLegacyGlobalLiveState(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit()
            .remove("favorite_ids")
            .remove("last_section")
            .remove("last_category_index")
            .remove("last_stream_id")
            .apply()
    }

    /**
     * Moves the unscoped favourite set to this playlist only when it has no scoped set yet and
     * either no last playlist is recorded or this playlist is the last one. Otherwise the set
     * stays for the playlist it belongs to.
     */
    private fun migrateLegacyFavoriteIdsIfNeeded(
        context: Context,
        prefs: SharedPreferences,
        playlist: Playlist
    ) {
        val key = "favorite_ids_${playlistKey(playlist)}"
        if (prefs.contains(key) || !prefs.contains("favorite_ids")) return

        val lastPlaylist = loadLastPlaylist(context)
        if (lastPlaylist != null && !isSamePlaylist(lastPlaylist, playlist)) return

        val legacy = prefs.getStringSet("favorite_ids", null) ?: emptySet()
        prefs.edit()
            .putStringSet(key, legacy.toSet())
            .remove("favorite_ids")
            .apply()
    }

    /**
     * Migration is skipped once any of the three scoped keys exists. When it does run, all three
     * scoped keys are written, with "all", 0 and -1 standing in for missing legacy values, and the
     * unscoped keys are removed.
     */
    private fun migrateLegacyLastStateIfNeeded(
        context: Context,
        prefs: SharedPreferences,
        playlist: Playlist
    ) {
        val key = playlistKey(playlist)
        val sectionKey = "last_section_$key"
        val categoryKey = "last_category_index_$key"
        val streamKey = "last_stream_id_$key"
        if (
            prefs.contains(sectionKey) ||
            prefs.contains(categoryKey) ||
            prefs.contains(streamKey)
        ) return

        val hasLegacyState = prefs.contains("last_section") ||
            prefs.contains("last_category_index") ||
            prefs.contains("last_stream_id")
        if (!hasLegacyState) return

        val lastPlaylist = loadLastPlaylist(context)
        if (lastPlaylist != null && !isSamePlaylist(lastPlaylist, playlist)) return

        val legacySection = prefs.getString("last_section", "all") ?: "all"
        val legacyCategoryIndex = prefs.getInt("last_category_index", 0)
        val legacyStreamId = prefs.getInt("last_stream_id", -1)

        prefs.edit()
            .putString(sectionKey, legacySection)
            .putInt(categoryKey, legacyCategoryIndex)
            .putInt(streamKey, legacyStreamId)
            .remove("last_section")
            .remove("last_category_index")
            .remove("last_stream_id")
            .apply()
    }

    /**
     * The file is written first. On success, both preference copies are removed so a later read
     * cannot return stale JSON. On failure, the JSON is stored under the hashed preference key and
     * the legacy copy is dropped.
     */
    private fun saveLargeJsonPayload(
        context: Context,
        playlist: Playlist,
        storagePrefix: String,
        preferencePrefix: String,
        json: String
    ) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val newKey = "${preferencePrefix}_${playlistKey(playlist)}"
        val legacyKey = "${preferencePrefix}_${legacyPlaylistKey(playlist)}"
        val fileKey = largeJsonStorageKey(storagePrefix, playlist)
        if (DomLargeJsonStorage.writeJson(context, fileKey, json)) {
            prefs.edit()
                .remove(newKey)
                .remove(legacyKey)
                .apply()
            return
        }
        // Fall back to shared preferences when the file write fails.
        prefs.edit()
            .putString(newKey, json)
            .remove(legacyKey)
            .apply()
    }

    /**
     * The file wins when it can be read. Otherwise the preference value is used, preferring the
     * hashed key and migrating from the legacy one, and it is then moved into a file, with the
     * preference copies removed only if that file write succeeds.
     */
    private fun loadLargeJsonPayload(
        context: Context,
        playlist: Playlist,
        storagePrefix: String,
        preferencePrefix: String
    ): String? {
        val fileKey = largeJsonStorageKey(storagePrefix, playlist)
        DomLargeJsonStorage.readJson(context, fileKey)?.let { return it }

        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val newKey = "${preferencePrefix}_${playlistKey(playlist)}"
        val legacyKey = "${preferencePrefix}_${legacyPlaylistKey(playlist)}"
        val fallback = loadMigratingString(prefs, newKey, legacyKey) ?: return null
        if (DomLargeJsonStorage.writeJson(context, fileKey, fallback)) {
            prefs.edit()
                .remove(newKey)
                .remove(legacyKey)
                .apply()
        }
        return fallback
    }

    /**
     * Deletes the file and both preference keys, then checks each one. A null from readJson is
     * taken to mean the file is gone.
     */
    private fun clearLargeJsonPayload(
        context: Context,
        playlist: Playlist,
        storagePrefix: String,
        preferencePrefix: String
    ): Boolean {
        val fileKey = largeJsonStorageKey(storagePrefix, playlist)
        val newKey = "${preferencePrefix}_${playlistKey(playlist)}"
        val legacyKey = "${preferencePrefix}_${legacyPlaylistKey(playlist)}"
        DomLargeJsonStorage.delete(context, fileKey)
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit()
            .remove(newKey)
            .remove(legacyKey)
            .commit()
        return DomLargeJsonStorage.readJson(context, fileKey) == null &&
            !prefs.contains(newKey) &&
            !prefs.contains(legacyKey)
    }

    /**
     * Prefers the hashed key. A value found only under the legacy key is copied to the hashed key
     * and the legacy key is removed asynchronously.
     */
    private fun loadMigratingString(
        prefs: SharedPreferences,
        newKey: String,
        legacyKey: String
    ): String? {
        val current = prefs.getString(newKey, null)
        if (current != null) return current

        val legacy = prefs.getString(legacyKey, null) ?: return null
        prefs.edit()
            .putString(newKey, legacy)
            .remove(legacyKey)
            .apply()
        return legacy
    }

    /**
     * Produces 64 lowercase hex characters. Masking with 0xff turns a signed byte such as -1 into
     * 255, which formats as "ff".
     */
    private fun sha256Hex(value: String): String {
        val bytes = MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
        return bytes.joinToString(separator = "") { byte ->
            "%02x".format(byte.toInt() and 0xff)
        }
    }

    private fun encryptString(value: String): String? =
        encryptString(value, KEYSTORE_ALIAS)

    /**
     * Output format is "<Base64 IV>:<Base64 ciphertext with GCM tag>". The cipher generates the IV
     * on encrypt init, and it is read back from cipher.iv. The return inside runCatching leaves
     * the whole function with null when no key is available, and any exception also yields null.
     */
    private fun encryptString(value: String, keyStoreAlias: String): String? =
        runCatching {
            val secretKey = getOrCreateSecretKey(keyStoreAlias) ?: return null
            val cipher = Cipher.getInstance(AES_TRANSFORMATION)
            cipher.init(Cipher.ENCRYPT_MODE, secretKey)
            val encrypted = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
            val iv = Base64.encodeToString(cipher.iv, Base64.NO_WRAP)
            val payload = Base64.encodeToString(encrypted, Base64.NO_WRAP)
            "$iv:$payload"
        }.getOrNull()

    private fun decryptString(value: String): String? =
        decryptString(value, KEYSTORE_ALIAS)

    /**
     * The separator must be neither the first nor the last character, so ":abc" and "abc:" return
     * null. A 128-bit tag is expected, so a wrong key or tampered data throws in doFinal and
     * yields null.
     */
    private fun decryptString(value: String, keyStoreAlias: String): String? =
        runCatching {
            val separator = value.indexOf(':')
            if (separator <= 0 || separator >= value.lastIndex) return null

            val iv = Base64.decode(value.substring(0, separator), Base64.NO_WRAP)
            val ciphertext = Base64.decode(value.substring(separator + 1), Base64.NO_WRAP)
            val secretKey = getOrCreateSecretKey(keyStoreAlias) ?: return null
            val cipher = Cipher.getInstance(AES_TRANSFORMATION)
            cipher.init(Cipher.DECRYPT_MODE, secretKey, GCMParameterSpec(128, iv))
            String(cipher.doFinal(ciphertext), Charsets.UTF_8)
        }.getOrNull()

    /**
     * Loads the existing AES key for the alias or generates a GCM, no-padding encrypt/decrypt key.
     * Keystore exceptions are not caught here and reach the runCatching in the callers.
     */
    private fun getOrCreateSecretKey(keyStoreAlias: String): SecretKey? {
        val keyStore = KeyStore.getInstance(ANDROID_KEY_STORE)
        keyStore.load(null)
        (keyStore.getKey(keyStoreAlias, null) as? SecretKey)?.let { return it }

        val keyGenerator =
            KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE)
        val spec = KeyGenParameterSpec.Builder(
            keyStoreAlias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build()
        keyGenerator.init(spec)
        return keyGenerator.generateKey()
    }

    /**
     * Example: attempts 1 and 2 give 0, attempt 3 gives 5000 ms, attempt 4 gives 10000 ms, and 5
     * or more give 30000 ms.
     */
    private fun retryDelayForAttempt(failedAttempts: Int): Long =
        when {
            failedAttempts < FIRST_DELAYED_ATTEMPT -> 0L
            failedAttempts == FIRST_DELAYED_ATTEMPT -> FIRST_RETRY_DELAY_MILLIS
            failedAttempts == MAX_FAILED_ATTEMPTS - 1 -> SECOND_RETRY_DELAY_MILLIS
            else -> MAX_RETRY_DELAY_MILLIS
        }

    /**
     * STORAGE_ERROR covers missing, malformed or differently versioned recovery metadata and a
     * failed derivation, so it is kept apart from MISMATCH.
     */
    private enum class RecoveryPinVerificationStatus {
        MATCH,
        MISMATCH,
        STORAGE_ERROR
    }

    /**
     * Outcome of prepareParentalSecurityInternal, which callers map to UI state or refuse writes
     * from.
     */
    private enum class ParentalPreparationStatus {
        NO_PIN,
        READY,
        RECOVERY_REQUIRED,
        STORAGE_ERROR
    }

    /**
     * Absent-versus-present flags let a restore remove keys that did not exist instead of writing
     * defaults.
     */
    private data class LegacyParentalSnapshot(
        val pinWasPresent: Boolean,
        val pin: String?,
        val lockWasPresent: Boolean,
        val lockState: Boolean,
        val guardVersionWasPresent: Boolean,
        val guardVersion: Int
    )

    /**
     * Salt and hash as NO_WRAP Base64, ready to store under the recovery keys.
     */
    private data class ParentalRecoveryMetadata(
        val saltBase64: String,
        val hashBase64: String
    )
}
