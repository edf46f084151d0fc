/*
 * Turns a provider playlist URL into live categories and channels on the IO dispatcher. It tries
 * an embedded Xtream player_api access first and falls back to downloading the playlist as M3U.
 * tryParseXtreamApi returns null when the URL has no embedded access, and returns an empty result
 * when that access fails. In the M3U path, parseNativeM3u opens the body through openM3uReader,
 * which unwraps gzip, and then hands the lines to parseNativeM3uLines. That parser carries #EXTINF
 * and #EXTGRP metadata to the next URL line and derives category and stream ids from SHA-256, so
 * an unchanged playlist gets the same ids on every run. Cancellation is always rethrown, while
 * other failures become empty results.
 */
package com.miberix.miberix

import android.util.Log
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.URI
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.zip.GZIPInputStream
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray

/**
 * Parser for provider URLs exposed as m3u/m3u8.
 *
 * When the URL embeds an Xtream Codes player_api access, the live categories
 * and streams are loaded through that API. Otherwise, or when the API yields
 * no channel, the playlist itself is downloaded and parsed as native M3U.
 */
object M3uParser {

    private const val TAG = "M3U_DEBUG"
    private const val USER_AGENT = "IPTVSmartersPro"
    private const val UNCATEGORIZED_NAME = "Sans catégorie"
    private const val CANCELLATION_CHECK_LINE_INTERVAL = 256
    /**
     * Native progress is reported after every 500th channel, and once more at the end for any
     * remainder.
     */
    private const val PROGRESS_CHANNEL_INTERVAL = 500
    /**
     * A fixed id for the uncategorized group, used instead of hashing its display name.
     */
    private const val UNCATEGORIZED_ID = "m3u_uncategorized"
    private val client = DomHttpClientProvider.client
    /**
     * Matches key=value pairs whose key is letters, digits, underscore or hyphen. The value is
     * double-quoted (group 2), single-quoted (group 3) or bare up to whitespace or a comma (group
     * 4). Example: tvg-id="fr.tf1" gives key tvg-id and group 2 fr.tf1.
     */
    private val attributeRegex = Regex("([A-Za-z0-9_-]+)\\s*=\\s*(?:\\\"([^\\\"]*)\\\"|'([^']*)'|([^\\s,]+))")

    /**
     * Snapshot of the running counts passed to the native progress callback.
     */
    data class NativeM3uParseProgress(
        val categories: Int,
        val channels: Int
    )

    /**
     * Metadata from #EXTINF and #EXTGRP lines, held until the next URL line consumes it; an empty
     * string means the attribute was absent.
     */
    private data class NativeM3uMetadata(
        val name: String = "",
        val tvgId: String = "",
        val tvgName: String = "",
        val logo: String = "",
        val groupTitle: String = ""
    )

    /**
     * sourceReadSucceeded is false only for a blank URL, a failed native download, a missing body
     * or an exception in the native path. A playlist that was read but yields no channel still
     * reports true.
     */
    data class M3uResult(
        val categories: List<XtreamCategory>,
        val channels: List<XtreamChannel>,
        val sourceReadSucceeded: Boolean = true
    )

    suspend fun parse(
        m3uUrl: String?,
        onNativeProgress: suspend (NativeM3uParseProgress) -> Unit = {}
    ): M3uResult =
        withContext(Dispatchers.IO) {
            // A null or blank URL makes no request and is reported as an unsuccessful read.
            if (m3uUrl.isNullOrBlank()) {
                Log.e(TAG, "URL vide ou nulle.")
                return@withContext M3uResult(emptyList(), emptyList(), sourceReadSucceeded = false)
            }

            val cleanUrl = m3uUrl.trim()

            // The Xtream API is tried first; native M3U parsing is the fallback.
            val xtreamResponse = tryParseXtreamApi(cleanUrl)

            // A non-null result with no channel, including one from a failed or empty Xtream call,
            // falls through to native parsing with the same URL.
            if (xtreamResponse != null && xtreamResponse.channels.isNotEmpty()) {
                return@withContext xtreamResponse
            }

            if (xtreamResponse != null) {
                Log.w(TAG, "API Xtream vide ou indisponible. Bascule vers le parsing M3U natif.")
            } else {
                Log.d(TAG, "Mode M3U natif détecté.")
            }

            parseNativeM3u(cleanUrl, onNativeProgress)
        }

