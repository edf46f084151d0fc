/*
 * Shows a modal PIN pad that sets up a parental PIN or checks an existing one to flip the parental
 * lock, and can be driven by touch or by a TV remote. On first composition it loads the stored
 * security state on the IO dispatcher; until that arrives a spinner is shown, and if storage is
 * unavailable only an error and the close control are offered. Touch, remote arrows, number keys
 * and Backspace all meet in clickKey/enterDigit, and entering the fourth digit calls submit
 * automatically. Real focus stays on one Column, and the highlighted control is tracked only by
 * selectedIndex, from 0 to 11 for the keypad and 12 for close.
 */
package com.miberix.miberix

import android.view.KeyEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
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
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun DomParentalPinDialog(
    isParentalLocked: Boolean,
    onLockChanged: (Boolean) -> Unit,
    onDismiss: () -> Unit
) {
    // The application context is the key of the loading effect and is passed to both the
    // background load and submitParentalPin.
    val context = LocalContext.current.applicationContext
    val language = LocalDomLanguageController.current.language
    val violet = PremiumDialogViolet
    val focusRequester = remember { FocusRequester() }
    val scope = rememberCoroutineScope()
    // Null means the state is still loading, and the UI shows a spinner for that case.
    var securityState by remember { mutableStateOf<ParentalSecurityState?>(null) }
    var pin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var isSubmitting by remember { mutableStateOf(false) }
    // Twelve keys in row-major order for a 3-column grid, so index = row * 3 + column; "←" is
    // index 9 and "×" is index 11.
    val keys = remember { listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "←", "0", "×") }
    // -1 means nothing is highlighted yet; the first arrow press moves the highlight to index 0.
    var selectedIndex by remember { mutableIntStateOf(-1) }
    // Holds the native code of the confirm key that went down while this dialog had focus; 0 means
    // none is pending.
    var pendingKeyCode by remember { mutableIntStateOf(0) }
    // One past the last keypad index, so the close control never collides with a key index.
    val closeControlIndex = 12

    LaunchedEffect(context) {
        // The read runs off the main thread, and its result replaces the null loading state.
        securityState = withContext(Dispatchers.IO) { loadParentalSecurityState(context) }
    }

    LaunchedEffect(Unit) {
        // The short delay gives the dialog content time to be attached before focus is requested,
        // and runCatching keeps a failed request from crashing the effect.
        delay(100)
        runCatching { focusRequester.requestFocus() }
    }

    // When storage turns out to be unavailable, the highlight jumps to close, the only usable
    // control in that case.
    LaunchedEffect(securityState?.isStorageAvailable) {
        val current = securityState
        if (current != null && !current.isStorageAvailable) {
            selectedIndex = closeControlIndex
        }
    }

    // Only a complete 4-digit candidate is sent, only once the state has loaded and storage works,
    // and never while another submission is running.
    fun submit(candidate: String) {
        val state = securityState ?: return
        if (candidate.length != 4 || !state.isStorageAvailable || isSubmitting) return
        isSubmitting = true
        error = null
        scope.launch {
            try {
                // An existing PIN is verified and, when correct, flips the stored lock; with none,
                // the candidate becomes the PIN and the lock is switched on. Wrong PINs, waits
                // after repeated failures and storage errors are shown in the dialog.
                submitParentalPin(
                    applicationContext = context,
                    currentSecurityState = state,
                    candidate = candidate,
                    language = language,
                    isParentalLocked = isParentalLocked,
                    onLockChanged = onLockChanged,
                    onDismiss = onDismiss,
                    setPinInput = { pin = it },
                    setErrorMessage = { error = it },
                    setIsBusy = { isSubmitting = it },
                    setSecurityState = { securityState = it }
                )
            } finally {
                // This clears the busy flag even if the submission throws or the coroutine is
                // cancelled, so the keypad cannot stay disabled.
                isSubmitting = false
            }
        }
    }

    // Digits are ignored while busy or once four are held; for example, with pin "123", entering
    // "4" gives "1234", which is submitted at once.
    fun enterDigit(digit: String) {
        if (isSubmitting || pin.length >= 4) return
        val next = (pin + digit).take(4)
        pin = next
        error = null
        if (next.length == 4) submit(next)
    }

    // An out-of-range index, such as the close index 12, is ignored here because getOrNull returns
    // null.
    fun clickKey(index: Int) {
        if (isSubmitting) return
        val key = keys.getOrNull(index) ?: return
        when (key) {
            "←" -> {
                // dropLast on an empty PIN leaves it empty, so extra backspaces are harmless.
                pin = pin.dropLast(1)
                error = null
            }
            "×" -> {
                pin = ""
                error = null
            }
            else -> enterDigit(key)
        }
    }

    // Back and outside taps are turned off here; Back/Escape is handled in the key handler
    // instead, and no dismissal happens while a submission is in flight.
    Dialog(
        onDismissRequest = { if (!isSubmitting) onDismiss() },
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            dismissOnBackPress = false,
            dismissOnClickOutside = false
        )
    ) {
        val shape = rememberPremiumDialogShape()
        Box(
            modifier = Modifier
                .width(300.dp)
                .wrapContentHeight()
                .premiumDialogSurface(shape)
                .padding(horizontal = 14.dp, vertical = 12.dp),
            contentAlignment = Alignment.Center
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(focusRequester)
                    .focusProperties {
                        // Cancelling every direction keeps D-pad focus from leaving the Column, so
                        // arrow keys reach the key handler and only move selectedIndex.
                        left = FocusRequester.Cancel
                        right = FocusRequester.Cancel
                        up = FocusRequester.Cancel
                        down = FocusRequester.Cancel
                    }
                    // NAVIGATION TÉLÉCOMMANDE : LA VALIDATION AGIT AU RELÂCHEMENT D'UNE TOUCHE PRESSÉE ICI
                    .onPreviewKeyEvent { event ->
                        val code = event.key.nativeKeyCode
                        // The keypad counts as usable only when the state has loaded and storage
                        // is available; a null state counts as not usable.
                        val keypadEnabled = securityState?.isStorageAvailable == true
                        when (event.type) {
                            KeyEventType.KeyDown -> {
                                when (event.key) {
                                    // The confirm action waits for KeyUp; recording the code on
                                    // KeyDown means a release whose press began elsewhere is
                                    // ignored.
                                    Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> pendingKeyCode = code
                                    // Left moves one column left, and column 0 stays put; from
                                    // close it goes to index 2 ("3"), the top-right key next to
                                    // close.
                                    Key.DirectionLeft -> selectedIndex = when {
                                        !keypadEnabled -> closeControlIndex
                                        selectedIndex < 0 -> 0
                                        selectedIndex == closeControlIndex -> 2
                                        selectedIndex % 3 > 0 -> selectedIndex - 1
                                        else -> selectedIndex
                                    }
                                    // Right moves one column right, and the last column stays put;
                                    // close is treated as the rightmost control, so it stays.
                                    Key.DirectionRight -> selectedIndex = when {
                                        !keypadEnabled -> closeControlIndex
                                        selectedIndex < 0 -> 0
                                        selectedIndex == closeControlIndex -> closeControlIndex
                                        selectedIndex % 3 < 2 -> selectedIndex + 1
                                        else -> selectedIndex
                                    }
                                    // Up moves a row up; from the top row (indices 0 to 2) it goes
                                    // to close. For example, "5" at index 4 goes to "2" at index
                                    // 1, and then to close at 12.
                                    Key.DirectionUp -> selectedIndex = when {
                                        !keypadEnabled -> closeControlIndex
                                        selectedIndex < 0 -> 0
                                        selectedIndex == closeControlIndex -> closeControlIndex
                                        selectedIndex >= 3 -> selectedIndex - 3
                                        else -> closeControlIndex
                                    }
                                    // Down moves a row up from close to index 2 and otherwise a
                                    // row down while index + 3 < 12; the bottom row (9 to 11)
                                    // stays put. For example, 8 goes to 11, and 11 stays.
                                    Key.DirectionDown -> selectedIndex = when {
                                        !keypadEnabled -> closeControlIndex
                                        selectedIndex < 0 -> 0
                                        selectedIndex == closeControlIndex -> 2
                                        selectedIndex + 3 < closeControlIndex -> selectedIndex + 3
                                        else -> selectedIndex
                                    }
                                    // Back is consumed on KeyDown and acted on at KeyUp, so one
                                    // press dismisses only once.
                                    Key.Back, Key.Escape -> Unit
                                    Key.Backspace -> if (keypadEnabled) clickKey(keys.indexOf("←"))
                                    else -> {
                                        // Android's digit keycodes are consecutive, so subtracting
                                        // KEYCODE_0 gives the digit; for example, KEYCODE_7 gives
                                        // "7".
                                        if (code in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9) {
                                            if (keypadEnabled) enterDigit((code - KeyEvent.KEYCODE_0).toString())
                                        } else {
                                            // Keys this pad does not use are passed on unconsumed.
                                            return@onPreviewKeyEvent false
                                        }
                                    }
                                }
                                // Every handled KeyDown is consumed, including arrows, so default
                                // focus search never runs.
                                true
                            }
                            KeyEventType.KeyUp -> when (event.key) {
                                Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                                    // The pending code is cleared before acting, so a repeated
                                    // KeyUp cannot trigger the same control twice.
                                    if (pendingKeyCode == code) {
                                        pendingKeyCode = 0
                                        val selected = selectedIndex
                                        if (selected == closeControlIndex) {
                                            if (!isSubmitting) onDismiss()
                                        } else if (keypadEnabled && selected in keys.indices) {
                                            clickKey(selected)
                                        }
                                    }
                                    true
                                }
                                Key.Back, Key.Escape -> {
                                    if (!isSubmitting) onDismiss()
                                    true
                                }
                                else -> false
                            }
                            else -> false
                        }
                    }
                    .focusable(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The state is read once into a local, so all branches below see the same
                // snapshot.
                val state = securityState
                val secureStorage = state?.isStorageAvailable == true
                val hasPin = state?.hasPin == true

                Box(modifier = Modifier.fillMaxWidth()) {
                    // CENTRAGE DU TITRE
                    Text(
                        text = if (hasPin) domText(language, DomTextKey.PARENTAL_SECURITY) else domText(language, DomTextKey.CREATE_PIN),
                        modifier = Modifier.align(Alignment.Center),
                        color = if (error == null) violet else Color(0xFFFF3B30),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.ExtraBold,
                        letterSpacing = 1.sp,
                        textAlign = TextAlign.Center
                    )

                    // The close icon cannot take focus, so focus stays on the Column; the icon
                    // shows as highlighted only through selectedIndex.
                    PremiumDialogCloseIcon(
                        {
                            // Tapping close also moves the highlight there, keeping touch and
                            // remote selection in step.
                            selectedIndex = closeControlIndex
                            if (!isSubmitting) onDismiss()
                        },
                        Modifier
                            .align(Alignment.CenterEnd)
                            .focusProperties { canFocus = false },
                        selectedIndex == closeControlIndex,
                        false
                    )
                }
                Spacer(Modifier.height(7.dp))
                PremiumDialogTitleDivider()
                Spacer(Modifier.height(8.dp))

                // There are three layouts: loading, storage error, and the keypad, which appears
                // only when storage is available.
                if (state == null) {
                    CircularProgressIndicator(modifier = Modifier.size(32.dp), color = violet)
                } else if (!secureStorage) {
                    Text(
                        text = domText(language, DomTextKey.PARENTAL_STORAGE_ERROR),
                        color = Color(0xFFFF3B30),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )
                } else {
                    Text(
                        text = if (hasPin) domText(language, DomTextKey.ENTER_PIN_DESCRIPTION) else domText(language, DomTextKey.CREATE_PIN_DESCRIPTION),
                        color = Color.White.copy(alpha = 0.72f),
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center
                    )
                    Spacer(Modifier.height(10.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                        // Four dots show progress; for example, with pin "12", dots 0 and 1 are
                        // filled. The borders turn to the error color while an error is set.
                        repeat(4) { index ->
                            val filled = index < pin.length
                            Box(
                                modifier = Modifier
                                    .size(18.dp)
                                    .background(if (filled) violet else Color(0xFF131A2A), CircleShape)
                                    .border(2.dp, if (error == null) violet else Color(0xFFFF3B30), CircleShape)
                            )
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                    // CLAVIER COMPACT
                    keys.chunked(3).forEachIndexed { rowIndex, row ->
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            // The index is rebuilt from row and column to match the navigation
                            // math; for example, row 3, column 1 gives 10, the "0" key.
                            row.forEachIndexed { colIndex, key ->
                                val index = rowIndex * 3 + colIndex
                                val isSelected = selectedIndex == index
                                // Keypad boxes cannot take focus, so the single Column keeps all
                                // key input; highlighting comes from selectedIndex alone.
                                Box(
                                    modifier = Modifier
                                        .size(50.dp, 32.dp)
                                        .focusProperties { canFocus = false }
                                        .background(
                                            color = if (isSelected) PremiumDialogFocusBorder.copy(alpha = 0.18f) else PremiumDialogCard,
                                            shape = RoundedCornerShape(8.dp)
                                        )
                                        .border(
                                            width = if (isSelected) 2.dp else 1.dp,
                                            color = if (isSelected) PremiumDialogFocusBorder else PremiumDialogLightViolet.copy(alpha = 0.48f),
                                            shape = RoundedCornerShape(8.dp)
                                        )
                                        .clip(RoundedCornerShape(8.dp))
                                        .clickable(enabled = !isSubmitting) { selectedIndex = index; clickKey(index) },
                                    contentAlignment = Alignment.Center
                                ) {
                                    Text(text = key, color = if (isSelected) PremiumDialogFocusBorder else Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                                }
                            }
                        }
                        Spacer(Modifier.height(6.dp))
                    }
                    // A small spinner is shown under the keypad while a submission is in flight,
                    // and key presses are ignored during that time.
                    if (isSubmitting) CircularProgressIndicator(modifier = Modifier.size(22.dp), color = violet)
                }

                // Any error message is shown below whichever layout is active, including the
                // storage-error layout.
                error?.let {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        text = it.domDeferredUiText(),
                        color = Color(0xFFFF3B30),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
    }
}
