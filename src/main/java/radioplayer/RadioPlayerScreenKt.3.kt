package radioplayer

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.miberix.miberix.DomAppLanguage
import com.miberix.miberix.DomCommonTextKey
import com.miberix.miberix.DomPlayerTextKey
import com.miberix.miberix.DomTextKey
import com.miberix.miberix.LocalDomLanguageController
import com.miberix.miberix.premiumDialogCard
import com.miberix.miberix.premiumDialogFocusBorder
import com.miberix.miberix.premiumDialogLightViolet
import com.miberix.miberix.PremiumDialogTitleDivider
import com.miberix.miberix.premiumDialogViolet
import com.miberix.miberix.XtreamRadio
import com.miberix.miberix.domCommonText
import com.miberix.miberix.domPlayerEnumLabel
import com.miberix.miberix.domPlayerLabel
import com.miberix.miberix.domPlayerText
import com.miberix.miberix.domPlayerValue
import com.miberix.miberix.domStreamLabel
import com.miberix.miberix.domText
import com.miberix.miberix.domUiLabel
import com.miberix.miberix.premiumDialogSurface
import com.miberix.miberix.rememberPremiumDialogShape
import kotlinx.coroutines.delay

private val RadioWhite = Color(0xFFFFFFFF)
private val RadioWhiteSoft = Color(0xCCFFFFFF)
private val RadioWhiteMuted = Color(0x8AFFFFFF)