    /**
     * Returns null when the URL embeds no Xtream access, a result with channels when the API
     * answered, and an empty result on any non-cancellation error. A JSON parse error or a
     * non-object array element throws JSONException and lands in the fallback catch.
     */
    private suspend fun tryParseXtreamApi(cleanUrl: String): M3uResult? {
        return try {
            val playlist = embeddedXtreamApiPlaylistOrNull(
                Playlist("", cleanUrl, "", "", "m3u")
            ) ?: return null

            Log.d(TAG, "Mode Xtream API détecté.")

            // Keyed by category name, so a repeated name keeps the last id seen, and entries with
            // an empty id or name are skipped.
            val categoryById = LinkedHashMap<String, String>()
            val channels = mutableListOf<XtreamChannel>()

            // 1. Chargement des catégories.
            val catUrl = xtreamPlayerApiUrl(playlist, "get_live_categories")
            val catReq = Request.Builder()
                .url(catUrl)
                .addHeader("User-Agent", USER_AGENT)
                .build()
            // Categories are fetched before streams; a failed category call still lets the streams
            // call run, leaving the category list empty.
            client.newCall(catReq).executeCancellable { response ->
                Log.d(TAG, "Code HTTP API Catégories = ${response.code}")
                if (response.isSuccessful) {
                    val body = response.body?.string().orEmpty()
                    // Only a top-level JSON array is parsed; other shapes are ignored.
                    if (body.trimStart().startsWith("[")) {
                        val array = JSONArray(body)
                        for (i in 0 until array.length()) {
                            val obj = array.getJSONObject(i)
                            val id = obj.optString("category_id")
                            val name = obj.optString("category_name")
                            if (id.isNotEmpty() && name.isNotEmpty()) {
                                categoryById[name] = id
                            }
                        }
                    }
                }
            }

            // 2. Chargement des chaînes TV en direct.
            val streamsUrl = xtreamPlayerApiUrl(playlist, "get_live_streams")
            Log.d(TAG, "Appel de l'API Streams.")

            val streamsReq = Request.Builder()
                .url(streamsUrl)
                .addHeader("User-Agent", USER_AGENT)
                .build()
            client.newCall(streamsReq).executeCancellable { response ->
                Log.d(TAG, "Code HTTP API Streams = ${response.code}")
                if (!response.isSuccessful) {
                    Log.e(TAG, "Échec de l'API streams. Code : ${response.code}")
                    // An unsuccessful streams call leaves channels empty, which makes parse fall
                    // back to native M3U.
                    return@executeCancellable
                }

                val body = response.body?.string().orEmpty()
                if (body.trimStart().startsWith("[")) {
                    val array = JSONArray(body)
                    for (i in 0 until array.length()) {
                        val obj = array.getJSONObject(i)

                        // stream_id is used when it parses to a positive int; otherwise a positive
                        // num is used. A missing stream_id reads as "" and a missing num as 0, so
                        // an entry lacking both positive values is skipped.
                        val streamId = obj.optString("stream_id").toIntOrNull()?.takeIf { it > 0 }
                            ?: obj.optInt("num").takeIf { it > 0 }
                        if (streamId == null) {
                            Log.w(TAG, "Chaîne ignorée : identifiant de flux invalide.")
                            continue
                        }
                        val name = obj.optString("name")
                        val logo = obj.optString("stream_icon")
                        val categoryId = obj.optString("category_id")

                        // The stored/published identifier is always numeric.
                        val playUrl = xtreamMediaStreamUrl(
                            playlist = playlist,
                            streamKind = "live",
                            streamId = streamId.toString(),
                            containerExtension = "ts"
                        )

                        channels.add(
                            XtreamChannel(
                                stream_id = streamId,
                                name = name,
                                category_id = categoryId,
                                stream_url = playUrl,
                                stream_icon = logo
                            )
                        )
                    }
                }
            }

            Log.d(
                TAG,
                "API Xtream terminée. Catégories=${categoryById.size}, chaînes=${channels.size}"
            )

            // Unlike the native path, Xtream categories are sorted by name rather than kept in
            // response order.
            val finalCategories = categoryById.map { (name, id) ->
                XtreamCategory(id, name)
            }.sortedBy { it.category_name }

            M3uResult(finalCategories, channels)
        } catch (error: CancellationException) {
            // Rethrown so that cancelling the caller is not turned into a fallback to native
            // parsing.
            throw error
        } catch (e: Exception) {
            Log.e(TAG, "Échec du mode Xtream API. Le fallback M3U natif sera tenté.", e)
            // Empty, with sourceReadSucceeded left true, so parse still tries the native playlist.
            M3uResult(emptyList(), emptyList())
        }
    }

