/*
 * Turns a playback request into a plan, using the player saved for that kind of playback. The
 * checks run in a fixed order: internal choice, then URI validation, then package resolution. Only
 * an intent that resolves is returned as Ready.
 */
package com.miberix.miberix

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

object DomExternalPlayerIntentFactory {
    fun prepare(
        context: Context,
        playbackKind: DomPlaybackKind,
        streamUri: String,
    ): DomExternalPlaybackPlan {
        val selectedPlayerId = DomExternalPlayerStorage.load(context).get(playbackKind)
        // An internal choice returns before validation, so a bad URI is never reported for it.
        if (selectedPlayerId == DomExternalPlayerId.INTERNAL) {
            return DomExternalPlaybackPlan.UseInternal
        }

        val validationResult = validateExternalStreamUri(streamUri)
        if (validationResult != DomExternalStreamValidation.VALID) {
            return DomExternalPlaybackPlan.InvalidStream(validationResult)
        }

        val packageName = selectedPlayerId.packageName ?: return DomExternalPlaybackPlan.UseInternal
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(Uri.parse(streamUri.trim()), "video/*")
            `package` = packageName
            // Starting an activity from a context that is not an activity requires the new-task
            // flag.
            if (context !is Activity) {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        }
        // When the chosen package has no matching activity, for example after it is uninstalled,
        // the result is PlayerUnavailable.
        context.packageManager.resolveActivity(
            intent,
            PackageManager.MATCH_DEFAULT_ONLY,
        ) ?: return DomExternalPlaybackPlan.PlayerUnavailable(selectedPlayerId)

        return DomExternalPlaybackPlan.Ready(
            playerId = selectedPlayerId,
            intent = intent,
        )
    }
}
