/*
 * Builds, saves and searches a per-playlist index on disk that maps normalized series titles to
 * series ids, so an actor's filmography can be matched against a large catalog without keeping
 * every title in memory. findMatches holds indexMutex while it tries, in order, the in-memory
 * sessionIndexes entry, then the files named by metadata.json, and only then buildIndex, which
 * pages the catalog through loadPage. A build writes a data file of length-prefixed records and a
 * directory file of (hash, offset) pairs sorted by hash, and writes metadata only after both files
 * are synced. A search hashes each filmography title, binary-searches the sorted hashes for the
 * run of equal values, and seeks into the data file to confirm the exact title.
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

object ActorSeriesCatalogTitleIndexStorage {

    /**
     * One catalog row supplied by loadPage; during a build, rows with seriesId <= 0 or a blank
     * normalized title are read but not indexed.
     */
    data class IndexSeed(
        val seriesId: Int,
        val title: String
    )

    /**
     * indexedRows is the number of directory entries (records actually kept), not the number of
     * catalog rows read.
     */
    data class SearchResult(
        val matchingSeriesIds: List<Int>,
        val indexBuiltNow: Boolean,
        val indexedRows: Int
    )

    /**
     * JSON sidecar stored as metadata.json. Every field has a default, so the class gets a
     * no-argument constructor, and fields missing from the JSON keep their defaults; for example,
     * completed stays false and the index is rejected. After a build, catalogTotal holds the rows
     * read and indexedRows holds the directory entry count.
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

    /**
     * On disk a record is an Int byte length, the UTF-8 title bytes, an Int year (0 when null) and
     * an Int seriesId.
     */
    private data class IndexedRecord(
        val normalizedTitle: String,
        val year: Int?,
        val seriesId: Int
    )

    /**
     * hashes and offsets are parallel arrays sorted by hash. dataFile stays on disk and is
     * reopened for each search.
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

    private val gson = Gson()
    /**
     * Serializes every lookup and build for all playlists, so two callers never build the same
     * index at once, and a build for one playlist makes lookups for any other playlist wait.
     */
    internal val indexMutex = Mutex()
    /**
     * Keyed by the SHA-256 hex of domCacheKey(playlist); an entry is reused only while its total
     * and revision match the caller's.
     */
    internal val sessionIndexes = ConcurrentHashMap<String, LoadedIndex>()

    private const val DIRECTORY_NAME = "actor_series_catalog_title_indexes"
    private const val METADATA_FILE_NAME = "metadata.json"
    private const val TAG = "DF_ACTOR_SERIES_CATALOG_INDEX"
    /**
     * The two magic values tell the data file and the directory file apart and are checked before
     * either file is trusted.
     */
    private const val DATA_MAGIC = 0x44465344
    private const val DIRECTORY_MAGIC = 0x44465349
    /**
     * Written into both file headers and into metadata; changing it makes every stored index fail
     * to load, so each one is rebuilt.
     */
    private const val SCHEMA_VERSION = 3
    private const val DEFAULT_PAGE_SIZE = 10_000
    private const val WRITE_BUFFER_BYTES = 256 * 1024
    /**
     * Upper bound for readString, so a corrupt length prefix fails the check instead of allocating
     * a huge array.
     */
    private const val MAX_STRING_BYTES = 4 * 1024 * 1024

    suspend fun deleteForPlaylist(context: Context, playlist: Playlist) {
        withContext(Dispatchers.IO) {
            sessionIndexes.remove(buildSessionCacheKey(playlist))
            resolvePlaylistDirectory(context, playlist).deleteRecursively()
        }
    }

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
    ): SearchResult? = withContext(Dispatchers.IO) {
        // An empty catalog or filmography returns an empty result without taking the lock or
        // touching disk. A null result is kept for a failed build.
        if (catalogTotal <= 0 || filmography.titles.isEmpty()) {
            return@withContext SearchResult(emptyList(), indexBuiltNow = false, indexedRows = 0)
        }

        val safeRevision = catalogRevision
        val cacheKey = buildSessionCacheKey(playlist)
        // The lambda yields Pair(index, builtNow), or null when the build fails; the elvis
        // operator then makes findMatches return null.
        val resolved = indexMutex.withLock {
            // A cached entry made for another total or revision is ignored, and the lookup falls
            // through to disk.
            val sessionLoaded = sessionIndexes[cacheKey]
                ?.takeIf { it.catalogTotal == catalogTotal && it.catalogRevision == safeRevision }
            if (sessionLoaded != null) {
                return@withLock Pair(sessionLoaded, false)
            }

            val onDiskLoaded = loadIndexFromDisk(
                context = context,
                playlist = playlist,
                catalogTotal = catalogTotal,
                catalogRevision = safeRevision
            )

            if (onDiskLoaded != null) {
                sessionIndexes[cacheKey] = onDiskLoaded
                Pair(onDiskLoaded, false)
            } else {
                // Runs while the mutex is held, so every other lookup waits for the whole paged
                // build.
                val built = buildIndex(
                    context = context,
                    playlist = playlist,
                    catalogTotal = catalogTotal,
                    catalogRevision = safeRevision,
                    pageSize = pageSize,
                    loadPage = loadPage,
                    onBuildProgress = onBuildProgress
                )

                if (built != null) {
                    sessionIndexes[cacheKey] = built
                    Pair(built, true)
                } else {
                    null
                }
            }
        } ?: return@withContext null

        // Runs after the lock is released; BUILDING is reported only when this call built the
        // index.
        onIndexUsage(if (resolved.second) ActorCatalogIndexUsage.BUILDING else ActorCatalogIndexUsage.REUSING)
        // The search runs outside the lock and only reads the loaded arrays and the data file.
        SearchResult(
            matchingSeriesIds = searchLoadedIndex(resolved.first, filmography),
            indexBuiltNow = resolved.second,
            indexedRows = resolved.first.indexedRows
        )
    }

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
            Log.w(TAG, "Création du dossier d'index Séries impossible : ${directory.absolutePath}")
            return null
        }

        // The millisecond token makes the file names unique to each build, so the previous pair
        // stays valid until the new metadata replaces it.
        val buildToken = System.currentTimeMillis().toString()
        val tmpDataFile = File(directory, "catalog_data_$buildToken.bin")
        val tmpDirectoryFile = File(directory, "catalog_directory_$buildToken.bin")
        // Initial capacity for the arrays, at least 16; they double when more records arrive than
        // expected.
        val estimatedRows = catalogTotal.coerceAtLeast(16)
        var hashes = LongArray(estimatedRows)
        var offsets = LongArray(estimatedRows)
        var indexedRows = 0
        var directoryEntryCount = 0

        try {
            // Header layout is magic (4 bytes), schema (4), total (4), revision (8), so the first
            // record starts at byte 20.
            FileOutputStream(tmpDataFile, false).use { fileOutput ->
                DataOutputStream(BufferedOutputStream(fileOutput, WRITE_BUFFER_BYTES)).use { output ->
                    output.writeInt(DATA_MAGIC)
                    output.writeInt(SCHEMA_VERSION)
                    output.writeInt(catalogTotal)
                    output.writeLong(catalogRevision)

                    // The page offset is the number of rows read so far. Paging stops at the
                    // total, on an empty page, or on a short page. Example: total 25000 and
                    // pageSize 10000 fetch offsets 0, 10000 and 20000; the last page returns 5000,
                    // which is short, so the loop ends with indexedRows 25000.
                    while (indexedRows < catalogTotal) {
                        // Lets cancellation stop the build between pages. The
                        // CancellationException handler below deletes the temporary files and
                        // rethrows.
                        currentCoroutineContext().ensureActive()
                        val batch = loadPage(indexedRows, pageSize)
                        if (batch.isEmpty()) break

                        batch.forEach { seed ->
                            val normalizedTitle = ActorFilmographyApi.normalizeMovieTitle(seed.title)
                            if (seed.seriesId <= 0 || normalizedTitle.isBlank()) return@forEach

                            // Example: with 16 slots filled, the next record grows both arrays to
                            // 32.
                            if (directoryEntryCount >= hashes.size) {
                                val nextSize = maxOf(hashes.size * 2, directoryEntryCount + 1)
                                hashes = hashes.copyOf(nextSize)
                                offsets = offsets.copyOf(nextSize)
                            }

                            // The header went through this same stream, so the byte count written
                            // so far equals the record's position in the file.
                            val offset = output.size().toLong()
                            writeRecord(
                                output = output,
                                record = IndexedRecord(
                                    normalizedTitle = normalizedTitle,
                                    year = ActorFilmographyApi.extractCatalogMovieYear(seed.title),
                                    seriesId = seed.seriesId
                                )
                            )

                            hashes[directoryEntryCount] = titleHash(normalizedTitle)
                            offsets[directoryEntryCount] = offset
                            directoryEntryCount++
                        }

                        // Adds the whole page, including skipped rows, so indexedRows counts rows
                        // read; progress is clamped because a page can overshoot the announced
                        // total.
                        indexedRows += batch.size
                        onBuildProgress(indexedRows.coerceAtMost(catalogTotal), catalogTotal)

                        if (batch.size < pageSize) break
                    }

                    output.flush()
                    // Forces the bytes to storage before any metadata can name this file.
                    fileOutput.fd.sync()
                }
            }

            // If no row was read, only the data file exists at this point, so only it is deleted.
            if (indexedRows <= 0) {
                Log.w(TAG, "Construction Séries impossible : aucune ligne du catalogue n'a été lue.")
                tmpDataFile.delete()
                return null
            }

            if (indexedRows != catalogTotal) {
                Log.i(
                    TAG,
                    "Total du catalogue Séries ajusté pendant la construction : " +
                        "annoncé=$catalogTotal, indexé=$indexedRows."
                )
            }

            // The catalog total sits right after the magic and schema version in the data header.
            RandomAccessFile(tmpDataFile, "rw").use { raf ->
                raf.seek(8L)
                // Replaces the announced total with the rows actually read. readLoadedIndex later
                // compares this field with the total the caller passes, which must equal
                // metadata.catalogTotal.
                raf.writeInt(indexedRows)
                raf.fd.sync()
            }

            // Trims the arrays to the used length before sorting; the sort swaps offsets together
            // with hashes, so each pair stays intact.
            hashes = hashes.copyOf(directoryEntryCount)
            offsets = offsets.copyOf(directoryEntryCount)
            sortParallelByHash(hashes, offsets)

            // Directory layout is magic, schema and count, followed by count pairs of 16 bytes
            // each (hash, offset) in ascending hash order.
            FileOutputStream(tmpDirectoryFile, false).use { directoryOutput ->
                DataOutputStream(BufferedOutputStream(directoryOutput, WRITE_BUFFER_BYTES)).use { output ->
                    output.writeInt(DIRECTORY_MAGIC)
                    output.writeInt(SCHEMA_VERSION)
                    output.writeInt(directoryEntryCount)
                    for (index in 0 until directoryEntryCount) {
                        output.writeLong(hashes[index])
                        output.writeLong(offsets[index])
                    }
                    output.flush()
                    directoryOutput.fd.sync()
                }
            }

            val dataFileName = tmpDataFile.name
            val directoryFileName = tmpDirectoryFile.name
            // Metadata is written last, so it names only files that are already synced. Its
            // catalogTotal is the number of rows read.
            writeMetadataAtomically(
                directory = directory,
                metadata = Metadata(
                    schemaVersion = SCHEMA_VERSION,
                    catalogTotal = indexedRows,
                    catalogRevision = catalogRevision,
                    indexedRows = directoryEntryCount,
                    completed = true,
                    dataFileName = dataFileName,
                    directoryFileName = directoryFileName,
                    updatedAtMillis = System.currentTimeMillis()
                )
            )
            // Deletes every other .bin file in the folder, including the previous index and
            // leftovers from failed builds. It runs after the metadata switch, so the old pair is
            // removed only once it is no longer named.
            cleanupOldBinaryFiles(directory = directory, keepDataFileName = dataFileName, keepDirectoryFileName = directoryFileName)

            val sessionKey = buildSessionCacheKey(playlist)
            Log.d(
                TAG,
                "Index Séries construit : lignes=$indexedRows, entrées=$directoryEntryCount, catalogue=$indexedRows."
            )
            // Returns the arrays already in memory rather than reading back the directory file
            // just written.
            return LoadedIndex(
                cacheKey = sessionKey,
                catalogTotal = indexedRows,
                catalogRevision = catalogRevision,
                indexedRows = directoryEntryCount,
                dataFile = tmpDataFile,
                hashes = hashes,
                offsets = offsets
            )
        } catch (cancelled: CancellationException) {
            // Removes both partial files, then rethrows so cancellation still reaches the caller's
            // coroutine.
            tmpDataFile.delete()
            tmpDirectoryFile.delete()
            throw cancelled
        } catch (error: Throwable) {
            // Any other failure removes the partial files and returns null, which makes
            // findMatches return null.
            tmpDataFile.delete()
            tmpDirectoryFile.delete()
            Log.e(TAG, "Construction de l'index Séries échouée : ${error.message}", error)
            return null
        }
    }

    /**
     * Returns null on any mismatch or read error, which makes findMatches rebuild the index.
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

        // Unreadable or malformed JSON becomes null instead of an exception.
        val metadata = runCatching { gson.fromJson(metadataFile.readText(), Metadata::class.java) }
            .getOrNull()
            ?: return null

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

        // IO errors, truncated files and failed length checks inside readLoadedIndex are logged
        // and turned into null.
        return runCatching {
            readLoadedIndex(
                playlist = playlist,
                catalogTotal = catalogTotal,
                catalogRevision = catalogRevision,
                metadata = metadata,
                dataFile = dataFile,
                directoryFile = directoryFile
            )
        }.onFailure { error ->
            Log.w(TAG, "Lecture de l'index Séries impossible ; reconstruction nécessaire.", error)
        }.getOrNull()
    }

    private fun readLoadedIndex(
        playlist: Playlist,
        catalogTotal: Int,
        catalogRevision: Long,
        metadata: Metadata,
        dataFile: File,
        directoryFile: File
    ): LoadedIndex? {
        // The data header must match the caller's total and revision, which catches metadata that
        // names a data file from another build.
        RandomAccessFile(dataFile, "r").use { input ->
            if (
                input.readInt() != DATA_MAGIC ||
                input.readInt() != SCHEMA_VERSION ||
                input.readInt() != catalogTotal ||
                input.readLong() != catalogRevision
            ) {
                return null
            }
        }

        // The arrays are sized from metadata, and the directory's own count must agree before it
        // is read.
        val hashes = LongArray(metadata.indexedRows)
        val offsets = LongArray(metadata.indexedRows)

        RandomAccessFile(directoryFile, "r").use { input ->
            if (input.readInt() != DIRECTORY_MAGIC || input.readInt() != SCHEMA_VERSION) return null
            val count = input.readInt()
            if (count != metadata.indexedRows) return null
            // Entries were sorted before they were written, so they load ready for binary search.
            for (index in 0 until count) {
                hashes[index] = input.readLong()
                offsets[index] = input.readLong()
            }
        }

        return LoadedIndex(
            cacheKey = buildSessionCacheKey(playlist),
            catalogTotal = catalogTotal,
            catalogRevision = catalogRevision,
            indexedRows = metadata.indexedRows,
            dataFile = dataFile,
            hashes = hashes,
            offsets = offsets
        )
    }

    internal fun searchLoadedIndex(
        index: LoadedIndex,
        filmography: ActorFilmographyApi.Filmography
    ): List<Int> {
        // With no directory entries or no titles, the result is empty and the data file is never
        // opened.
        if (index.hashes.isEmpty() || filmography.titles.isEmpty()) return emptyList()

        val matchedIds = LinkedHashSet<Int>()
        // Blank titles are dropped and duplicates removed, so each title is probed once; the
        // LinkedHashSet keeps ids in first-match order without repeats.
        val candidateTitles = filmography.titles
            .asSequence()
            .map { it.normalizedTitle }
            .filter { it.isNotBlank() }
            .distinct()
            .toList()

        RandomAccessFile(index.dataFile, "r").use { input ->
            candidateTitles.forEach { normalizedTitle ->
                val hash = titleHash(normalizedTitle)
                // Together these give the half-open range of entries with this hash. Example: for
                // hashes [3, 5, 5, 9] and target 5, lowerBound returns 1 and upperBound returns 3,
                // so entries 1 and 2 are read.
                val first = lowerBound(index.hashes, hash)
                val last = upperBound(index.hashes, hash)

                for (directoryIndex in first until last) {
                    val recordOffset = index.offsets[directoryIndex]
                    // Records start after the header: magic, schema version, catalog total and revision.
                    if (recordOffset < 8L + 4 + 8 || recordOffset >= input.length()) continue

                    // An offset that passed the bounds check is positioned to the start of a
                    // record.
                    input.seek(recordOffset)
                    val record = readRecord(input)
                    // The exact title comparison rejects hash collisions; the filmography check
                    // then applies its own title and year rules.
                    if (
                        record.normalizedTitle == normalizedTitle &&
                        filmography.matchesNormalizedCatalogTitle(record.normalizedTitle, record.year) &&
                        record.seriesId > 0
                    ) {
                        matchedIds += record.seriesId
                    }
                }
            }
        }

        return matchedIds.toList()
    }

    private fun writeRecord(output: DataOutput, record: IndexedRecord) {
        writeString(output, record.normalizedTitle)
        // A null year is stored as 0. readRecord turns any non-positive value back into null.
        output.writeInt(record.year ?: 0)
        output.writeInt(record.seriesId)
    }

    private fun readRecord(input: RandomAccessFile): IndexedRecord {
        return IndexedRecord(
            normalizedTitle = readString(input),
            year = input.readInt().takeIf { it > 0 },
            seriesId = input.readInt()
        )
    }

    private fun writeString(output: DataOutput, value: String) {
        val bytes = value.toByteArray(Charsets.UTF_8)
        output.writeInt(bytes.size)
        output.write(bytes)
    }

    private fun readString(input: RandomAccessFile): String {
        val size = input.readInt()
        // A negative or oversized length throws IllegalStateException, which loadIndexFromDisk's
        // runCatching turns into a rebuild.
        check(size in 0..MAX_STRING_BYTES) { "Longueur de chaîne invalide dans l'index Séries : $size" }
        val bytes = ByteArray(size)
        input.readFully(bytes)
        return String(bytes, Charsets.UTF_8)
    }

    /**
     * Stores a Boolean presence flag, followed by the string only when the value is non-null.
     */
    private fun writeNullableString(output: DataOutput, value: String?) {
        if (value == null) {
            output.writeBoolean(false)
        } else {
            output.writeBoolean(true)
            writeString(output, value)
        }
    }

    private fun readNullableString(input: RandomAccessFile): String? {
        return if (input.readBoolean()) readString(input) else null
    }

    /**
     * Writes the JSON to a temporary file, then renames it over the target; if the rename fails,
     * it copies and deletes instead. If metadata.json is missing at any point, the next load
     * returns null and a rebuild follows.
     */
    private fun writeMetadataAtomically(directory: File, metadata: Metadata) {
        val targetFile = File(directory, METADATA_FILE_NAME)
        val temporaryFile = File(directory, "$METADATA_FILE_NAME.tmp")
        temporaryFile.writeText(gson.toJson(metadata))

        if (targetFile.exists()) targetFile.delete()
        if (!temporaryFile.renameTo(targetFile)) {
            temporaryFile.copyTo(targetFile, overwrite = true)
            temporaryFile.delete()
        }
    }

    private fun cleanupOldBinaryFiles(
        directory: File,
        keepDataFileName: String,
        keepDirectoryFileName: String
    ) {
        // A null from listFiles becomes an empty list, and each delete runs in its own
        // runCatching, so one failed deletion does not stop the others.
        directory.listFiles()
            .orEmpty()
            .filter { file ->
                file.isFile &&
                    file.extension.equals("bin", ignoreCase = true) &&
                    file.name != keepDataFileName &&
                    file.name != keepDirectoryFileName
            }
            .forEach { file ->
                runCatching { file.delete() }
            }
    }

    /**
     * The folder name is the same hex digest used as the session key, giving one folder per
     * playlist key under filesDir.
     */
    internal fun resolvePlaylistDirectory(context: Context, playlist: Playlist): File {
        val root = File(context.applicationContext.filesDir, DIRECTORY_NAME)
        return File(root, sha256(domCacheKey(playlist)))
    }

    internal fun buildSessionCacheKey(playlist: Playlist): String {
        return sha256(domCacheKey(playlist))
    }

    private fun sha256(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        // Masks each byte to 0..255 and formats it as two lowercase hex digits, giving 64
        // characters.
        return digest.joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xff) }
    }

    // 64-bit FNV-1a over the UTF-8 bytes of the title.
    private fun titleHash(normalizedTitle: String): Long {
        var hash = -3750763034362895579L
        normalizedTitle.toByteArray(Charsets.UTF_8).forEach { byte ->
            hash = hash xor (byte.toLong() and 0xFF)
            hash *= 1099511628211L
        }
        return hash
    }

    /**
     * Returns the first index whose value is >= target, or values.size when there is none; the
     * array must be sorted ascending.
     */
    private fun lowerBound(values: LongArray, target: Long): Int {
        var left = 0
        var right = values.size
        while (left < right) {
            // An unsigned shift keeps the midpoint correct even if left + right overflows Int.
            val middle = (left + right) ushr 1
            if (values[middle] < target) left = middle + 1 else right = middle
        }
        return left
    }

    /**
     * Returns the first index whose value is > target, so upperBound minus lowerBound is the
     * number of equal values.
     */
    private fun upperBound(values: LongArray, target: Long): Int {
        var left = 0
        var right = values.size
        while (left < right) {
            val middle = (left + right) ushr 1
            if (values[middle] <= target) left = middle + 1 else right = middle
        }
        return left
    }

    private fun sortParallelByHash(hashes: LongArray, offsets: LongArray) {
        // Empty and single-element arrays are already sorted.
        if (hashes.size < 2) return
        quickSortParallel(hashes, offsets, 0, hashes.lastIndex)
    }

    /**
     * Partition-exchange sort around the middle element's hash, swapping offsets in step with
     * hashes. Elements equal to the pivot may land on either side, which still gives an ascending
     * result.
     */
    private fun quickSortParallel(hashes: LongArray, offsets: LongArray, low: Int, high: Int) {
        var left = low
        var right = high
        while (left < right) {
            val pivot = hashes[(left + right) ushr 1]
            var i = left
            var j = right

            while (i <= j) {
                while (hashes[i] < pivot) i++
                while (hashes[j] > pivot) j--
                if (i <= j) {
                    val tmpHash = hashes[i]
                    hashes[i] = hashes[j]
                    hashes[j] = tmpHash

                    val tmpOffset = offsets[i]
                    offsets[i] = offsets[j]
                    offsets[j] = tmpOffset

                    i++
                    j--
                }
            }

            // Recurse into the smaller side and loop on the larger one to bound stack depth.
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
