/*
 * Shows a dialog that asks the user to confirm or reject a website's request to remove the PIN
 * from a playlist. A language-keyed lookup supplies the title, the message template and the two
 * button labels. The dialog puts the playlist name into the message, shows an optional error box
 * and renders reject and confirm buttons. While isBusy is true, back, dismiss requests and both
 * buttons are inert and the confirm button shows a spinner; otherwise focus goes to reject and
 * left/right keys move between the buttons. The dialog holds no visibility state, so it closes
 * only when the caller stops composing it.
 */
package com.miberix.miberix

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.delay

/**
 * Used as an expression with no else branch, this when must be exhaustive over DomAppLanguage, so
 * a new language fails to compile until a row is added here. Each row passes a title, a message
 * with a single %s slot for the playlist name, then the reject label and the confirm label.
 */
private fun playlistPinResetStrings(language: DomAppLanguage): PlaylistPinResetStrings = when (language) {
    // Both English variants share one set of texts.
    DomAppLanguage.ENGLISH, DomAppLanguage.AMERICAN_ENGLISH -> PlaylistPinResetStrings(
        "RESET THE PIN?",
        "The website is requesting removal of the PIN for “%s”. Confirm only if you started this request.",
        "Reject",
        "Remove PIN"
    )
    DomAppLanguage.FRENCH -> PlaylistPinResetStrings(
        "RÉINITIALISER LE PIN ?",
        "Le site demande de retirer le code PIN de « %s ». Confirmez uniquement si vous avez lancé cette demande.",
        "Refuser",
        "Retirer le PIN"
    )
    DomAppLanguage.SPANISH -> PlaylistPinResetStrings(
        "¿RESTABLECER EL PIN?",
        "El sitio solicita quitar el PIN de « %s ». Confirme solo si usted inició esta solicitud.",
        "Rechazar",
        "Quitar PIN"
    )
    // Both Portuguese variants share one set of texts.
    DomAppLanguage.PORTUGUESE_PORTUGAL, DomAppLanguage.PORTUGUESE_BRAZIL -> PlaylistPinResetStrings(
        "REDEFINIR O PIN?",
        "O site pede para remover o PIN de « %s ». Confirme apenas se iniciou este pedido.",
        "Recusar",
        "Remover PIN"
    )
    DomAppLanguage.GERMAN -> PlaylistPinResetStrings(
        "PIN ZURÜCKSETZEN?",
        "Die Website möchte die PIN von „%s“ entfernen. Bestätigen Sie nur, wenn Sie dies angefordert haben.",
        "Ablehnen",
        "PIN entfernen"
    )
    DomAppLanguage.ITALIAN -> PlaylistPinResetStrings(
        "REIMPOSTARE IL PIN?",
        "Il sito richiede di rimuovere il PIN di « %s ». Conferma solo se hai avviato tu la richiesta.",
        "Rifiuta",
        "Rimuovi PIN"
    )
    DomAppLanguage.TURKISH -> PlaylistPinResetStrings(
        "PIN SIFIRLANSIN MI?",
        "Site, “%s” listesinin PIN kodunu kaldırmak istiyor. Yalnızca isteği siz başlattıysanız onaylayın.",
        "Reddet",
        "PIN'i kaldır"
    )
    DomAppLanguage.DUTCH -> PlaylistPinResetStrings(
        "PIN OPNIEUW INSTELLEN?",
        "De website vraagt om de PIN van ‘%s’ te verwijderen. Bevestig alleen als u dit verzoek hebt gestart.",
        "Weigeren",
        "PIN verwijderen"
    )
    DomAppLanguage.RUSSIAN -> PlaylistPinResetStrings(
        "СБРОСИТЬ PIN-КОД?",
        "Сайт запрашивает удаление PIN-кода для «%s». Подтвердите, только если вы отправили этот запрос.",
        "Отклонить",
        "Удалить PIN"
    )
    DomAppLanguage.POLISH -> PlaylistPinResetStrings(
        "ZRESETOWAĆ PIN?",
        "Witryna prosi o usunięcie PIN-u listy „%s”. Potwierdź tylko, jeśli to Ty wysłałeś prośbę.",
        "Odrzuć",
        "Usuń PIN"
    )
    DomAppLanguage.ROMANIAN -> PlaylistPinResetStrings(
        "RESETAȚI PIN-UL?",
        "Site-ul solicită eliminarea PIN-ului pentru „%s”. Confirmați doar dacă ați inițiat solicitarea.",
        "Refuză",
        "Elimină PIN"
    )
    DomAppLanguage.UKRAINIAN -> PlaylistPinResetStrings(
        "СКИНУТИ PIN-КОД?",
        "Сайт просить видалити PIN-код для «%s». Підтвердьте лише якщо ви надіслали цей запит.",
        "Відхилити",
        "Видалити PIN"
    )
    DomAppLanguage.GREEK -> PlaylistPinResetStrings(
        "ΕΠΑΝΑΦΟΡΑ PIN;",
        "Ο ιστότοπος ζητά αφαίρεση του PIN για «%s». Επιβεβαιώστε μόνο αν κάνατε εσείς το αίτημα.",
        "Απόρριψη",
        "Αφαίρεση PIN"
    )
    DomAppLanguage.HINDI -> PlaylistPinResetStrings(
        "PIN रीसेट करें?",
        "वेबसाइट « %s » का PIN हटाने का अनुरोध कर रही है। केवल तभी पुष्टि करें जब अनुरोध आपने किया हो।",
        "अस्वीकार करें",
        "PIN हटाएँ"
    )
    DomAppLanguage.SIMPLIFIED_CHINESE -> PlaylistPinResetStrings(
        "重置 PIN？",
        "网站请求移除“%s”的 PIN。只有在您发起此请求时才确认。",
        "拒绝",
        "移除 PIN"
    )
    DomAppLanguage.INDONESIAN -> PlaylistPinResetStrings(
        "ATUR ULANG PIN?",
        "Situs meminta penghapusan PIN untuk “%s”. Konfirmasikan hanya jika Anda membuat permintaan ini.",
        "Tolak",
        "Hapus PIN"
    )
    DomAppLanguage.VIETNAMESE -> PlaylistPinResetStrings(
        "ĐẶT LẠI PIN?",
        "Trang web yêu cầu xóa PIN của “%s”. Chỉ xác nhận nếu chính bạn đã gửi yêu cầu này.",
        "Từ chối",
        "Xóa PIN"
    )
    DomAppLanguage.THAI -> PlaylistPinResetStrings(
        "รีเซ็ต PIN หรือไม่",
        "เว็บไซต์ขอให้นำ PIN ของ “%s” ออก ยืนยันเฉพาะเมื่อคุณเป็นผู้ส่งคำขอนี้",
        "ปฏิเสธ",
        "นำ PIN ออก"
    )
    DomAppLanguage.JAPANESE -> PlaylistPinResetStrings(
        "PIN をリセットしますか？",
        "サイトが「%s」の PIN 削除を要求しています。自分で開始した場合のみ確認してください。",
        "拒否",
        "PIN を削除"
    )
    DomAppLanguage.KOREAN -> PlaylistPinResetStrings(
        "PIN을 재설정할까요?",
        "사이트에서 “%s”의 PIN 제거를 요청했습니다. 본인이 요청한 경우에만 확인하세요.",
        "거부",
        "PIN 제거"
    )
    DomAppLanguage.LINGALA -> PlaylistPinResetStrings(
        "KOLONGOLA PIN?",
        "Site esengi kolongola PIN ya « %s ». Ndimá kaka soki yo moko osalaki bosenga oyo.",
        "Boya",
        "Longola PIN"
    )
    DomAppLanguage.SWAHILI -> PlaylistPinResetStrings(
        "WEKA UPYA PIN?",
        "Tovuti inaomba kuondoa PIN ya “%s”. Thibitisha tu ikiwa wewe ndiye uliyetuma ombi hili.",
        "Kataa",
        "Ondoa PIN"
    )
    DomAppLanguage.KITUBA -> PlaylistPinResetStrings(
        "KATULA PIN?",
        "Site me lomba na katula PIN ya « %s ». Ndima kaka kana nge muntu lombaka yo.",
        "Manga",
        "Katula PIN"
    )
}

