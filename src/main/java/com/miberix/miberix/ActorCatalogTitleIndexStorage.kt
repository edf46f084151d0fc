/*
 * Finds which catalog stream ids match an actor's filmography by hashing each normalized title and
 * looking it up in a per-playlist index, which is loaded or built under one shared mutex.
 * findMatches tries the in-memory session map first, then the files named by metadata.json, and
 * only then pages the whole catalog through loadPage to rebuild. A build streams records into a
 * data file and collects hash and byte-offset pairs in two parallel arrays. It then sorts those
 * arrays together and writes them as the directory file, and only after both files are synced does
 * it write the metadata that marks the pair complete. Lookups binary-search the sorted hashes and
 * re-read each candidate record to confirm the exact title and year.
 */
package com.miberix.miberix

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import java.io.BufferedOutputStream
import java.io.DataOutput
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Index disque, par playlist, des titres normalisés du catalogue.
 *
 * Chaque ligne du catalogue est écrite dans un fichier de données (titre normalisé, année,
 * identifiant de flux) ; un fichier répertoire trié par hash de titre permet de retrouver
 * rapidement les flux correspondant aux titres d'une filmographie. L'index est conservé sur
 * disque et gardé en mémoire pour la session.
 */
object ActorCatalogTitleIndexStorage {

    /**
     * hashes and offsets are parallel and sorted by hash: hashes[i] is the title hash of the
     * record that starts at byte offsets[i] of dataFile, and both arrays hold indexedRows entries.
     */
    internal data class LoadedIndex(
        val cacheKey: String,
        val catalogTotal: Int,
        val catalogRevision: Long,
        val indexedRows: Int,
        val dataFile: File,
        val hashes: LongArray,
        val offsets: LongArray
    )

    /**
     * One catalog row handed in by loadPage; the build normalizes the raw title and extracts its
     * year.
     */
    data class IndexSeed(
        val streamId: Int,
        val title: String
    )

    /**
     * indexBuiltNow is true whenever this call went through a build, including a build that
     * returned null and produced no matches and zero rows.
     */
    data class SearchResult(
        val matchingStreamIds: List<Int>,
        val indexBuiltNow: Boolean,
        val indexedRows: Int
    )

    /**
     * writeRecord stores this as an int byte length, the UTF-8 title bytes, an int year and an int
     * stream id.
     */
    private data class IndexedRecord(
        val normalizedTitle: String,
        val year: Int?,
        val streamId: Int
    )

    /**
     * Gson serializes this to metadata.json. loadIndexFromDisk accepts it only with the current
     * schema, completed set, matching total and revision, and both file names non-blank.
     * catalogTotal holds the rows actually read, not the announced total.
     */
    private data class Metadata(
        val schemaVersion: Int = 0,
        val catalogTotal: Int = 0,
        val catalogRevision: Long = 0L,
        val indexedRows: Int = 0,
        val completed: Boolean = false,
        val dataFileName: String = "",
        val directoryFileName: String = "",
        val updatedAtMillis: Long = 0L
    )

    private const val TAG = "DF_ACTOR_CATALOG_INDEX"
    private const val DIRECTORY_NAME = "actor_catalog_title_indexes"
    private const val METADATA_FILE_NAME = "metadata.json"
    private const val SCHEMA_VERSION = 3
    private const val DATA_MAGIC = 0x44464344        // DFCD
    private const val DIRECTORY_MAGIC = 0x44464349   // DFCI
    private const val DEFAULT_PAGE_SIZE = 10_000
    private const val WRITE_BUFFER_BYTES = 256 * 1024
    /**
     * Upper bound that readString accepts for a stored length, so a corrupted length field fails
     * before a byte array is allocated.
     */
    private const val MAX_STRING_BYTES = 4 * 1024 * 1024

