/*
 * Stores admin messages as a Gson JSON list in private SharedPreferences. Two string sets of
 * message ids sit beside the list: read receipts waiting to be sent and receipts already
 * acknowledged. Marking a message read or merging a server refresh queues ids through
 * enqueueReadReceipt, which skips ids already acknowledged. A caller drains pendingReadReceiptIds
 * and reports each delivered id to markReadReceiptDelivered, which moves it from pending to
 * acknowledged. Each write uses apply, so it is asynchronous.
 */
package com.miberix.miberix

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object AdminMessageStorage {
    private const val PREFS_NAME = "df_player_pro_admin_messages"
    private const val KEY_MESSAGES = "messages_json"
    private const val KEY_PENDING_READ_IDS = "pending_read_ids"
    private const val KEY_ACKNOWLEDGED_READ_IDS = "acknowledged_read_ids"

    private val gson = Gson()
    private val listType = object : TypeToken<List<AdminMessage>>() {}.type

    fun load(context: Context): List<AdminMessage> {
        val raw = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_MESSAGES, null)
            .orEmpty()
        if (raw.isBlank()) {
            return emptyList()
        }
        // Malformed JSON yields an empty list instead of throwing, and the newest sentAt comes
        // first.
        return runCatching { gson.fromJson<List<AdminMessage>>(raw, listType).orEmpty() }
            .getOrDefault(emptyList())
            .sortedByDescending { it.sentAt }
    }

    fun unreadCount(context: Context): Int {
        return load(context).count { !it.isRead }
    }

    fun markRead(context: Context, messageId: String) {
        val current = load(context)
        // Saves only when the id exists and is still unread, but the receipt is queued regardless,
        // so an id absent from storage is still enqueued.
        if (current.any { it.id == messageId && !it.isRead }) {
            val updated = current.map { item ->
                if (item.id != messageId) item else item.copy(isRead = true)
            }
            save(context, updated)
        }
        enqueueReadReceipt(context, messageId)
    }

    fun replaceFromServer(context: Context, messages: List<AdminMessage>) {
        // The locally stored read state wins over the server's flag
        val localState = load(context).associate { it.id to it.isRead }
        val merged = messages.map { message ->
            message.copy(isRead = localState[message.id] ?: message.isRead)
        }
        save(context, merged)
        // Messages missing from the server list are dropped from storage. Every merged message
        // that is read, by local state or server flag, is queued unless already acknowledged.
        merged.filter { it.isRead }.forEach { enqueueReadReceipt(context, it.id) }
    }

    fun pendingReadReceiptIds(context: Context): List<String> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getStringSet(KEY_PENDING_READ_IDS, emptySet())
            .orEmpty()
            .filter { it.isNotBlank() }
            .take(100)
    }

    fun markReadReceiptDelivered(context: Context, messageId: String) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Works on copies, because the set returned by getStringSet must not be modified in place.
        val pending = prefs.getStringSet(KEY_PENDING_READ_IDS, emptySet()).orEmpty().toMutableSet()
        val acknowledged = prefs.getStringSet(KEY_ACKNOWLEDGED_READ_IDS, emptySet()).orEmpty().toMutableSet()
        pending.remove(messageId)
        acknowledged.add(messageId)
        // Keeps only the last 500 acknowledged ids by set iteration order, which is not guaranteed
        // arrival order.
        prefs.edit()
            .putStringSet(KEY_PENDING_READ_IDS, pending)
            .putStringSet(KEY_ACKNOWLEDGED_READ_IDS, acknowledged.toList().takeLast(500).toSet())
            .apply()
    }

    private fun enqueueReadReceipt(context: Context, messageId: String) {
        if (messageId.isBlank()) {
            return
        }
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val acknowledged = prefs.getStringSet(KEY_ACKNOWLEDGED_READ_IDS, emptySet()).orEmpty()
        if (messageId in acknowledged) {
            return
        }
        val pending = prefs.getStringSet(KEY_PENDING_READ_IDS, emptySet()).orEmpty().toMutableSet()
        // Writes only when the id was newly added.
        if (pending.add(messageId)) {
            prefs.edit().putStringSet(KEY_PENDING_READ_IDS, pending).apply()
        }
    }

    private fun save(context: Context, messages: List<AdminMessage>) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_MESSAGES, gson.toJson(messages))
            .apply()
    }
}