/**
 * Reports the user's choice only through the callbacks. onReject fires from the back handler, from
 * the dialog's dismiss request and from the reject button. onConfirm fires only from the confirm
 * button. errorMessage is shown only when it is non-null and not blank.
 */
@Composable
fun PlaylistPinResetConfirmationDialog(
    request: PlaylistPinResetRequest,
    isBusy: Boolean,
    errorMessage: String?,
    onReject: () -> Unit,
    onConfirm: () -> Unit,
) {
    // The texts are looked up on every recomposition from the language held by the ambient
    // controller.
    val strings = playlistPinResetStrings(LocalDomLanguageController.current.language)
    // Both requesters are remembered so each one stays attached to the same button across
    // recompositions, and each button's key handler needs the other's requester.
    val rejectFocusRequester = remember { FocusRequester() }
    val confirmFocusRequester = remember { FocusRequester() }

    // Back maps to reject only while no request is in flight. Back-press dismissal goes through
    // the guarded onDismissRequest below and outside-click dismissal is off, so the dialog cannot
    // close itself behind the caller's back.
    BackHandler(enabled = !isBusy, onBack = onReject)
    // Move focus to the reject button shortly after the dialog is shown.
    LaunchedEffect(request.id, isBusy) {
        // Focus is skipped while busy because both buttons are then non-focusable. Keying the
        // effect on isBusy restarts it when busy flips back to false, such as after a failed
        // confirm, so focus returns to reject. Keying it on request.id refocuses when a new
        // request arrives.
        if (isBusy) return@LaunchedEffect
        // The short wait gives the dialog window and its buttons time to attach. requestFocus on
        // an unattached requester throws, and runCatching swallows that failure so the dialog
        // still shows without initial focus.
        delay(100)
        runCatching { rejectFocusRequester.requestFocus() }
    }

    // dismissOnBackPress routes back through onDismissRequest, which is guarded by isBusy just
    // like the BackHandler. Outside clicks never dismiss.
    Dialog(
        onDismissRequest = { if (!isBusy) onReject() },
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        )
    ) {
        val panelShape = rememberPremiumDialogShape()
        Box(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 28.dp),
            contentAlignment = Alignment.Center
        ) {
            // fillMaxWidth takes the space left after the 28dp side padding, and widthIn clamps
            // it. For example, a 1000dp window leaves 944dp, which is clamped to 480dp. A narrow
            // window still gets at least 420dp.
            Column(
                modifier = Modifier
                    .widthIn(min = 420.dp, max = 480.dp)
                    .fillMaxWidth()
                    .premiumDialogSurface(panelShape)
                    .padding(horizontal = 22.dp, vertical = 20.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = strings.title,
                    color = Color(0xFFF8F6FB),
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(9.dp))
                PremiumDialogTitleDivider()
                Spacer(Modifier.height(14.dp))
                // replace is used rather than String.format, so other characters in the template
                // are never read as format specifiers. The playlist name is inserted verbatim in
                // one pass, so a name that itself contains %s is not substituted again.
                Text(
                    text = strings.message.replace("%s", request.playlistName),
                    color = Color.White.copy(alpha = 0.86f),
                    fontSize = 16.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 23.sp,
                )
                // With a null or blank message, neither the spacer nor the error box is composed,
                // and the layout stays as it is without an error.
                errorMessage?.takeIf { it.isNotBlank() }?.let { message ->
                    Spacer(Modifier.height(14.dp))
                    Text(
                        text = message,
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Color(0xFFFF5252).copy(alpha = 0.10f), RoundedCornerShape(12.dp))
                            .border(1.dp, Color(0xFFFF5252).copy(alpha = 0.35f), RoundedCornerShape(12.dp))
                            .padding(12.dp),
                        color = Color(0xFFFFA8B4),
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center,
                    )
                }
                Spacer(Modifier.height(16.dp))
                // Reject sits on the left and confirm on the right, which matches the left and
                // right key handling below.
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The caller's modifier is applied first in the button's chain, so the focus
                    // requester and key handler bind to the button's own focus target.
                    PlaylistPinResetActionButton(
                        text = strings.reject,
                        enabled = !isBusy,
                        emphasized = false,
                        modifier = Modifier
                            .focusRequester(rejectFocusRequester)
                            .onPreviewKeyEvent { event ->
                                if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionRight) {
                                    // Returning true consumes the right-arrow key-down, so default
                                    // focus search does not also move focus. Other keys and
                                    // key-ups fall through. runCatching covers the case where
                                    // confirm cannot take focus, for instance while disabled.
                                    runCatching { confirmFocusRequester.requestFocus() }
                                    true
                                } else false
                            },
                        onClick = onReject,
                    )
                    // Only the confirm button shows the spinner, so while busy it marks the
                    // request as in flight.
                    PlaylistPinResetActionButton(
                        text = strings.confirm,
                        enabled = !isBusy,
                        emphasized = true,
                        showProgress = isBusy,
                        modifier = Modifier
                            .focusRequester(confirmFocusRequester)
                            .onPreviewKeyEvent { event ->
                                if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionLeft) {
                                    // Mirrors the reject button: left-arrow key-down jumps back to
                                    // reject and is consumed.
                                    runCatching { rejectFocusRequester.requestFocus() }
                                    true
                                } else false
                            },
                        onClick = onConfirm,
                    )
                }
            }
        }
    }
}