    private suspend fun parseNativeM3u(
        cleanUrl: String,
        onProgress: suspend (NativeM3uParseProgress) -> Unit
    ): M3uResult {
        return try {
            val req = Request.Builder()
                .url(cleanUrl)
                .addHeader("User-Agent", USER_AGENT)
                .build()
            client.newCall(req).executeCancellable { response ->
                Log.d(TAG, "Code HTTP M3U natif = ${response.code}")
                // An HTTP error status is returned as an unsuccessful read instead of an empty but
                // successful playlist.
                if (!response.isSuccessful) {
                    Log.e(TAG, "Échec du téléchargement M3U natif. Code : ${response.code}")
                    return@executeCancellable M3uResult(
                        categories = emptyList(),
                        channels = emptyList(),
                        sourceReadSucceeded = false
                    )
                }
                val body = response.body
                    ?: return@executeCancellable M3uResult(
                        categories = emptyList(),
                        channels = emptyList(),
                        sourceReadSucceeded = false
                    )

                // use closes the reader and the wrapped body stream even if parsing throws. The
                // lazy sequence reads until readLine returns null at end of stream and is consumed
                // only inside this block.
                openM3uReader(body.byteStream()).use { reader ->
                    val lines = generateSequence { reader.readLine() }
                    parseNativeM3uLines(
                        playlistUrl = cleanUrl,
                        lines = lines,
                        onProgress = onProgress
                    )
                }.also { result ->
                    Log.d(
                        TAG,
                        "M3U natif terminé. Catégories=${result.categories.size}, chaînes=${result.channels.size}"
                    )
                }
            }
        } catch (error: CancellationException) {
            // Cancellation passes through unchanged, unlike other exceptions, which become an
            // unsuccessful read.
            throw error
        } catch (e: Exception) {
            Log.e(TAG, "Exception lors du parsing M3U natif.", e)
            // Read/open failures are reported as an unsuccessful source read.
            M3uResult(categories = emptyList(), channels = emptyList(), sourceReadSucceeded = false)
        }
    }

