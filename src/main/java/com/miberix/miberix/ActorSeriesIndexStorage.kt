/*
 * Keeps, for each playlist, a JSON file per actor that lists the series matched to that actor,
 * stored under the app's private files directory. Each file lives in a subfolder named by the
 * SHA-256 of the playlist's cache key and is named by the SHA-256 of the normalized actor name.
 * load reads and checks a file, and canReuse decides whether its results still match the current
 * catalogue. save writes through a temporary file, and deleteForPlaylist wipes a playlist's
 * folder. These file operations run on the IO dispatcher and are serialized by one shared mutex,
 * while restoreSeries and cacheSeries convert between XtreamSeries and the lighter CachedSeries.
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
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Stockage local des correspondances acteur -> séries, rangé par playlist.
 *
 * Un index n'est réutilisable que s'il est complet et que le nombre d'entrées
 * et la révision du catalogue correspondent à ceux fournis par l'appelant.
 */
object ActorSeriesIndexStorage {

    private const val TAG = "DF_ACTOR_SERIES_INDEX"
    /**
     * load treats any stored file with a different version as absent, so raising this value
     * invalidates every existing index.
     */
    private const val SCHEMA_VERSION = 3
    private const val DIRECTORY_NAME = "actor_series_indexes"

    /**
     * With all defaults, a Snapshot means "nothing cached": completed is false, so canReuse
     * rejects it.
     */
    data class Snapshot(
        val actorName: String = "",
        val catalogTotal: Int = 0,
        val catalogRevision: Long = 0L,
        val filmographySignature: String = "",
        val matchingSeries: List<CachedSeries> = emptyList(),
        val completed: Boolean = false,
        val updatedAtMillis: Long = 0L
    )

    /** Version minimale des séries Xtream conservée dans l'index. */
    data class CachedSeries(
        val seriesId: Int = 0,
        val name: String = "",
        val categoryId: String = "0",
        val cover: String? = null,
        val genre: String? = null,
        val rating: String? = null,
        val episodeRunTime: String? = null
    ) {
        companion object {
            fun fromSeries(series: XtreamSeries): CachedSeries = CachedSeries(
                seriesId = series.series_id,
                name = series.name,
                categoryId = series.category_id,
                cover = series.cover,
                genre = series.genre,
                rating = series.rating,
                episodeRunTime = series.episodeRunTime
            )
        }

        /**
         * Entries with a non-positive id or a blank name give null, and restoreSeries silently
         * drops them.
         */
        fun toXtreamSeries(): XtreamSeries? {
            // Les champs non conservés gardent les valeurs par défaut de XtreamSeries.
            if (seriesId <= 0 || name.isBlank()) return null
            return XtreamSeries(
                name = name,
                series_id = seriesId,
                cover = cover,
                genre = genre,
                rating = rating,
                episodeRunTime = episodeRunTime,
                category_id = categoryId.ifBlank { "0" }
            )
        }
    }

    suspend fun load(context: Context, playlist: Playlist, actorName: String): Snapshot = withContext(Dispatchers.IO) {
        ioMutex.withLock {
            val file = resolveFile(context, playlist, actorName)
            val persisted = if (file.exists()) {
                // A read error or corrupt JSON becomes null here, so load returns an empty
                // snapshot instead of throwing.
                runCatching { gson.fromJson(file.readText(), PersistedSnapshot::class.java) }.getOrNull()
            } else {
                null
            }
            if (persisted == null ||
                persisted.schemaVersion != SCHEMA_VERSION ||
                normalizedActorKey(persisted.actorName.orEmpty()) != normalizedActorKey(actorName)
            ) {
                // The empty snapshot still carries the trimmed requested name, so a later save
                // targets the same file.
                return@withLock Snapshot(actorName = actorName.trim())
            }
            // Negative counters are clamped to 0, and the same filter as save is applied;
            // distinctBy keeps the first entry for each seriesId.
            Snapshot(
                actorName = persisted.actorName.orEmpty().trim(),
                catalogTotal = persisted.catalogTotal.coerceAtLeast(0),
                catalogRevision = persisted.catalogRevision.coerceAtLeast(0L),
                filmographySignature = persisted.filmographySignature.orEmpty(),
                matchingSeries = persisted.matchingSeries.orEmpty()
                    .filter { it.seriesId > 0 && it.name.isNotBlank() }
                    .distinctBy { it.seriesId },
                completed = persisted.completed,
                updatedAtMillis = persisted.updatedAtMillis
            )
        }
    }

    fun canReuse(
        snapshot: Snapshot,
        actorName: String,
        catalogTotal: Int,
        catalogRevision: Long
    ): Boolean {
        // Example: a snapshot with total 120 and revision 5 is reused only for a complete index
        // and a caller passing 120 and 5 for the same normalized actor; a caller revision of 0 or
        // less never allows reuse.
        return snapshot.completed &&
            snapshot.catalogTotal == catalogTotal.coerceAtLeast(0) &&
            catalogRevision > 0L &&
            snapshot.catalogRevision == catalogRevision &&
            normalizedActorKey(snapshot.actorName) == normalizedActorKey(actorName)
    }

