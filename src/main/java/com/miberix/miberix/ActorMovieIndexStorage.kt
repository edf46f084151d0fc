/*
 * Caches, per playlist and per actor, the list of catalog movies matched to that actor as JSON
 * files under the app's private files directory. Each playlist gets a folder named by a SHA-256 of
 * its cache key. Inside it, each file is named by a SHA-256 of the normalized actor name, so names
 * that differ only in case, accents or punctuation share one file. The load, save and
 * deleteForPlaylist methods run on the IO dispatcher behind one mutex, so they do not overlap
 * within this object. Callers load a Snapshot and check canReuse against the current catalog total
 * and revision. If it passes, they rebuild movies with restoreMovies; after a fresh scan they
 * convert the results with cacheMovies and call save.
 */
package com.miberix.miberix

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import java.io.File
import java.security.MessageDigest
import java.text.Normalizer
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

object ActorMovieIndexStorage {
    private const val TAG = "DF_ACTOR_MOVIE_INDEX"
    private const val DIRECTORY_NAME = "actor_movie_indexes"
    /**
     * Written into every file. Load discards any file with a different value, so changing it
     * invalidates all stored indexes.
     */
    private const val SCHEMA_VERSION = 5
    private val gson = Gson()
    /**
     * Shared by load, save and deletion so a file is never read while it is being replaced or
     * removed.
     */
    private val ioMutex = Mutex()

    data class Snapshot(
        val actorName: String = "",
        val catalogTotal: Int = 0,
        val catalogRevision: Long = 0L,
        val filmographySignature: String = "",
        val matchingMovies: List<CachedMovie> = emptyList(),
        val completed: Boolean = false,
        val updatedAtMillis: Long = 0L
    )

    /**
     * Only the minimal movie fields are stored. The stream URL is rebuilt in toXtreamMovie from
     * whichever playlist is passed at restore time.
     */
    data class CachedMovie(
        val streamId: Int = 0,
        val name: String = "",
        val categoryId: String = "0",
        val streamIcon: String? = null,
        val containerExtension: String = "mp4"
    ) {
        // Entries without a positive id or a name yield null. The extension is trimmed and
        // stripped of leading dots, so " .mkv" becomes "mkv" and a blank value falls back to
        // "mp4".
        fun toXtreamMovie(playlist: Playlist): XtreamMovie? {
            if (streamId <= 0 || name.isBlank()) return null

            val normalizedExtension = containerExtension
                .trim()
                .trimStart('.')
                .ifBlank { "mp4" }

            return XtreamMovie(
                stream_id = streamId,
                name = name,
                category_id = categoryId.ifBlank { "0" },
                stream_url = xtreamMediaStreamUrl(
                    playlist = playlist,
                    streamKind = "movie",
                    streamId = streamId.toString(),
                    containerExtension = normalizedExtension
                ),
                stream_icon = streamIcon,
                container_extension = normalizedExtension
            )
        }

        companion object {
            fun fromMovie(movie: XtreamMovie): CachedMovie {
                return CachedMovie(
                    streamId = movie.stream_id,
                    name = movie.name,
                    categoryId = movie.category_id,
                    streamIcon = movie.stream_icon,
                    containerExtension = movie.container_extension
                )
            }
        }
    }

    /**
     * On-disk form with nullable fields. Load reads them with orEmpty, so a file holding JSON
     * nulls still produces a non-null Snapshot.
     */
    private data class PersistedSnapshot(
        val schemaVersion: Int = 0,
        val actorName: String? = null,
        val catalogTotal: Int = 0,
        val catalogRevision: Long = 0L,
        val filmographySignature: String? = null,
        val matchingMovies: List<CachedMovie>? = null,
        val completed: Boolean = false,
        val updatedAtMillis: Long = 0L
    )

    suspend fun load(
        context: Context,
        playlist: Playlist,
        actorName: String
    ): Snapshot = withContext(Dispatchers.IO) {
        ioMutex.withLock {
            val file = resolveFile(context, playlist, actorName)
            // A missing file, an unreadable or malformed file, an empty file (fromJson returns
            // null), a schema mismatch or a different actor all produce an empty, incomplete
            // snapshot rather than an error.
            if (!file.exists()) return@withLock emptySnapshot(actorName)

            val raw = runCatching {
                gson.fromJson(file.readText(), PersistedSnapshot::class.java)
            }.getOrNull() ?: return@withLock emptySnapshot(actorName)

            if (raw.schemaVersion != SCHEMA_VERSION) return@withLock emptySnapshot(actorName)
            // Compares normalized keys, so a file saved as "ÉTÉ" is accepted for "ete".
            if (normalizedActorKey(raw.actorName.orEmpty()) != normalizedActorKey(actorName)) {
                return@withLock emptySnapshot(actorName)
            }

            // Sanitizes again on read: negative counters are clamped to zero, and entries with
            // invalid ids or names are dropped, as are repeated stream ids after the first.
            Snapshot(
                actorName = raw.actorName.orEmpty().trim(),
                catalogTotal = raw.catalogTotal.coerceAtLeast(0),
                catalogRevision = raw.catalogRevision.coerceAtLeast(0L),
                filmographySignature = raw.filmographySignature.orEmpty(),
                matchingMovies = raw.matchingMovies.orEmpty()
                    .filter { it.streamId > 0 && it.name.isNotBlank() }
                    .distinctBy { it.streamId },
                completed = raw.completed,
                updatedAtMillis = raw.updatedAtMillis
            )
        }
    }

    fun restoreMovies(
        snapshot: Snapshot,
        playlist: Playlist
    ): List<XtreamMovie> {
        // Invalid entries vanish through mapNotNull. Duplicates are removed again because the
        // snapshot may have been built in memory rather than loaded.
        return snapshot.matchingMovies.mapNotNull { it.toXtreamMovie(playlist) }.distinctBy { it.stream_id }
    }

