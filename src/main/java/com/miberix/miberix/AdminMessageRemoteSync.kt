/*
 * Fetches the admin message list over HTTP, stores up to 50 complete messages locally, then
 * retries pending read receipts and reports the local unread count. Both requests read the stored
 * activation state for a bearer token: sync sends it only when it is present and not blank, while
 * acknowledgeRead gives up without one. Read receipts are sent one at a time, both when
 * acknowledgeRead is called directly and on each successful sync.
 */
package com.miberix.miberix

import android.content.Context
import android.net.Uri
import com.google.gson.Gson
import java.io.IOException
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object AdminMessageRemoteSync {
    private val gson = Gson()

    /**
     * Any non-success status, unparsable body or false ok flag throws IOException before
     * replaceFromServer runs, so stored messages stay as they were.
     */
    suspend fun sync(context: Context): Int {
        val state = ActivationSecureStorage(context).load()
        val request = Request.Builder()
            .url("https://messages-admin.example/api/public/messages")
            .get()
            .header("Accept", "application/json")
            .header("User-Agent", "DF-PLAYER-PRO-TV/1.0.5")
            .apply { state?.appToken?.takeIf { it.isNotBlank() }?.let { header("Authorization", "Bearer $it") } }
            .build()
        val body = DomHttpClientProvider.client
            .newCall(request)
            .executeCancellable { response ->
                if (!response.isSuccessful) throw IOException("Messages administrateur indisponibles (${response.code}).")
                response.body?.string().orEmpty()
            }
        // Gson returns null for an empty body, so an empty response fails here too.
        val envelope = runCatching { gson.fromJson(body, AdminMessagesEnvelope::class.java) }.getOrNull()
            ?: throw IOException("Réponse Messages invalide.")
        if (!envelope.ok) throw IOException("Réponse Messages refusée.")
        // The filter runs before take, so the limit counts only usable entries: 60 received with 5
        // blank titles leaves 55, and 50 are kept.
        val messages = envelope.messages
            .asSequence()
            .filter { it.id.isNotBlank() && it.title.isNotBlank() && it.body.isNotBlank() }
            .take(50)
            .map {
                AdminMessage(
                    id = it.id,
                    title = it.title,
                    body = it.body,
                    sentAt = it.sentAt,
                    category = it.category,
                    false
                )
            }
            .toList()
        AdminMessageStorage.replaceFromServer(context, messages)
        flushReadReceipts(context)
        return AdminMessageStorage.unreadCount(context)
    }

    suspend fun acknowledgeRead(context: Context, messageId: String): Boolean {
        // Returns false without any network call, so the receipt stays pending.
        val state = ActivationSecureStorage(context).load() ?: return false
        val token = state.appToken?.takeIf { it.isNotBlank() } ?: return false
        val request = Request.Builder()
            .url("https://messages-admin.example/api/public/messages/${Uri.encode(messageId)}/read")
            .post(ByteArray(0).toRequestBody())
            .header("Accept", "application/json")
            .header("Authorization", "Bearer $token")
            .header("User-Agent", "DF-PLAYER-PRO-TV/1.0.5")
            .build()
        DomHttpClientProvider.client
            .newCall(request)
            .executeCancellable { response ->
                if (!response.isSuccessful) throw IOException("Accusé de lecture indisponible (${response.code}).")
            }
        // Reached only on a success status, because executeCancellable throws otherwise and the
        // receipt stays pending.
        AdminMessageStorage.markReadReceiptDelivered(context, messageId)
        return true
    }

    private suspend fun flushReadReceipts(context: Context) {
        // Exceptions are swallowed per id, so one failing receipt neither stops the others nor
        // fails sync.
        AdminMessageStorage.pendingReadReceiptIds(context).forEach { messageId ->
            runCatching { acknowledgeRead(context, messageId) }
        }
    }
}