    private val gson = Gson()
    /**
     * Held around every load, build and delete, so at most one of these runs at a time, across all
     * playlists.
     */
    internal val indexMutex = Mutex()
    /**
     * Keyed by the SHA-256 hex of the playlist's cache key, which is the same string used as the
     * playlist's directory name.
     */
    internal val sessionIndexes = ConcurrentHashMap<String, LoadedIndex>()

    suspend fun findMatches(
        context: Context,
        playlist: Playlist,
        catalogTotal: Int,
        catalogRevision: Long,
        filmography: ActorFilmographyApi.Filmography,
        pageSize: Int = DEFAULT_PAGE_SIZE,
        loadPage: suspend (offset: Int, limit: Int) -> List<IndexSeed>,
        onBuildProgress: suspend (processed: Int, total: Int) -> Unit = { _, _ -> },
        onIndexUsage: suspend (ActorCatalogIndexUsage) -> Unit = {}
    ): SearchResult = withContext(Dispatchers.IO) {
        val expectedCacheKey = buildSessionCacheKey(playlist)
        indexMutex.withLock {
            // A session entry is reused only when its total and revision equal the caller's values
            // and it holds at least one entry; otherwise the disk copy is tried and cached if it
            // loads.
            val currentIndex = sessionIndexes[expectedCacheKey]?.takeIf {
                it.catalogTotal == catalogTotal &&
                    it.catalogRevision == catalogRevision &&
                    it.indexedRows > 0
            } ?: loadIndexFromDisk(
                context = context,
                playlist = playlist,
                catalogTotal = catalogTotal,
                catalogRevision = catalogRevision
            )?.also { loaded ->
                sessionIndexes[expectedCacheKey] = loaded
            }

            if (currentIndex != null) {
                val matches = searchLoadedIndex(currentIndex, filmography)
                DomLogger.d(
                    TAG,
                    "Recherche index-only réussie : correspondances=${matches.size}, entrées=${currentIndex.indexedRows}, catalogue=${currentIndex.catalogTotal}."
                )
                return@withLock SearchResult(
                    matchingStreamIds = matches,
                    indexBuiltNow = false,
                    indexedRows = currentIndex.indexedRows
                )
            }

            DomLogger.i(TAG, "Aucun index global exploitable — construction complète nécessaire avant affichage des similaires.")
            // A null build result (directory not creatable, no rows read, or a write failure) is
            // reported as an empty result with indexBuiltNow set, not as an exception.
            val builtIndex = buildIndex(
                context = context,
                playlist = playlist,
                catalogTotal = catalogTotal,
                catalogRevision = catalogRevision,
                pageSize = pageSize,
                loadPage = loadPage,
                onBuildProgress = onBuildProgress
            ) ?: return@withLock SearchResult(
                matchingStreamIds = emptyList(),
                indexBuiltNow = true,
                indexedRows = 0
            )

            // Reports completion explicitly, because the last per-page report is capped at
            // readRows, which stays below catalogTotal when pages run out early.
            onBuildProgress(builtIndex.catalogTotal, builtIndex.catalogTotal)
            sessionIndexes[expectedCacheKey] = builtIndex
            SearchResult(
                matchingStreamIds = searchLoadedIndex(builtIndex, filmography),
                indexBuiltNow = true,
                indexedRows = builtIndex.indexedRows
            )
        }
    }

    /**
     * Removes the session entry and the files together under the mutex, so no search running under
     * the same lock can pick up the removed index; individual delete failures are ignored.
     */
    suspend fun deleteForPlaylist(context: Context, playlist: Playlist): Unit = withContext(Dispatchers.IO) {
        val cacheKey = buildSessionCacheKey(playlist)
        indexMutex.withLock {
            sessionIndexes.remove(cacheKey)
            val directory = resolvePlaylistDirectory(context, playlist)
            if (directory.exists()) {
                directory.listFiles()?.forEach { file -> runCatching { file.delete() } }
                // File.delete on a directory returns false and leaves it in place if any file
                // survived the loop above.
                directory.delete()
            }
            DomLogger.i(TAG, "Index acteur supprimé pour la playlist ciblée.")
        }
    }

