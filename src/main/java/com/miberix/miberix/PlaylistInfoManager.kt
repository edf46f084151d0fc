/*
 * Builds a playlist summary (name, type label, expiration text, remaining days) through two
 * caches. peekInfo answers synchronously from the stored expiration, while loadInfo suspends, asks
 * XtreamApi for account info on the IO dispatcher, and stores any positive expiration it gets.
 * Both check memoryCache before anything else, so a result from loadInfo wins over an earlier peek
 * result. Sources whose type is not "xtream" (any case) get "Non disponible" with 0 days.
 */
package com.miberix.miberix

import android.content.Context
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object PlaylistInfoManager {
    private val memoryCache = ConcurrentHashMap<String, PlaylistInfo>()
    private val peekCache = ConcurrentHashMap<String, PlaylistInfo>()

    fun peekInfo(context: Context, playlist: Playlist?): PlaylistInfo {
        if (playlist == null) return emptyInfo()
        val key = domCacheKey(playlist)
        memoryCache[key]?.let { return it }
        peekCache[key]?.let { return it }

        val type = playlistType(playlist)
        val source = forXtreamApiRequest(playlist)
        // This placeholder is not put in peekCache, so it is rebuilt on each peek call.
        if (!source.type.equals("xtream", true)) {
            return PlaylistInfo(playlist.name, type, "Non disponible", 0)
        }

        val persistedExp = loadPersistedAccountExpiration(context, playlist)
        val info = infoFromExpiration(context, playlist, type, persistedExp)
        peekCache[key] = info
        return info
    }

    suspend fun loadInfo(context: Context, playlist: Playlist?): PlaylistInfo {
        if (playlist == null) return emptyInfo()

        val key = domCacheKey(playlist)
        memoryCache[key]?.let { return it }

        val type = playlistType(playlist)
        val source = forXtreamApiRequest(playlist)
        if (!source.type.equals("xtream", true)) {
            return PlaylistInfo(playlist.name, type, "Non disponible", 0).also {
                memoryCache[key] = it
            }
        }

        return try {
            val accountInfo = withContext(Dispatchers.IO) { XtreamApi.getAccountInfo(source) }
            // A null account, missing field or non-numeric exp_date all become 0.
            val exp = accountInfo?.user_info?.exp_date?.toLongOrNull() ?: 0L
            if (exp > 0) savePersistedAccountExpiration(context, playlist, exp)
            // With no positive server value, the previously stored expiration is used instead.
            val expirationToUse = if (exp > 0) exp else loadPersistedAccountExpiration(context, playlist)
            infoFromExpiration(context, playlist, type, expirationToUse).also {
                memoryCache[key] = it
            }
        } catch (e: Exception) {
            // Any exception falls back to the peek result, which is then kept in memoryCache, so
            // later loadInfo calls return it without a new request.
            peekInfo(context, playlist).also {
                memoryCache[key] = it
            }
        }
    }

    /**
     * Matching ignores case, so "XTREAM" becomes "Xtream", and other types pass through unchanged.
     */
    private fun playlistType(playlist: Playlist): String {
        return when (playlist.type.lowercase()) {
            "xtream" -> "Xtream"
            "m3u" -> "M3U"
            else -> playlist.type
        }
    }

    private fun infoFromExpiration(
        context: Context,
        playlist: Playlist,
        type: String,
        expirationTimestamp: Long
    ): PlaylistInfo {
        if (expirationTimestamp <= 0L) {
            return PlaylistInfo(playlist.name, type, "Non disponible", 0)
        }

        // The timestamp is in seconds. Whole days truncate, so 129,600,000 ms (1.5 days) gives 1,
        // and past dates clamp to 0.
        val expiration = expirationTimestamp * 1000L
        val remainingMillis = expiration - System.currentTimeMillis()
        val remainingDays = (remainingMillis / 86_400_000L).coerceAtLeast(0L)

        return PlaylistInfo(
            playlist.name,
            type,
            formatDomDateTime(context, Date(expiration)),
            remainingDays
        )
    }

    private fun emptyInfo() = PlaylistInfo("Aucune", "--", "Non disponible", 0)
}