    suspend fun save(context: Context, playlist: Playlist, snapshot: Snapshot): Result<Unit> = withContext(Dispatchers.IO) {
        ioMutex.withLock {
            val target = resolveFile(context, playlist, snapshot.actorName)
            // Only missing parent folders are created; this call sits outside runCatching, so its
            // failure is not turned into a Result.
            target.parentFile?.takeIf { !it.exists() }?.mkdirs()
            // updatedAtMillis is always replaced by the current time; the value in the given
            // snapshot is ignored.
            val persisted = PersistedSnapshot(
                schemaVersion = SCHEMA_VERSION,
                actorName = snapshot.actorName.trim(),
                catalogTotal = snapshot.catalogTotal.coerceAtLeast(0),
                catalogRevision = snapshot.catalogRevision.coerceAtLeast(0L),
                filmographySignature = snapshot.filmographySignature,
                matchingSeries = snapshot.matchingSeries
                    .filter { it.seriesId > 0 && it.name.isNotBlank() }
                    .distinctBy { it.seriesId },
                completed = snapshot.completed,
                updatedAtMillis = System.currentTimeMillis()
            )
            // The JSON is written first to "<name>.tmp" and then renamed over the target, so an
            // interrupted write does not truncate the previous index.
            val temporary = File(target.parentFile, "${target.name}.tmp")
            runCatching {
                temporary.writeText(gson.toJson(persisted))
                if (!temporary.renameTo(target)) {
                    // When the rename fails, the temp file is copied over the target and then
                    // deleted.
                    temporary.copyTo(target, overwrite = true)
                    temporary.delete()
                }
            }.onFailure {
                // The failure is logged, and the same Result, carrying the exception, is returned
                // to the caller of save.
                Log.w(TAG, "Impossible d'enregistrer l'index séries pour ${snapshot.actorName}.", it)
            }
        }
    }

    /** Supprime l'ensemble des index acteurs associés à la playlist, y compris l'ancien format à plat. */
    suspend fun deleteForPlaylist(context: Context, playlist: Playlist) = withContext(Dispatchers.IO) {
        ioMutex.withLock {
            // Les index de la playlist sont rangés dans un sous-dossier nommé
            // d'après le hash de sa clé de cache.
            val playlistDirectory = resolvePlaylistDirectory(context.applicationContext, playlist)
            // A partial deletion is only logged; the flat-file cleanup still runs afterwards.
            if (playlistDirectory.exists() && !playlistDirectory.deleteRecursively()) {
                Log.w(TAG, "Suppression des résultats séries de la playlist impossible : ${playlistDirectory.absolutePath}")
            }
            // Ce nettoyage supprime uniquement les fichiers plats à la racine du dossier,
            // sans toucher aux sous-dossiers des playlists.
            cleanupLegacyFlatFiles(context.applicationContext)
        }
    }

    /**
     * Entries that cannot be converted are dropped, and duplicate series_id values keep only their
     * first occurrence.
     */
    fun restoreSeries(snapshot: Snapshot): List<XtreamSeries> =
        snapshot.matchingSeries.mapNotNull { it.toXtreamSeries() }.distinctBy { it.series_id }

    /**
     * Duplicates are removed before conversion, so the cached list keeps the first series seen for
     * each id.
     */
    fun cacheSeries(series: Collection<XtreamSeries>): List<CachedSeries> =
        series.distinctBy { it.series_id }.map(CachedSeries::fromSeries)

    private fun resolveFile(context: Context, playlist: Playlist, actorName: String): File {
        val playlistDirectory = resolvePlaylistDirectory(context, playlist)
        // Because the name is normalized before hashing, "Jean-Paul" and "jean paul" map to the
        // same file.
        val actorFile = "actor_${sha256(normalizedActorKey(actorName))}.json"
        return File(playlistDirectory, actorFile)
    }

    /** Répertoire privé propre à une playlist, nommé d'après le hash de sa clé de cache. */
    private fun resolvePlaylistDirectory(context: Context, playlist: Playlist): File =
        File(File(context.applicationContext.filesDir, DIRECTORY_NAME), sha256(domCacheKey(playlist)))

    /**
     * Supprime les fichiers créés à la racine du dossier sans inspecter
     * les sous-dossiers.
     */
    private fun cleanupLegacyFlatFiles(context: Context) {
        // Only plain files at the root are removed; the per-playlist subfolders are filtered out
        // by isFile.
        val baseDirectory = File(context.applicationContext.filesDir, DIRECTORY_NAME)
        baseDirectory.listFiles().orEmpty()
            .filter { file -> file.isFile }
            .forEach { legacyFile -> runCatching { legacyFile.delete() } }
    }

    private fun normalizedActorKey(actorName: String): String {
        // NFD splits accented letters into base plus combining mark, and the marks are then
        // stripped: "Élodie O'Brien" becomes "elodie o'brien".
        val normalized = Normalizer.normalize(actorName, Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}+"), "")
            .lowercase(Locale.ROOT)
        // Runs of characters that are neither letters nor digits become one space and the ends are
        // trimmed, so "elodie o'brien" gives "elodie o brien".
        return normalized.replace(Regex("[^\\p{L}\\p{N}]+"), " ").trim()
    }

    private fun sha256(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        // Each byte is masked to 0..255 and written as two lowercase hex digits, giving a
        // 64-character name.
        return digest.joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xFF) }
    }

    /**
     * The fields are nullable so that values missing or null in the JSON are handled by load with
     * orEmpty instead of failing.
     */
    private data class PersistedSnapshot(
        val schemaVersion: Int = 0,
        val actorName: String? = null,
        val catalogTotal: Int = 0,
        val catalogRevision: Long = 0L,
        val filmographySignature: String? = null,
        val matchingSeries: List<CachedSeries>? = null,
        val completed: Boolean = false,
        val updatedAtMillis: Long = 0L
    )

    private val gson = Gson()
    /**
     * One mutex is shared by all playlists and actors, so a load, a save and a delete never
     * overlap, even across different files.
     */
    private val ioMutex = Mutex()
}