    /**
     * Reads the catalog page by page from offset 0 and writes every usable row to a new data file.
     * It then writes the sorted directory file and the metadata, and removes older .bin files. It
     * returns null if the directory cannot be created, no row is read or any step throws, deleting
     * this build's files in the failure cases.
     */
    internal suspend fun buildIndex(
        context: Context,
        playlist: Playlist,
        catalogTotal: Int,
        catalogRevision: Long,
        pageSize: Int,
        loadPage: suspend (offset: Int, limit: Int) -> List<IndexSeed>,
        onBuildProgress: suspend (processed: Int, total: Int) -> Unit
    ): LoadedIndex? {
        val directory = resolvePlaylistDirectory(context, playlist)
        if (!directory.exists() && !directory.mkdirs()) {
            Log.w(TAG, "Création du dossier d'index impossible : ${directory.absolutePath}")
            return null
        }

        // A millisecond timestamp keeps the new file names apart from the pair the current
        // metadata still names, so until the metadata is replaced the previous index files stay in
        // place.
        val operationId = System.currentTimeMillis().toString()
        val dataFile = File(directory, "catalog_data_$operationId.bin")
        val directoryFile = File(directory, "catalog_directory_$operationId.bin")
        var readRows = 0
        var writtenRows = 0
        // The announced total, or at least 16, sets the starting capacity; skipped rows leave
        // spare slots that are trimmed before sorting.
        var directoryHashes = LongArray(catalogTotal.coerceAtLeast(16))
        var directoryOffsets = LongArray(directoryHashes.size)

        try {
            FileOutputStream(dataFile, false).use { stream ->
                DataOutputStream(BufferedOutputStream(stream, WRITE_BUFFER_BYTES)).use { out ->
                    out.writeInt(DATA_MAGIC)
                    out.writeInt(SCHEMA_VERSION)
                    out.writeInt(catalogTotal)
                    // The header is 20 bytes: magic and schema ints, the total int (patched later
                    // at byte 8) and the revision long; searchLoadedIndex skips offsets below 20.
                    out.writeLong(catalogRevision)

                    var offset = 0
                    while (offset < catalogTotal) {
                        // Checked once per page, so cancellation stops the build between loadPage
                        // calls, and the catch below then deletes the partial files.
                        currentCoroutineContext().ensureActive()
                        val seeds = loadPage(offset, pageSize)
                        // An empty page ends the loop even while offset is still below
                        // catalogTotal; readRows then carries the shorter count into the header
                        // and metadata.
                        if (seeds.isEmpty()) break

                        seeds.forEach { seed ->
                            val normalizedTitle = ActorFilmographyApi.normalizeMovieTitle(seed.title)
                            // Rows with a non-positive id, or a title that normalizes to blank,
                            // are counted as read but not written, so writtenRows can be lower
                            // than readRows.
                            if (seed.streamId <= 0 || normalizedTitle.isBlank()) return@forEach
                            if (writtenRows >= directoryHashes.size) {
                                // Example: with capacity 16 and a seventeenth row arriving,
                                // writtenRows is 16, so both arrays grow to max(32, 17) = 32 and
                                // stay the same length.
                                val newCapacity = (directoryHashes.size * 2).coerceAtLeast(writtenRows + 1)
                                directoryHashes = directoryHashes.copyOf(newCapacity)
                                directoryOffsets = directoryOffsets.copyOf(newCapacity)
                            }
                            // size() counts the bytes written through this stream since the start
                            // of the file, so it is the record's byte offset: 20 for the first
                            // record.
                            val recordOffset = out.size().toLong()
                            writeRecord(
                                out,
                                IndexedRecord(
                                    normalizedTitle = normalizedTitle,
                                    year = ActorFilmographyApi.extractCatalogMovieYear(seed.title),
                                    streamId = seed.streamId
                                )
                            )
                            directoryHashes[writtenRows] = titleHash(normalizedTitle)
                            directoryOffsets[writtenRows] = recordOffset
                            writtenRows++
                        }

                        readRows += seeds.size
                        // offset advances by the rows actually returned, so after a page shorter
                        // than pageSize the next request starts right after it.
                        offset += seeds.size
                        onBuildProgress(readRows.coerceAtMost(catalogTotal), catalogTotal)
                    }

                    out.flush()
                    // The flush pushes buffered bytes into the file before sync forces them to
                    // storage, which happens before the header patch and before any metadata can
                    // name this file.
                    stream.fd.sync()
                }
            }

            // Zero rows read means the first page was empty or catalogTotal was 0 or below; no
            // directory file or metadata is written then.
            if (readRows <= 0) {
                Log.w(TAG, "Construction impossible : aucune ligne du catalogue n'a été lue.")
                dataFile.delete()
                return null
            }

            if (readRows != catalogTotal) {
                Log.i(
                    TAG,
                    "Total du catalogue ajusté pendant la construction : annoncé=$catalogTotal, indexé=$readRows."
                )
            }

            // The header's catalog total is rewritten with the number of rows actually read.
            RandomAccessFile(dataFile, "rw").use { file ->
                file.seek(8L)
                // Byte 8 is the total field, right after the two 4-byte ints for magic and schema.
                file.writeInt(readRows)
                file.fd.sync()
            }

            // Trims the spare capacity so the sort and the directory file cover only the written
            // entries.
            directoryHashes = directoryHashes.copyOf(writtenRows)
            directoryOffsets = directoryOffsets.copyOf(writtenRows)
            // The sort moves hashes and offsets together, so after it each hash still points at
            // its own record.
            sortParallelByHash(directoryHashes, directoryOffsets)

            FileOutputStream(directoryFile, false).use { stream ->
                DataOutputStream(BufferedOutputStream(stream, WRITE_BUFFER_BYTES)).use { out ->
                    out.writeInt(DIRECTORY_MAGIC)
                    out.writeInt(SCHEMA_VERSION)
                    // The directory file is a 12-byte header (magic, schema, entry count) followed
                    // by 16 bytes per entry: hash, then offset.
                    out.writeInt(writtenRows)
                    for (position in 0 until writtenRows) {
                        out.writeLong(directoryHashes[position])
                        out.writeLong(directoryOffsets[position])
                    }
                    out.flush()
                    stream.fd.sync()
                }
            }

            // Metadata is written only after both binary files are synced. It stores readRows as
            // the total, so a later load matches only when called with that count.
            writeMetadataAtomically(
                directory = directory,
                metadata = Metadata(
                    schemaVersion = SCHEMA_VERSION,
                    catalogTotal = readRows,
                    catalogRevision = catalogRevision,
                    indexedRows = writtenRows,
                    completed = true,
                    dataFileName = dataFile.name,
                    directoryFileName = directoryFile.name,
                    updatedAtMillis = System.currentTimeMillis()
                )
            )
            // Runs after the metadata is replaced, so the files named by the previous metadata are
            // removed only once the new pair is referenced.
            cleanupOldBinaryFiles(directory, dataFile.name, directoryFile.name)

            val cacheKey = buildSessionCacheKey(playlist)
            Log.d(TAG, "Index global construit : lignes=$readRows, entrées=$writtenRows, catalogue=$readRows.")
            return LoadedIndex(
                cacheKey = cacheKey,
                catalogTotal = readRows,
                catalogRevision = catalogRevision,
                indexedRows = writtenRows,
                dataFile = dataFile,
                hashes = directoryHashes,
                offsets = directoryOffsets
            )
        } catch (cancelled: CancellationException) {
            // Cancellation removes the partial files and is rethrown, so the coroutine still ends
            // as cancelled instead of returning null.
            dataFile.delete()
            directoryFile.delete()
            throw cancelled
        } catch (failure: Throwable) {
            // Any other failure, including exceptions thrown by loadPage or onBuildProgress,
            // removes this build's files and yields null.
            dataFile.delete()
            directoryFile.delete()
            Log.e(TAG, "Construction de l'index global échouée : ${failure.message}", failure)
            return null
        }
    }

