/*
 * Validates a playlist on the IO dispatcher, then either passes it to the caller's add callback or
 * resets the checking state and shows a localized toast explaining the failure. The caller owns
 * isChecking and syncMessage. This function only clears them, and after a successful add it leaves
 * isChecking untouched.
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

internal suspend fun checkAndAddPlaylist(
    playlist: Playlist,
    context: Context,
    noticeLanguage: State<DomAppLanguage>,
    isChecking: MutableState<Boolean>,
    syncMessage: MutableState<String>,
    onAddPlaylist: suspend (Playlist) -> Boolean,
) {
    // Suspends for 120 ms before validating, so a cancellation during this pause ends the call
    // with no state changes and no toast.
    delay(120L)

    val result = try {
        withContext(Dispatchers.IO) { playlist.validationResult() }
    } catch (e: CancellationException) {
        // Rethrown so a cancelled check stops the coroutine rather than being reported as a
        // connection failure.
        throw e
    } catch (e: Exception) {
        // Any other exception thrown during validation is treated the same as an unreachable
        // server.
        PlaylistValidationResult.CONNECTION_FAILURE
    }

    when (result) {
        PlaylistValidationResult.VALID -> {
            syncMessage.value = ""
            // When the callback returns true, only the success toast shows and isChecking stays
            // set. When it returns false, the checking state is reset without any toast.
            val added = onAddPlaylist(playlist)
            if (added) {
                Toast.makeText(
                    context,
                    domText(noticeLanguage.value, DomTextKey.PLAYLIST_ADDED_SUCCESS),
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                isChecking.value = false
                syncMessage.value = ""
            }
        }

        PlaylistValidationResult.INVALID_CREDENTIALS -> {
            isChecking.value = false
            syncMessage.value = ""
            Toast.makeText(
                context,
                domText(noticeLanguage.value, DomTextKey.INVALID_CREDENTIALS),
                Toast.LENGTH_SHORT
            ).show()
        }

        PlaylistValidationResult.EXPIRED_SUBSCRIPTION -> {
            isChecking.value = false
            syncMessage.value = ""
            Toast.makeText(
                context,
                domText(noticeLanguage.value, DomTextKey.SUBSCRIPTION_EXPIRED),
                Toast.LENGTH_LONG
            ).show()
        }

        PlaylistValidationResult.CONNECTION_FAILURE -> {
            isChecking.value = false
            syncMessage.value = ""
            Toast.makeText(
                context,
                domText(noticeLanguage.value, DomTextKey.SERVER_CONNECTION_ERROR),
                Toast.LENGTH_SHORT
            ).show()
        }

        // Invalid content reuses the server connection error text rather than having its own
        // message.
        PlaylistValidationResult.INVALID_CONTENT -> {
            isChecking.value = false
            syncMessage.value = ""
            Toast.makeText(
                context,
                domText(noticeLanguage.value, DomTextKey.SERVER_CONNECTION_ERROR),
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
