package com.miberix.miberix

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private const val ADMIN_MESSAGES_ENDPOINT =
    "https://service.example/api/public/messages"

private const val ADMIN_MESSAGES_REFRESH_MS = 30_000L

@Composable
fun AdminMessagesSyncEffect(onUnreadCountChanged: (Int) -> Unit) {
    val context = LocalContext.current.applicationContext
    LaunchedEffect(context) {
        while (true) {
            runCatching { AdminMessageRemoteSync.sync(context) }.onSuccess {
                onUnreadCountChanged(it)
            }
            delay(ADMIN_MESSAGES_REFRESH_MS)
        }
    }
}

@Composable
fun AdminMessagesDialog(
    onDismiss: () -> Unit,
    onUnreadCountChanged: (Int) -> Unit
) {
    val context = LocalContext.current.applicationContext
    val messagesState = remember { mutableStateOf(AdminMessageStorage.load(context)) }
    var messages by messagesState
    val expandedIdState = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val closeFocusRequester = remember { FocusRequester() }
    val firstMessageFocusRequester = remember(messages.firstOrNull()?.id) { FocusRequester() }

    LaunchedEffect(context) {
        val synced = runCatching { AdminMessageRemoteSync.sync(context) }.getOrNull()
        if (synced != null) {
            messages = AdminMessageStorage.load(context)
            onUnreadCountChanged(synced)
        }
    }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, dismissOnClickOutside = true)
    ) {
        LaunchedEffect(messages.firstOrNull()?.id) {
            requestInitialFocus(
                closeFocusRequester = closeFocusRequester,
                firstMessageFocusRequester = firstMessageFocusRequester,
                messages = messagesState
            )
        }
        val dialogShape = rememberPremiumDialogShape()
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.30f)),
            contentAlignment = Alignment.Center
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth(0.70f)
                    .widthIn(max = 640.dp)
                    .heightIn(max = 620.dp)
                    .premiumDialogSurface(dialogShape)
                    .padding(start = 22.dp, top = 24.dp, end = 22.dp, bottom = 18.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Column(modifier = Modifier.fillMaxWidth()) {
                    Box(
                        modifier = Modifier.fillMaxWidth(),
                        contentAlignment = Alignment.TopStart
                    ) {
                        Column(
                            modifier = Modifier.align(Alignment.Center),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Image(
                                painter = painterResource(R.drawable.df_qr_logo),
                                contentDescription = "DF",
                                modifier = Modifier.width(56.dp).height(31.dp),
                                contentScale = ContentScale.Fit
                            )
                            Text(
                                domHelpText(DomHelpTextKey.OFFICIAL_MESSAGES),
                                color = Color.White.copy(alpha = 0.62f),
                                fontSize = 13.sp
                            )
                        }
                        AdminMessagesCloseButton(
                            onClick = onDismiss,
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .focusRequester(closeFocusRequester)
                        )
                    }
                    Spacer(Modifier.height(7.dp))
                    PremiumDialogTitleDivider()
                    Spacer(Modifier.height(12.dp))
                    if (messages.isEmpty()) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(180.dp)
                                .background(premiumDialogCard, RoundedCornerShape(12.dp))
                                .border(1.dp, premiumDialogLightViolet.copy(alpha = 0.30f), RoundedCornerShape(12.dp)),
                            contentAlignment = Alignment.Center
                        ) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Text(
                                    domHelpText(DomHelpTextKey.NO_MESSAGES),
                                    color = Color.White,
                                    fontSize = 18.sp,
                                    fontWeight = FontWeight.Bold
                                )
                                Spacer(Modifier.height(6.dp))
                                Text(
                                    domHelpText(DomHelpTextKey.MESSAGES_HINT),
                                    color = Color.White.copy(alpha = 0.58f),
                                    fontSize = 13.sp
                                )
                            }
                        }
                    } else {
                        LazyColumn(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(max = 420.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            itemsIndexed(messages, key = { _, message -> message.id }) { index, message ->
                                AdminMessageItem(index, messages, firstMessageFocusRequester, context, scope, expandedIdState, messagesState, onUnreadCountChanged)
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
internal fun AdminMessageRow(
    number: Int,
    message: AdminMessage,
    expanded: Boolean,
    focusRequester: FocusRequester?,
    onClick: () -> Unit
) {
    var focused by remember { mutableStateOf(false) }
    val dateText = remember(message.sentAt) {
        if (message.sentAt <= 0L) {
            ""
        } else {
            runCatching {
                SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(Date(message.sentAt))
            }.getOrDefault("")
        }
    }
    val accent = when (message.category.lowercase()) {
        "important" -> Color(0xFFFFB020)
        "maintenance" -> Color(0xFF64B5F6)
        else -> Color(0xFF5FCB8E)
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .onFocusChanged { focused = it.isFocused }
            .background(
                if (focused) premiumDialogViolet.copy(alpha = 0.18f) else premiumDialogCard,
                RoundedCornerShape(14.dp)
            )
            .border(
                width = if (focused) 2.dp else 1.dp,
                color = when {
                    focused -> premiumDialogFocusBorder
                    message.isRead -> Color.White.copy(alpha = 0.08f)
                    else -> accent.copy(alpha = 0.55f)
                },
                shape = RoundedCornerShape(14.dp)
            )
            .clickable(onClick = onClick)
            .padding(14.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(26.dp)
                    .background(premiumDialogViolet.copy(alpha = 0.18f), RoundedCornerShape(8.dp))
                    .border(1.dp, premiumDialogFocusBorder.copy(alpha = 0.62f), RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = number.toString(),
                    color = premiumDialogFocusBorder,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1
                )
            }
            Spacer(Modifier.width(10.dp))
            Text(
                text = message.title.ifBlank { domText(DomTextKey.INFORMATION) },
                modifier = Modifier.weight(1f),
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = if (message.isRead) FontWeight.SemiBold else FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            if (!message.isRead) {
                Spacer(Modifier.width(10.dp))
                Text(domHelpText(DomHelpTextKey.NEW), color = Color(0xFF5FCB8E), fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
        }
        if (dateText.isNotBlank()) {
            Spacer(Modifier.height(4.dp))
            Text(dateText, color = Color.White.copy(alpha = 0.44f), fontSize = 11.sp)
        }
        Spacer(Modifier.height(8.dp))
        Text(
            text = message.body,
            color = Color.White.copy(alpha = 0.82f),
            fontSize = 14.sp,
            maxLines = if (expanded) Int.MAX_VALUE else 2,
            overflow = if (expanded) TextOverflow.Clip else TextOverflow.Ellipsis
        )
    }
}

@Composable
private fun AdminMessagesCloseButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(8.dp)
    val interactionSource = remember { MutableInteractionSource() }
    Box(
        modifier = modifier
            .size(30.dp)
            .onFocusChanged { focused = it.isFocused }
            .background(
                if (focused) premiumDialogViolet.copy(alpha = 0.20f) else premiumDialogCard,
                shape
            )
            .border(
                width = if (focused) 2.dp else 1.dp,
                color = if (focused) premiumDialogFocusBorder else premiumDialogLightViolet.copy(alpha = 0.48f),
                shape = shape
            )
            .clip(shape)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = "×",
            color = Color.White.copy(alpha = 0.94f),
            fontSize = 22.sp,
            fontWeight = FontWeight.Medium
        )
    }
}