    /**
     * Returns null when metadata is missing, unparsable or does not match, when a named file is
     * missing, or when a header value disagrees. It reads the whole directory into memory, but
     * opens the data file only to check its header, leaving records on disk for searches.
     */
    internal fun loadIndexFromDisk(
        context: Context,
        playlist: Playlist,
        catalogTotal: Int,
        catalogRevision: Long
    ): LoadedIndex? {
        val directory = resolvePlaylistDirectory(context, playlist)
        val metadataFile = File(directory, METADATA_FILE_NAME)
        if (!metadataFile.exists()) return null

        // runCatching turns unreadable or malformed JSON into null, which is handled the same way
        // as a missing index.
        val metadata = runCatching {
            gson.fromJson(metadataFile.readText(), Metadata::class.java)
        }.getOrNull() ?: return null

        if (
            metadata.schemaVersion != SCHEMA_VERSION ||
            !metadata.completed ||
            metadata.catalogTotal != catalogTotal ||
            metadata.catalogRevision != catalogRevision ||
            metadata.indexedRows < 0 ||
            metadata.dataFileName.isBlank() ||
            metadata.directoryFileName.isBlank()
        ) {
            return null
        }

        val dataFile = File(directory, metadata.dataFileName)
        val directoryFile = File(directory, metadata.directoryFileName)
        if (!dataFile.exists() || !directoryFile.exists()) return null

        return try {
            // use is inline, so each return null inside it leaves loadIndexFromDisk directly while
            // the file is still closed.
            RandomAccessFile(dataFile, "r").use { file ->
                if (file.readInt() != DATA_MAGIC) return null
                if (file.readInt() != SCHEMA_VERSION) return null
                // The header total is the row count read at build time, which the caller's
                // catalogTotal must equal.
                if (file.readInt() != catalogTotal) return null
                if (file.readLong() != catalogRevision) return null
            }

            val hashes = LongArray(metadata.indexedRows)
            val offsets = LongArray(metadata.indexedRows)
            RandomAccessFile(directoryFile, "r").use { file ->
                if (file.readInt() != DIRECTORY_MAGIC) return null
                if (file.readInt() != SCHEMA_VERSION) return null
                val entries = file.readInt()
                // The entry count must equal the metadata count that sized both arrays, so the
                // loop cannot write past them.
                if (entries != metadata.indexedRows) return null
                for (position in 0 until entries) {
                    hashes[position] = file.readLong()
                    offsets[position] = file.readLong()
                }
            }

            val cacheKey = buildSessionCacheKey(playlist)
            Log.d(TAG, "Index global chargé depuis le disque : entrées=${metadata.indexedRows}, catalogue=$catalogTotal.")
            LoadedIndex(
                cacheKey = cacheKey,
                catalogTotal = catalogTotal,
                catalogRevision = catalogRevision,
                indexedRows = metadata.indexedRows,
                dataFile = dataFile,
                hashes = hashes,
                offsets = offsets
            )
        } catch (invalid: Throwable) {
            // Truncated files (readInt or readLong reaching end of file) and other read errors end
            // here as null, which findMatches answers with a rebuild.
            Log.w(TAG, "Lecture de l'index global impossible ; reconstruction nécessaire.", invalid)
            null
        }
    }