/**
 * Draws a fixed-height pill whose look follows focus, enabled state and emphasis. There is no
 * ripple, so focus is shown by a thicker border and a slight enlargement.
 */
@Composable
private fun PlaylistPinResetActionButton(
    text: String,
    enabled: Boolean,
    emphasized: Boolean,
    modifier: Modifier = Modifier,
    showProgress: Boolean = false,
    onClick: () -> Unit,
) {
    // Updated by onFocusChanged below. It drives the scale, the border colour and the border
    // width.
    var focused by remember { mutableStateOf(false) }
    // Grows only when focused and enabled. A 164dp button renders about 169.7dp wide. scale
    // changes drawing only, not layout, so the neighbouring button does not shift.
    val scale by animateFloatAsState(
        targetValue = if (focused && enabled) 1.035f else 1f,
        label = "playlistPinResetActionScale"
    )
    val shape = RoundedCornerShape(13.dp)
    // Focus takes priority over emphasis: a focused button always gets the focus border colour,
    // the confirm button otherwise gets violet, and the reject button gets faint white.
    val border = if (focused) PremiumDialogFocusBorder else if (emphasized) PremiumDialogLightViolet.copy(alpha = 0.72f) else Color.White.copy(alpha = 0.18f)
    // When disabled, the background alpha roughly halves (0.30 to 0.14 for the emphasized button,
    // 0.055 to 0.025 for the plain one). onFocusChanged sits before focusable so it observes that
    // focus target. With focusable(enabled = false), a disabled button cannot take focus, which is
    // why the callers' focus requests are wrapped in runCatching.
    Box(
        modifier = modifier
            .height(46.dp)
            .widthIn(min = 112.dp, max = 164.dp)
            .scale(scale)
            .background(if (emphasized) PremiumDialogViolet.copy(alpha = if (enabled) 0.30f else 0.14f) else Color.White.copy(alpha = if (enabled) 0.055f else 0.025f), shape)
            .border(if (focused) 2.dp else 1.dp, border, shape)
            .onFocusChanged { focused = it.isFocused }
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                enabled = enabled,
                onClick = onClick
            )
            .focusable(enabled = enabled),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 18.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The spinner and its gap are prepended to the label only when requested, so the row
            // widens within the 164dp cap.
            if (showProgress) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = Color(0xFF00D9FF),
                    strokeWidth = 2.dp,
                )
                Spacer(Modifier.width(9.dp))
            }
            Text(
                text = text,
                color = Color.White.copy(alpha = if (enabled || showProgress) 1f else 0.52f),
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
        }
    }
}
