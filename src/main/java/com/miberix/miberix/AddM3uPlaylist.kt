/*
 * Checks a new M3U playlist off the main thread and either passes it to the caller's add callback
 * or reports why it was rejected. The candidate is built from the name and URL with two empty
 * fields and the type "m3u". The validation result drives a single when. Every rejection path
 * clears isSaving and syncMessage and shows a long localized toast. A successful add shows a short
 * toast and leaves isSaving unchanged here.
 */
package com.miberix.miberix

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun addM3uPlaylist(
    cleanName: String,
    cleanUrl: String,
    onAddPlaylist: suspend (Playlist) -> Boolean,
    context: Context,
    syncMessage: MutableState<String>,
    noticeLanguage: State<DomAppLanguage>,
    isSaving: MutableState<Boolean>
) {
    // Suspends 120 ms before validation; if the coroutine is cancelled during this pause, the
    // cancellation propagates out of the function.
    delay(120)
    val candidate = Playlist(
        cleanName,
        cleanUrl,
        "",
        "",
        "m3u"
    )
    // Any failure during validation (except cancellation) counts as a connection failure
    val validationResult = try {
        // Validation runs on the IO dispatcher. The state writes and toasts below resume on the
        // caller's dispatcher.
        withContext(Dispatchers.IO) {
            validateM3uPlaylistForAddition(candidate)
        }
    } catch (e: CancellationException) {
        // Rethrowing keeps coroutine cancellation intact; without it, a cancelled save would be
        // reported as a server connection error.
        throw e
    } catch (e: Exception) {
        PlaylistValidationResult.CONNECTION_FAILURE
    }

    when (validationResult) {
        PlaylistValidationResult.VALID -> {
            syncMessage.value = ""
            // A false result means the add was refused, so only the saving flag is reset and no
            // toast is shown.
            val added = onAddPlaylist(candidate)
            if (added) {
                Toast.makeText(
                    context,
                    domText(noticeLanguage.value, DomTextKey.PLAYLIST_ADDED_SUCCESS),
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                isSaving.value = false
                syncMessage.value = ""
            }
        }

        PlaylistValidationResult.EXPIRED_SUBSCRIPTION -> {
            isSaving.value = false
            syncMessage.value = ""
            Toast.makeText(
                context,
                domText(noticeLanguage.value, DomTextKey.SUBSCRIPTION_EXPIRED),
                Toast.LENGTH_LONG
            ).show()
        }

        PlaylistValidationResult.INVALID_CREDENTIALS -> {
            isSaving.value = false
            syncMessage.value = ""
            Toast.makeText(
                context,
                domText(noticeLanguage.value, DomTextKey.INVALID_CREDENTIALS),
                Toast.LENGTH_LONG
            ).show()
        }

        PlaylistValidationResult.INVALID_CONTENT -> {
            isSaving.value = false
            syncMessage.value = ""
            Toast.makeText(
                context,
                domText(noticeLanguage.value, DomTextKey.INVALID_M3U_CONTENT),
                Toast.LENGTH_LONG
            ).show()
        }

        // Reached both for a reported connection failure and for any non-cancellation exception
        // caught above.
        PlaylistValidationResult.CONNECTION_FAILURE -> {
            isSaving.value = false
            syncMessage.value = ""
            Toast.makeText(
                context,
                domText(noticeLanguage.value, DomTextKey.SERVER_CONNECTION_ERROR),
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