    /**
     * Returns the stream ids of records whose stored title equals one of the filmography's titles
     * and that matchesNormalizedCatalogTitle accepts with the stored year. Ids follow the order of
     * the distinct titles, then directory order, and an id found twice is kept once.
     */
    internal fun searchLoadedIndex(
        index: LoadedIndex,
        filmography: ActorFilmographyApi.Filmography
    ): List<Int> {
        if (index.hashes.isEmpty() || filmography.titles.isEmpty()) return emptyList()

        val matches = linkedSetOf<Int>()
        // Blank and duplicate titles are dropped, so each hash range is scanned once.
        val uniqueTitles = filmography.titles
            .asSequence()
            .map { it.normalizedTitle }
            .filter { it.isNotBlank() }
            .distinct()
            .toList()

        RandomAccessFile(index.dataFile, "r").use { file ->
            uniqueTitles.forEach { normalizedActorTitle ->
                val hash = titleHash(normalizedActorTitle)
                val firstCandidate = lowerBound(index.hashes, hash)
                // Example: hashes [3, 5, 5, 9] and a title hash of 5 give lowerBound 1 and
                // upperBound 3, so positions 1 and 2 are read; a hash not present gives an empty
                // range.
                val lastCandidateExclusive = upperBound(index.hashes, hash)
                for (position in firstCandidate until lastCandidateExclusive) {
                    val offset = index.offsets[position]
                    // Offsets inside the 20-byte header or at or past the end of the file are
                    // skipped instead of read.
                    if (offset < 20L || offset >= file.length()) continue

                    file.seek(offset)
                    val record = readRecord(file)
                    // The title comparison drops records whose different title happens to share
                    // the same 64-bit hash.
                    if (
                        record.normalizedTitle != normalizedActorTitle ||
                        !filmography.matchesNormalizedCatalogTitle(record.normalizedTitle, record.year) ||
                        record.streamId <= 0
                    ) {
                        continue
                    }
                    matches += record.streamId
                }
            }
        }

        return matches.toList()
    }

