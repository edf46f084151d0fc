/*
 * Turns M3U playlists whose URL carries Xtream credentials into Xtream API form and builds Xtream
 * request URLs from them. embeddedXtreamApiPlaylistOrNull finds the credentials in the query and
 * cuts the URL back to a server root. forXtreamApiRequest uses that conversion when it works and
 * keeps the playlist as it is otherwise. xtreamPlayerApiUrl and xtreamMediaStreamUrl both go
 * through forXtreamApiRequest, so they can take either kind of playlist.
 */
package com.miberix.miberix

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

fun embeddedXtreamApiPlaylistOrNull(playlist: Playlist): Playlist? {
    if (!isM3uPlaylistType(playlist)) return null
    val requestUrl = playlist.server.trim().toHttpUrlOrNull() ?: return null

    val lastNonBlankSegmentIndex = requestUrl.pathSegments.indexOfLast { it.isNotBlank() }
    if (lastNonBlankSegmentIndex < 0) return null
    // Lowercased, so the endpoint match ignores case.
    val lastPathSegment = requestUrl.pathSegments[lastNonBlankSegmentIndex].trim().lowercase()
    if (lastPathSegment !in XTREAM_M3U_ENDPOINTS) return null

    val embeddedUsername = requestUrl.queryParameterIgnoringCase("username")
        ?.takeIf { it.isNotBlank() }
        ?: return null
    val embeddedPassword = requestUrl.queryParameterIgnoringCase("password")
        ?.takeIf { it.isNotBlank() }
        ?: return null

    val serverRoot = requestUrl.newBuilder()
        .query(null)
        .fragment(null)
        .encodedPath("/")
        .also { builder ->
            requestUrl.pathSegments
                .take(lastNonBlankSegmentIndex)
                .filter { it.isNotBlank() }
                .forEach(builder::addPathSegment)
        }
        .build()
        .toString()
        .ifBlank { return null }

    return playlist.copy(
        server = serverRoot,
        username = embeddedUsername,
        password = embeddedPassword,
        type = "xtream"
    )
}

fun forXtreamApiRequest(playlist: Playlist): Playlist {
    return embeddedXtreamApiPlaylistOrNull(playlist) ?: playlist
}

fun xtreamPlayerApiUrl(playlist: Playlist, action: String, vararg parameters: Pair<String, String?>): String {
    val effectivePlaylist = forXtreamApiRequest(playlist)
    val apiBase = "${effectivePlaylist.server.trimEnd('/')}/player_api.php"
    val httpUrl = apiBase.toHttpUrlOrNull()

    if (httpUrl == null) {
        // This fallback joins the raw values with no percent-encoding. In the builder path below,
        // addQueryParameter encodes every name and value.
        val fallback = StringBuilder("${effectivePlaylist.server}/player_api.php")
        fallback.append("?username=${effectivePlaylist.username}")
        fallback.append("&password=${effectivePlaylist.password}")
        fallback.append("&action=$action")
        for ((key, value) in parameters) {
            // Parameters with null values are left out in both paths.
            if (value != null) fallback.append("&$key=$value")
        }
        return fallback.toString()
    }

    val builder = httpUrl.newBuilder()
        .addQueryParameter("username", effectivePlaylist.username)
        .addQueryParameter("password", effectivePlaylist.password)
        .addQueryParameter("action", action)

    for ((key, value) in parameters) {
        if (value != null) builder.addQueryParameter(key, value)
    }

    return builder.build().toString()
}

/**
 * Builds the media stream URL from the server, the credentials and the stream file name,
 * falling back to plain string joining when the server is not a valid HTTP URL.
 */
fun xtreamMediaStreamUrl(
    playlist: Playlist,
    streamKind: String,
    streamId: String,
    containerExtension: String
): String {
    val effectivePlaylist = forXtreamApiRequest(playlist)
    val normalizedKind = streamKind.trim()
    val normalizedStreamId = streamId.trim()
    val normalizedExtension = containerExtension.trim().trimStart()
    val fileName = "$normalizedStreamId." + normalizedExtension.ifBlank { "" }
    val rawServer = effectivePlaylist.server.trim()
    val baseUrl = rawServer.toHttpUrlOrNull()
    if (baseUrl == null) {
        return "${effectivePlaylist.server}/$normalizedKind/${effectivePlaylist.username}/${effectivePlaylist.password}/$fileName"
    }
    return baseUrl.newBuilder()
        .query(null)
        .fragment(null)
        .addPathSegment(normalizedKind)
        .addPathSegment(effectivePlaylist.username)
        .addPathSegment(effectivePlaylist.password)
        .addPathSegment(fileName)
        .build()
        .toString()
}

fun hasEmbeddedXtreamApiAccess(playlist: Playlist): Boolean {
    return embeddedXtreamApiPlaylistOrNull(playlist) != null
}

private val XTREAM_M3U_ENDPOINTS = setOf("", "player_api.php")

/**
 * Takes the first query name that equals expectedName, ignoring case, and returns that name's
 * first value. It returns null when no name matches.
 */
private fun HttpUrl.queryParameterIgnoringCase(expectedName: String): String? {
    val matchingName = queryParameterNames.firstOrNull {
        it.equals(expectedName, ignoreCase = true)
    } ?: return null
    return queryParameter(matchingName)
}

fun isM3uPlaylistType(playlist: Playlist): Boolean {
    return playlist.type.equals("", ignoreCase = true) ||
        playlist.type.equals("", ignoreCase = true)
}