    fun cacheMovies(movies: Collection<XtreamMovie>): List<CachedMovie> {
        // When stream ids repeat, only the first movie is kept.
        return movies.distinctBy { it.stream_id }.map { CachedMovie.fromMovie(it) }
    }

    fun canReuse(
        snapshot: Snapshot,
        actorName: String,
        catalogTotal: Int,
        catalogRevision: Long
    ): Boolean {
        // Reuse needs a completed scan, the same catalog total (a negative input counts as 0), a
        // positive revision equal to the stored one, and the same normalized actor. A revision of
        // 0 is never reusable: stored 0 with current 0 returns false.
        if (!snapshot.completed) return false
        if (snapshot.catalogTotal != catalogTotal.coerceAtLeast(0)) return false
        if (catalogRevision <= 0L || snapshot.catalogRevision != catalogRevision) return false
        return normalizedActorKey(snapshot.actorName) == normalizedActorKey(actorName)
    }

    suspend fun save(
        context: Context,
        playlist: Playlist,
        snapshot: Snapshot
    ): Result<Unit> = withContext(Dispatchers.IO) {
        ioMutex.withLock {
            val target = resolveFile(context, playlist, snapshot.actorName)
            // Creates the playlist folder on first save. If mkdirs fails, the write below fails
            // and is caught.
            target.parentFile?.takeIf { !it.exists() }?.mkdirs()

            val persisted = PersistedSnapshot(
                schemaVersion = SCHEMA_VERSION,
                actorName = snapshot.actorName.trim(),
                catalogTotal = snapshot.catalogTotal.coerceAtLeast(0),
                catalogRevision = snapshot.catalogRevision.coerceAtLeast(0L),
                filmographySignature = snapshot.filmographySignature,
                matchingMovies = snapshot.matchingMovies
                    .filter { it.streamId > 0 && it.name.isNotBlank() }
                    .distinctBy { it.streamId },
                completed = snapshot.completed,
                updatedAtMillis = System.currentTimeMillis()
            )

            // Writing to a sibling temp file and then renaming leaves the previous file intact if
            // the write throws. When the rename fails, copying with overwrite plus deleting the
            // temp file is the fallback.
            val tmpFile = File(target.parentFile, "${target.name}.tmp")
            val result = runCatching {
                tmpFile.writeText(gson.toJson(persisted))
                if (!tmpFile.renameTo(target)) {
                    tmpFile.copyTo(target, overwrite = true)
                    tmpFile.delete()
                }
            }

            result.onFailure { error ->
                Log.w(TAG, "Impossible d'enregistrer l'index acteur ${snapshot.actorName}.", error)
            }

            // The failure is already logged but is still returned, so callers can react to it.
            result
        }
    }

    suspend fun deleteForPlaylist(
        context: Context,
        playlist: Playlist
    ) = withContext(Dispatchers.IO) {
        ioMutex.withLock {
            // Removes the whole hashed folder, so every actor index of this playlist goes at once.
            val targetDirectory = resolvePlaylistDirectory(context.applicationContext, playlist)
            if (targetDirectory.exists() && !targetDirectory.deleteRecursively()) {
                Log.w(
                    TAG,
                    "Suppression des résultats acteurs de la playlist impossible : ${targetDirectory.absolutePath}"
                )
            }

            // Compatibilité avec les anciennes versions qui stockaient tous les
            // films dans un dossier plat.
            cleanupLegacyFlatFiles(context.applicationContext)
        }
    }

    /**
     * Completed is false and the revision is 0, so canReuse always rejects this snapshot.
     */
    private fun emptySnapshot(actorName: String): Snapshot {
        return Snapshot(actorName = actorName.trim())
    }

    private fun resolveFile(context: Context, playlist: Playlist, actorName: String): File {
        // For example, "Ana María" normalizes to "ana maria", which gives "actor_" followed by 64
        // hex digits and ".json".
        val fileName = "actor_${normalizedActorKey(actorName).sha256()}.json"
        return File(resolvePlaylistDirectory(context, playlist), fileName)
    }

    private fun resolvePlaylistDirectory(
        context: Context,
        playlist: Playlist
    ): File {
        val baseDirectory = File(context.applicationContext.filesDir, DIRECTORY_NAME)
        // The folder name contains only hex characters and has a fixed length, whatever the
        // playlist key holds.
        return File(baseDirectory, domCacheKey(playlist).sha256())
    }

    /**
     * Only plain files directly in the base folder are deleted. Playlist subfolders are skipped,
     * so other playlists keep their indexes. Deletion failures are ignored.
     */
    private fun cleanupLegacyFlatFiles(context: Context) {
        File(context.applicationContext.filesDir, DIRECTORY_NAME)
            .listFiles()
            .orEmpty()
            .filter { it.isFile }
            .forEach { legacyFile ->
                runCatching { legacyFile.delete() }
            }
    }

    private fun String.sha256(): String {
        // Each byte is masked to 0..255 and printed as two lowercase hex digits, giving 64
        // characters.
        return MessageDigest.getInstance("SHA-256")
            .digest(toByteArray(Charsets.UTF_8))
            .joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xff) }
    }

    /**
     * NFD splits accented letters into a base letter plus combining marks, which \p{Mn} removes.
     * The text is then lowercased, and each run of non-letter, non-digit characters becomes one
     * space. For example, "  Ana-María " becomes "ana maria".
     */
    fun normalizedActorKey(actorName: String): String {
        return Normalizer.normalize(actorName, Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}+"), "")
            .lowercase(Locale.ROOT)
            .replace(Regex("[^\\p{L}\\p{N}]+"), " ")
            .trim()
    }
}