    private fun writeRecord(output: DataOutput, record: IndexedRecord) {
        writeString(output, record.normalizedTitle)
        // A missing year is stored as 0, and readRecord maps any value of 0 or below back to null.
        output.writeInt(record.year ?: 0)
        output.writeInt(record.streamId)
    }

    private fun readRecord(input: RandomAccessFile): IndexedRecord = IndexedRecord(
        normalizedTitle = readString(input),
        year = input.readInt().takeIf { it > 0 },
        streamId = input.readInt()
    )

    private fun writeString(output: DataOutput, value: String) {
        val bytes = value.toByteArray(Charsets.UTF_8)
        output.writeInt(bytes.size)
        output.write(bytes)
    }

    /**
     * check throws IllegalStateException for a negative length or one above MAX_STRING_BYTES
     * before allocating, and readFully throws if the file ends before all bytes are read.
     */
    private fun readString(input: RandomAccessFile): String {
        val length = input.readInt()
        check(length in 0..MAX_STRING_BYTES) {
            "Longueur de chaîne invalide dans l'index : $length"
        }
        val bytes = ByteArray(length)
        input.readFully(bytes)
        return bytes.toString(Charsets.UTF_8)
    }

    /**
     * Writes a boolean presence flag, then the string only when it is present; readNullableString
     * reads the same layout back.
     */
    private fun writeNullableString(output: DataOutput, value: String?) {
        if (value == null) {
            output.writeBoolean(false)
            return
        }
        output.writeBoolean(true)
        writeString(output, value)
    }

    private fun readNullableString(input: RandomAccessFile): String? =
        if (input.readBoolean()) readString(input) else null

    /**
     * Writes the JSON to metadata.json.tmp, deletes the old metadata.json, then renames the temp
     * file into place. If renameTo returns false, the temp file is copied over the final name and
     * removed.
     */
    private fun writeMetadataAtomically(directory: File, metadata: Metadata) {
        val finalFile = File(directory, METADATA_FILE_NAME)
        val tempFile = File(directory, "$METADATA_FILE_NAME.tmp")
        tempFile.writeText(gson.toJson(metadata))
        if (finalFile.exists()) finalFile.delete()
        if (!tempFile.renameTo(finalFile)) {
            tempFile.copyTo(finalFile, overwrite = true)
            tempFile.delete()
        }
    }