    // Parses the playlist line by line, checking for cancellation every
    // CANCELLATION_CHECK_LINE_INTERVAL lines and reporting progress every
    // PROGRESS_CHANNEL_INTERVAL channels.
    internal suspend fun parseNativeM3uLines(
        playlistUrl: String,
        lines: Sequence<String>,
        onProgress: suspend (NativeM3uParseProgress) -> Unit = {}
    ): M3uResult {
        // LinkedHashMap keeps categories in order of first appearance, and that order is returned.
        val categoryIdByName = LinkedHashMap<String, String>()
        val channels = mutableListOf<XtreamChannel>()
        val usedStreamIds = HashSet<Int>()
        // Remembers, per base hash, which suffix to try next, so repeated collisions do not rehash
        // from #1 each time.
        val nextCollisionAttemptByBaseId = HashMap<Int, Int>()
        // Set by #EXTINF, amended by #EXTGRP and cleared by each URL line, so metadata never leaks
        // past one entry. Other # lines leave it untouched.
        var pendingMetadata: NativeM3uMetadata? = null
        val expectedProviderHost = parseM3uHttpUrlOrNull(playlistUrl)
        lines.forEachIndexed { index, rawLine ->
            if ((index + 1) % CANCELLATION_CHECK_LINE_INTERVAL == 0) {
                currentCoroutineContext().ensureActive()
            }
            // Trims first, then drops a leading byte-order mark, so the first line of a
            // BOM-prefixed file still matches #EXTINF.
            val line = rawLine.trim().removePrefix("\uFEFF")
            if (line.isBlank()) return@forEachIndexed

            when {
                line.startsWith("#EXTINF", ignoreCase = true) -> {
                    // A second #EXTINF before any URL line replaces the first, including any group
                    // set by an earlier #EXTGRP.
                    pendingMetadata = parseExtInf(line)
                }
                line.startsWith("#EXTGRP:", ignoreCase = true) -> {
                    val group = line.substringAfter(':', "").trim()
                    if (group.isNotEmpty()) {
                        // #EXTGRP after #EXTINF overrides its group-title; before any #EXTINF it
                        // starts fresh metadata, which a following #EXTINF then replaces.
                        pendingMetadata = (pendingMetadata ?: NativeM3uMetadata()).copy(groupTitle = group)
                    }
                }
                !line.startsWith("#") -> {
                    val metadata = pendingMetadata ?: NativeM3uMetadata()
                    // For an HTTP(S) playlist, entries that are not plausible media
                    // locations for it are dropped; the others are resolved
                    // against the playlist URL.
                    val resolvedStreamUrl = if (
                        expectedProviderHost != null &&
                        !isPlausibleM3uMediaLocation(line, expectedProviderHost)
                    ) {
                        ""
                    } else {
                        resolveStreamUrl(playlistUrl, line)
                    }
                    if (resolvedStreamUrl.isNotBlank()) {
                        // A blank or missing group falls into the shared uncategorized category.
                        val categoryName = metadata.groupTitle.trim().ifBlank { UNCATEGORIZED_NAME }
                        val categoryId = categoryIdByName.getOrPut(categoryName) {
                            if (categoryName == UNCATEGORIZED_NAME) UNCATEGORIZED_ID else stableCategoryId(categoryName)
                        }
                        // Name fallback order: the text after the #EXTINF comma, then tvg-name,
                        // then the URL's last path segment, then a numbered label. For example,
                        // the 8th channel with none of these is labelled with 8.
                        val name = metadata.name.ifBlank { metadata.tvgName }
                            .ifBlank { inferChannelName(resolvedStreamUrl) }
                            .ifBlank { "Chaîne ${channels.size + 1}" }
                        // The NUL separator keeps the field boundaries distinct, so ("ab","c") and
                        // ("a","bc") give different seeds.
                        val streamIdSeed = listOf(metadata.tvgId, resolvedStreamUrl, name).joinToString("\u0000")
                        val streamId = stableUniqueStreamId(
                            seed = streamIdSeed,
                            usedIds = usedStreamIds,
                            nextCollisionAttemptByBaseId = nextCollisionAttemptByBaseId
                        )
                        channels += XtreamChannel(
                            stream_id = streamId,
                            name = name,
                            category_id = categoryId,
                            stream_url = resolvedStreamUrl,
                            stream_icon = metadata.logo.trim().takeIf { it.isNotEmpty() }
                        )
                        // Fires at 500, 1000 and so on. With 1,200 channels, progress is reported
                        // at 500, 1000 and then 1200 after the loop.
                        if (channels.size % PROGRESS_CHANNEL_INTERVAL == 0) {
                            currentCoroutineContext().ensureActive()
                            onProgress(
                                NativeM3uParseProgress(
                                    categories = categoryIdByName.size,
                                    channels = channels.size
                                )
                            )
                        }
                    }
                    // Cleared even when the URL line was dropped, so the next entry cannot inherit
                    // its metadata.
                    pendingMetadata = null
                }
            }
        }

        currentCoroutineContext().ensureActive()
        // Skipped when the last in-loop report already showed the final count, for example exactly
        // 1,000 channels, and when no channel was found.
        if (channels.isNotEmpty() && channels.size % PROGRESS_CHANNEL_INTERVAL != 0) {
            onProgress(
                NativeM3uParseProgress(
                    categories = categoryIdByName.size,
                    channels = channels.size
                )
            )
        }
        val categories = categoryIdByName.map { (name, id) -> XtreamCategory(id, name) }
        return M3uResult(categories, channels)
    }

    // Gzip bodies are detected from the actual magic bytes rather than from an
    // extension; plain-text playlists are read as they are.
    private fun openM3uReader(inputStream: InputStream): BufferedReader {
        val buffered = inputStream as? BufferedInputStream ?: BufferedInputStream(inputStream)
        buffered.mark(2)
        val firstByte = buffered.read()
        val secondByte = buffered.read()
        buffered.reset()

        val source = if (firstByte == 0x1f && secondByte == 0x8b) {
            GZIPInputStream(buffered)
        } else {
            buffered
        }
        return BufferedReader(InputStreamReader(source, Charsets.UTF_8), DEFAULT_BUFFER_SIZE)
    }