@Composable
private fun RadioOptionsModal(
    radio: XtreamRadio,
    bitrate: String,
    isBuffering: Boolean,
    sleepTimerMinutes: Int,
    onSleepTimerChange: (Int) -> Unit,
    onActivateScreenProtection: () -> Unit,
    onForceReconnect: () -> Unit,
    onClose: () -> Unit,
    optionsFocusRequester: FocusRequester,
    compact: Boolean
) {
    val sleepTimerFocusRequester = remember { FocusRequester() }
    val screenProtectionFocusRequester = remember { FocusRequester() }
    val forceReconnectFocusRequester = remember { FocusRequester() }
    val closeFocusRequester = remember { FocusRequester() }
    val dialogShape = rememberPremiumDialogShape()
    // Waits 80 ms before moving focus to the first row, and runCatching keeps a failed request
    // from throwing if that row is not attached yet.
    LaunchedEffect(Unit) {
        delay(80)
        runCatching { sleepTimerFocusRequester.requestFocus() }
    }
    // On dispose, releases any focus still held through the caller's options requester.
    // runCatching swallows a failure here so closing the modal never throws.
    DisposableEffect(Unit) {
        onDispose { runCatching { optionsFocusRequester.freeFocus() } }
    }

    // A full-screen 30% black scrim sits behind the card, which stays centred.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.30f))
            .clickable(enabled = false) { },
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .width(if (compact) 380.dp else 430.dp)
                .premiumDialogSurface(dialogShape)
                .padding(if (compact) 14.dp else 18.dp),

            verticalArrangement = Arrangement.spacedBy(if (compact) 8.dp else 10.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(domPlayerLabel(DomPlayerTextKey.OPTIONS, "OPTIONS DE LA STATION"), color = Color(0xFFF8F6FB), fontSize = if (compact) 16.sp else 18.sp, fontWeight = FontWeight.Medium, letterSpacing = 1.2.sp)
            PremiumDialogTitleDivider()


            // The four focus targets form a loop through previousFocus and nextFocus: sleep timer
            // → screen protection → reconnect → close → back to sleep timer. Any row added to this
            // modal must be linked in both directions, or that loop breaks.
            ModalOptionRow(
                label = domPlayerLabel(DomPlayerTextKey.SLEEP, "Minuterie de veille"),
                value = if (sleepTimerMinutes == 0) domPlayerEnumLabel("Désactivée") else if (LocalDomLanguageController.current.language == DomAppLanguage.FRENCH) "$sleepTimerMinutes min" else domPlayerValue(DomPlayerTextKey.MINUTES_VALUE, sleepTimerMinutes.toString()),
                focusRequester = sleepTimerFocusRequester,
                previousFocus = closeFocusRequester,
                nextFocus = screenProtectionFocusRequester,
                onActivate = { onSleepTimerChange(sleepTimerMinutes) },
                compact = compact
            )
            ModalOptionRow(
                label = domStreamLabel("Mode Écran Noir (Anti-brûlure)"),

                value = domCommonText(DomCommonTextKey.ENABLE),
                focusRequester = screenProtectionFocusRequester,
                previousFocus = sleepTimerFocusRequester,
                nextFocus = forceReconnectFocusRequester,
                onActivate = onActivateScreenProtection,
                compact = compact
            )
            ModalOptionRow(
                label = domStreamLabel("Forcer la reconnexion audio"),
                value = domStreamLabel("RECHARGER"),
                focusRequester = forceReconnectFocusRequester,
                previousFocus = screenProtectionFocusRequester,
                nextFocus = closeFocusRequester,
                onActivate = onForceReconnect,
                compact = compact
            )
            Column(
                modifier = Modifier

                    .fillMaxWidth()
                    .clip(RoundedCornerShape(11.dp))
                    .background(premiumDialogCard.copy(alpha = 0.92f))
                    .border(1.dp, premiumDialogViolet.copy(alpha = 0.30f), RoundedCornerShape(11.dp))
                    .padding(11.dp, 8.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(domStreamLabel("DIAGNOSTIC DU FLUX EN DIRECT"), color = premiumDialogLightViolet, fontSize = if (compact) 9.sp else 10.sp, fontWeight = FontWeight.Bold)
                // If containerExtension is null, the format shows as "TS". Otherwise it is
                // uppercased, so "mp3" shows as "MP3".
                Text("ID ${domUiLabel(DomTextKey.RADIO_SINGULAR, "Station")} : #${radio.stream_id} · ${domUiLabel(DomTextKey.FORMAT_LABEL, "Format")} : ${radio.containerExtension?.uppercase() ?: "TS"}", color = RadioWhiteSoft, fontSize = if (compact) 10.sp else 11.sp)
                // French text is written out inline. Other languages build the same line from the
                // BITRATE and STATUS_LABEL keys. The state reads "Mémoire tampon..." while
                // buffering and a stable label otherwise.
                Text(
                    if (LocalDomLanguageController.current.language == DomAppLanguage.FRENCH) "Qualité : $bitrate · État : ${if (isBuffering) "Mémoire tampon..." else "Buffer Stable 100%"}" else "${domPlayerText(DomPlayerTextKey.BITRATE)} : $bitrate · ${domText(DomTextKey.STATUS_LABEL)} : ${domStreamLabel(if (isBuffering) "Mémoire tampon..." else "Stable")}", color = RadioWhiteMuted, fontSize = if (compact) 10.sp else 11.sp)
            }
            Spacer(Modifier.height(2.dp))


            // This one flag drives the close button's background, its border width and colour, and
            // its text colour.
            var closeFocused by remember { mutableStateOf(false) }
            // The close button links back to reconnect and forward to the sleep timer, which
            // closes the focus loop. onPreviewKeyEvent acts only on KeyDown for keys that
            // isActivationKey accepts, so each press calls onClose once. It returns true to
            // consume the event before focusable and clickable see it. clickable still handles
            // touch and pointer input.
            Box(
                modifier = Modifier
                    .focusRequester(closeFocusRequester)
                    .focusProperties {
                        previous = forceReconnectFocusRequester
                        next = sleepTimerFocusRequester
                    }
                    .fillMaxWidth()
                    .height(if (compact) 38.dp else 42.dp)
                    .clip(RoundedCornerShape(11.dp))
                    .background(if (closeFocused) premiumDialogViolet.copy(alpha = 0.20f) else premiumDialogCard)
                    .border(if (closeFocused) 2.dp else 1.dp, if (closeFocused) premiumDialogFocusBorder else premiumDialogViolet.copy(alpha = 0.34f), RoundedCornerShape(11.dp))
                    .onFocusChanged { closeFocused = it.isFocused }
                    .onPreviewKeyEvent { if (it.type == KeyEventType.KeyDown && isActivationKey(it.key)) { onClose(); true } else false }
                    .focusable()
                    .clickable(onClick = onClose),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    domUiLabel(DomTextKey.CLOSE, "FERMER LE MENU"),
                    color = if (closeFocused) premiumDialogFocusBorder else RadioWhite,
                    fontSize = if (compact) 12.sp else 13.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
