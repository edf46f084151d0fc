/*
 * Shows one admin message in a lazy list and toggles its expansion on click. Opening an unread
 * message marks it read in local storage, reloads the shared message list, reports the new unread
 * count, then acknowledges the read remotely in the background.
 */
package com.miberix.miberix

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.AdminMessageItem(
    index: Int,
    items: List<AdminMessage>,
    firstMessageFocusRequester: FocusRequester,
    context: Context,
    coroutineScope: CoroutineScope,
    expandedMessageId: MutableState<String?>,
    messages: MutableState<List<AdminMessage>>,
    onUnreadCountChanged: (Int) -> Unit,
) {
    val message = items[index]
    // The shared id lets at most one message be expanded at once.
    val isExpanded = expandedMessageId.value == message.id

    AdminMessageRow(
        number = index + 1,
        message = message,
        expanded = isExpanded,
        focusRequester = if (index == 0) firstMessageFocusRequester else null,
        onClick = remember(isExpanded, message, context, onUnreadCountChanged, coroutineScope) {
            {
                expandedMessageId.value = if (isExpanded) null else message.id
                if (!message.isRead) {
                    AdminMessageStorage.markRead(context, message.id)
                    messages.value = AdminMessageStorage.load(context)
                    onUnreadCountChanged(AdminMessageStorage.unreadCount(context))
                    coroutineScope.launch {
                        // Remote failures are caught and dropped, so the local read state stays.
                        runCatching { AdminMessageRemoteSync.acknowledgeRead(context, message.id) }
                    }
                }
            }
        }
    )
}
