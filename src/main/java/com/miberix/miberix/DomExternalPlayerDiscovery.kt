/*
 * Finds which known external players are installed by probing each player's package with a video
 * view intent. installedPlayers walks the player enum in declaration order and skips the internal
 * entry. It keeps each player whose package resolves and pairs it with the app's system label, or
 * with a built-in name when no usable label is found.
 */
package com.miberix.miberix

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

object DomExternalPlayerDiscovery {
    fun installedPlayers(context: Context): List<DomInstalledExternalPlayer> {
        val packageManager = context.packageManager
        return DomExternalPlayerId.entries
            .asSequence()
            .filter { playerId -> playerId != DomExternalPlayerId.INTERNAL }
            .mapNotNull { playerId ->
                installedPlayerOrNull(packageManager, playerId)
            }
            .toList()
    }

    private fun installedPlayerOrNull(
        packageManager: PackageManager,
        playerId: DomExternalPlayerId,
    ): DomInstalledExternalPlayer? {
        // An entry without a package name cannot be probed, so it is dropped.
        val packageName = playerId.packageName ?: return null
        // The probe targets the package directly, so a match means that app has a default activity
        // for viewing https video.
        val probeIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(Uri.parse("https://example.invalid/df-player-probe"), "video/*")
            `package` = packageName
        }
        val resolveInfo = packageManager.resolveActivity(probeIntent, PackageManager.MATCH_DEFAULT_ONLY)
            ?: return null
        val fallbackLabel = playerId.defaultPlayerLabel()
        // Errors while loading the label and blank labels both fall back to the built-in name.
        val label = runCatching {
            resolveInfo.activityInfo.applicationInfo.loadLabel(packageManager).toString().trim()
        }
            .getOrDefault("")
            .ifBlank { fallbackLabel }
        return DomInstalledExternalPlayer(
            playerId = playerId,
            applicationLabel = label,
        )
    }

    private fun DomExternalPlayerId.defaultPlayerLabel(): String {
        return when (this) {
            DomExternalPlayerId.INTERNAL -> "DF PLAYER PRO"
            DomExternalPlayerId.VLC -> "VLC"
            DomExternalPlayerId.MX_PLAYER_PRO -> "MX Player Pro"
            DomExternalPlayerId.MX_PLAYER_FREE -> "MX Player"
            DomExternalPlayerId.JUST_PLAYER -> "Just Player"
            DomExternalPlayerId.NOVA_VIDEO_PLAYER -> "Nova Video Player"
        }
    }
}