    private fun cleanupOldBinaryFiles(
        directory: File,
        keepDataFileName: String,
        keepDirectoryFileName: String
    ) {
        // Deletes every .bin file in the playlist directory, matching the extension
        // case-insensitively, except the pair just written; metadata.json and its temp file are
        // left alone.
        directory.listFiles()
            .orEmpty()
            .filter { candidate ->
                candidate.isFile &&
                    candidate.extension.equals("bin", ignoreCase = true) &&
                    candidate.name != keepDataFileName &&
                    candidate.name != keepDirectoryFileName
            }
            .forEach { obsolete -> runCatching { obsolete.delete() } }
    }

    internal fun resolvePlaylistDirectory(context: Context, playlist: Playlist): File = File(
        File(context.applicationContext.filesDir, DIRECTORY_NAME),
        sha256(domCacheKey(playlist))
    )

    internal fun buildSessionCacheKey(playlist: Playlist): String = sha256(domCacheKey(playlist))

    /**
     * Lowercase hex with two digits per byte, so the 32-byte digest always gives 64 characters;
     * and 0xFF keeps negative bytes from formatting as sign-extended values.
     */
    private fun sha256(value: String): String = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray(Charsets.UTF_8))
        .joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xFF) }

    /**
     * An xor-then-multiply hash over the UTF-8 bytes, with the multiplication wrapping in 64 bits.
     * Build and search both call it, so the stored hashes and the lookup hashes agree only while
     * both use this exact function.
     */
    private fun titleHash(normalizedTitle: String): Long {
        var hash = -0x340d631b7bdddcdbL
        normalizedTitle.toByteArray(Charsets.UTF_8).forEach { byte ->
            hash = hash xor (byte.toLong() and 0xFF)
            hash *= 0x100000001b3L
        }
        return hash
    }

    /**
     * Returns the first index whose value is not below target, or values.size if there is none;
     * values must be sorted in ascending order.
     */
    private fun lowerBound(values: LongArray, target: Long): Int {
        var first = 0
        var last = values.size
        while (first < last) {
            // ushr treats the sum as unsigned, so the midpoint stays correct even if first + last
            // overflows Int.
            val middle = (first + last).ushr(1)
            if (values[middle] < target) first = middle + 1 else last = middle
        }
        return first
    }

    /**
     * Returns the first index whose value is greater than target; together with lowerBound it
     * brackets every entry equal to target.
     */
    private fun upperBound(values: LongArray, target: Long): Int {
        var first = 0
        var last = values.size
        while (first < last) {
            val middle = (first + last).ushr(1)
            if (values[middle] <= target) first = middle + 1 else last = middle
        }
        return first
    }

    private fun sortParallelByHash(hashes: LongArray, offsets: LongArray) {
        if (hashes.size < 2) return
        quickSortParallel(hashes, offsets, 0, hashes.lastIndex)
    }

    /**
     * Sorts in place with the middle element as pivot, applying each swap to both arrays at the
     * same positions.
     */
    private fun quickSortParallel(hashes: LongArray, offsets: LongArray, initialLow: Int, initialHigh: Int) {
        var left = initialLow
        var right = initialHigh
        while (left < right) {
            val pivot = hashes[(left + right) ushr 1]
            var i = left
            var j = right

            while (i <= j) {
                // The scans stop at values equal to the pivot, and the pivot value lies inside the
                // range, so i and j do not run past its ends.
                while (hashes[i] < pivot) i++
                while (hashes[j] > pivot) j--
                if (i <= j) {
                    val oldHash = hashes[i]
                    hashes[i] = hashes[j]
                    hashes[j] = oldHash
                    val oldOffset = offsets[i]
                    offsets[i] = offsets[j]
                    offsets[j] = oldOffset
                    // When the partition loop ends, positions left..j hold values at most the
                    // pivot and positions i..right hold values at least the pivot.
                    i++
                    j--
                }
            }

            // Recurse into the smaller part and loop on the larger one to bound the stack depth.
            if (j - left < right - i) {
                if (left < j) quickSortParallel(hashes, offsets, left, j)
                left = i
            } else {
                if (i < right) quickSortParallel(hashes, offsets, i, right)
                right = j
            }
        }
    }
}