    /**
     * Splits the line at the first comma outside quotes: attributes come from the part before it
     * and the display name from the part after. Keys are lowercased, and a repeated key keeps its
     * last value.
     */
    private fun parseExtInf(line: String): NativeM3uMetadata {
        val commaIndex = findUnquotedComma(line)
        val header = if (commaIndex >= 0) line.substring(0, commaIndex) else line
        val name = if (commaIndex >= 0 && commaIndex + 1 < line.length) {
            line.substring(commaIndex + 1).trim()
        } else {
            ""
        }
        val attributes = mutableMapOf<String, String>()
        attributeRegex.findAll(header).forEach { match ->
            val key = match.groupValues[1].lowercase(Locale.ROOT)
            // Only one of the three value groups can match, so the first non-empty one is the
            // value; an empty quoted value yields "".
            val value = listOf(match.groupValues[2], match.groupValues[3], match.groupValues[4])
                .firstOrNull { it.isNotEmpty() }
                .orEmpty()
            attributes[key] = value
        }
        return NativeM3uMetadata(
            name = name,
            tvgId = attributes["tvg-id"].orEmpty(),
            tvgName = attributes["tvg-name"].orEmpty(),
            logo = attributes["tvg-logo"].orEmpty(),
            groupTitle = attributes["group-title"].orEmpty()
        )
    }

    /**
     * Returns the index of the first comma not inside single or double quotes, or -1. In
     * #EXTINF:-1 tvg-name="A, B",News, the comma inside the quotes is skipped and the one before
     * News is returned. An unclosed quote hides every later comma.
     */
    private fun findUnquotedComma(value: String): Int {
        var quote: Char? = null
        value.forEachIndexed { index, character ->
            when {
                quote == null && (character == '"' || character == '\'') -> quote = character
                quote != null && character == quote -> quote = null
                quote == null && character == ',' -> return index
            }
        }
        return -1
    }

    private fun resolveStreamUrl(playlistUrl: String, rawStreamUrl: String): String {
        val candidate = rawStreamUrl.trim()
        if (candidate.isBlank()) return ""
        if (hasExplicitScheme(candidate)) return candidate
        return runCatching { URI(playlistUrl).resolve(candidate).toString() }.getOrDefault(candidate)
    }

    private fun hasExplicitScheme(value: String): Boolean {
        val separator = value.indexOf(':')
        if (separator <= 0) return false
        val scheme = value.substring(0, separator)
        return scheme.first().isLetter() && scheme.all { c ->
            c.isLetterOrDigit() || c == '+' || c == '-' || c == '.'
        }
    }

    private fun inferChannelName(streamUrl: String): String {
        return runCatching {
            URI(streamUrl).path
                ?.substringAfterLast('/')
                ?.substringBefore('?')
                ?.substringBefore('#')
                ?.takeIf { it.isNotBlank() }
        }.getOrNull().orEmpty()
    }

    /**
     * Trimmed, lowercased names hash to m3u_ plus the first 16 hex digits, so casing and
     * surrounding spaces do not change the id.
     */
    private fun stableCategoryId(categoryName: String): String {
        val normalized = categoryName.trim().lowercase(Locale.ROOT)
        return "m3u_${sha256(normalized).take(16)}"
    }

    /**
     * Returns the base hash when unused, otherwise hashes seed#1, seed#2 and so on. Three
     * identical entries therefore get base, hash(seed#1) and hash(seed#2), in playlist order,
     * identically on every run.
     */
    private fun stableUniqueStreamId(
        seed: String,
        usedIds: MutableSet<Int>,
        nextCollisionAttemptByBaseId: MutableMap<Int, Int>
    ): Int {
        val baseId = positiveIntFromSha256(seed)
        if (usedIds.add(baseId)) {
            nextCollisionAttemptByBaseId.putIfAbsent(baseId, 1)
            return baseId
        }

        var nextAttempt = nextCollisionAttemptByBaseId[baseId] ?: 1
        while (true) {
            val candidate = positiveIntFromSha256("$seed#$nextAttempt")
            nextAttempt++
            if (usedIds.add(candidate)) {
                nextCollisionAttemptByBaseId[baseId] = nextAttempt
                return candidate
            }
        }
    }

    private fun positiveIntFromSha256(value: String): Int {
        val bytes = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        // Builds a big-endian int from the first four digest bytes; masking each byte with 0xFF
        // prevents sign extension.
        val unsigned = ((bytes[0].toInt() and 0xFF) shl 24) or
            ((bytes[1].toInt() and 0xFF) shl 16) or
            ((bytes[2].toInt() and 0xFF) shl 8) or
            (bytes[3].toInt() and 0xFF)
        // Clearing the sign bit and mapping 0 to 1 keeps ids in 1..Int.MAX_VALUE. Bytes 80 00 00
        // 05 give 0x80000005, which becomes 5.
        return (unsigned and Int.MAX_VALUE).takeIf { it != 0 } ?: 1
    }

    private fun sha256(value: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        // Produces 64 lowercase hex characters, two per digest byte.
        return bytes.joinToString("") { "%02x".format(it.toInt() and 0xFF) }
    }

}
