/*
 * Shows a modal four-digit PIN pad for a locked playlist and hands the PIN to onUnlocked once it
 * verifies. On-screen taps and remote or keyboard keys both go through activateKeypadValue and
 * appendDigit, and the fourth digit triggers submitPin, which runs
 * PlaylistRemotePinVerifier.verify on a background dispatcher. The state pinInput, errorMessage,
 * isBusy and focusedKeyIndex is remembered per playlist, so passing a different playlist starts
 * from an empty entry. While isBusy is true, digits, keypad clicks and dismissal are ignored. A
 * failed check clears the entry and shows an error; a successful one calls onUnlocked and leaves
 * isBusy set.
 */
package com.miberix.miberix

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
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

/**
 * Renders the PIN dialog for playlist; accentColor fills entered PIN dots and tints the progress
 * indicator, and onDismiss is only called while no verification is running.
 */
@Composable
fun PlaylistPinUnlockDialog(
    playlist: Playlist,
    onUnlocked: (String) -> Unit,
    onDismiss: () -> Unit,
    accentColor: Color = premiumDialogViolet
) {
    val language = LocalDomLanguageController.current.language
    val coroutineScope = rememberCoroutineScope()
    val focusRequester = remember { FocusRequester() }
    // Keyed on playlist, so this and the next three states reset to their initial values when
    // another playlist is passed in.
    var pinInput by remember(playlist) { mutableStateOf("") }
    var errorMessage by remember(playlist) { mutableStateOf<String?>(null) }
    var isBusy by remember(playlist) { mutableStateOf(false) }
    // Null means no keypad key is highlighted; otherwise it holds row * 3 + column into
    // keypadValues, 0 to 11, e.g. 10 is row 3, column 1, the "0" key.
    var focusedKeyIndex by remember(playlist) { mutableStateOf<Int?>(null) }
    // Layout order matters: both arrow navigation and activation map an index back with index / 3
    // and index % 3; "←" deletes the last digit and "×" clears the entry.
    val keypadValues = remember {
        listOf(
            listOf("1", "2", "3"),
            listOf("4", "5", "6"),
            listOf("7", "8", "9"),
            listOf("←", "0", "×")
        )
    }
    // The short delay lets the dialog window attach before focus is requested; without focus the
    // Column's onPreviewKeyEvent receives no remote or keyboard keys.
    LaunchedEffect(playlist) {
        delay(100)
        // runCatching keeps a failed focus request from throwing out of the effect, leaving touch
        // input usable.
        runCatching { focusRequester.requestFocus() }
    }
    // Submits only an exactly four-character PIN and only when no check is in flight, so a key
    // press and a click racing on the last digit cannot start two verifications.
    val submitPin = { candidate: String ->
        if (candidate.length == 4 && !isBusy) {
            isBusy = true
            errorMessage = null
            coroutineScope.launch {
                // Verification runs on Dispatchers.Default; the code after it resumes in the
                // composition's coroutine scope, where state is updated.
                val verified = withContext(Dispatchers.Default) {
                    PlaylistRemotePinVerifier.verify(playlist, candidate)
                }
                // On success isBusy stays true, so further input and dismissal remain blocked
                // while the caller reacts to onUnlocked.
                if (verified) {
                    onUnlocked(candidate)
                } else {
                    // A wrong PIN empties the dots, stores the localized error and re-enables
                    // input for another try.
                    pinInput = ""
                    errorMessage = domText(language, DomTextKey.WRONG_PIN)
                    isBusy = false
                }
            }
        }
    }
    // Ignores digits while busy or once four are entered; take(4) caps the length, and reaching
    // four submits, e.g. "123" plus "4" gives "1234" and calls submitPin("1234").
    val appendDigit = { digit: String ->
        if (!isBusy && pinInput.length < 4) {
            pinInput = (pinInput + digit).take(4)
            errorMessage = null
            if (pinInput.length == 4) submitPin(pinInput)
        }
    }
    // Single entry point for taps and remote activation: "←" and "×" edit the entry and clear any
    // error, and every other value is treated as a digit.
    val activateKeypadValue = { value: String ->
        if (!isBusy) {
            when (value) {
                "←" -> {
                    pinInput = pinInput.dropLast(1)
                    errorMessage = null
                }
                "×" -> {
                    pinInput = ""
                    errorMessage = null
                }
                else -> appendDigit(value)
            }
        }
    }

    // Back press dismisses only when not busy; outside taps never dismiss, and platform default
    // width is off so the width below applies.
    Dialog(
        onDismissRequest = { if (!isBusy) onDismiss() },
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false
        )
    ) {
        val dialogShape = rememberPremiumDialogShape()
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.30f)),
            contentAlignment = Alignment.Center
        ) {
            // Takes 31% of the available width clamped to 300–350 dp, e.g. 1280 dp gives 396.8,
            // clamped to 350; 800 dp gives 248, raised to 300.
            val pinDialogWidth = (maxWidth * 0.31f).coerceIn(300.dp, 350.dp)
            Box(
                modifier = Modifier.width(pinDialogWidth).premiumDialogSurface(dialogShape)
                    .padding(horizontal = 18.dp, vertical = 16.dp),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(focusRequester)
                        .focusable()
                        // Remote/keyboard input: digits type, arrows move the keypad focus,
                        // center/enter press the focused key, back/escape dismiss.
                        .onPreviewKeyEvent { event ->
                            val digit = when (event.key) {
                                // Maps both top-row and numpad digit keys to the same digit; any
                                // other key yields an empty string, which marks it as a non-digit
                                // below.
                                Key.Zero, Key.NumPad0 -> "0"
                                Key.One, Key.NumPad1 -> "1"
                                Key.Two, Key.NumPad2 -> "2"
                                Key.Three, Key.NumPad3 -> "3"
                                Key.Four, Key.NumPad4 -> "4"
                                Key.Five, Key.NumPad5 -> "5"
                                Key.Six, Key.NumPad6 -> "6"
                                Key.Seven, Key.NumPad7 -> "7"
                                Key.Eight, Key.NumPad8 -> "8"
                                Key.Nine, Key.NumPad9 -> "9"
                                else -> ""
                            }
                            when {
                                // Digit keys are consumed on both down and up, but a digit is
                                // appended only on KeyUp so one press adds exactly one digit.
                                digit.isNotEmpty() -> {
                                    if (event.type == KeyEventType.KeyUp) appendDigit(digit)
                                    true
                                }
                                event.key == Key.DirectionUp ||
                                    event.key == Key.DirectionDown ||
                                    event.key == Key.DirectionLeft ||
                                    event.key == Key.DirectionRight -> {
                                    // Focus moves on KeyDown; the first arrow press of any
                                    // direction selects index 0, the "1" key, and later presses
                                    // stop at the grid edges.
                                    if (event.type == KeyEventType.KeyDown) {
                                        val index = focusedKeyIndex
                                        focusedKeyIndex = if (index == null) {
                                            0
                                        } else {
                                            val row = index / 3
                                            val column = index % 3
                                            when (event.key) {
                                                // Edges clamp instead of wrapping: index 9 with Down
                                                // stays 9 because row 3 is keypadValues.lastIndex,
                                                // and index 2 with Right stays 2 because column 2 is
                                                // the last.
                                                Key.DirectionUp -> if (row > 0) index - 3 else index
                                                Key.DirectionDown -> if (row < keypadValues.lastIndex) index + 3 else index
                                                Key.DirectionLeft -> if (column > 0) index - 1 else index
                                                Key.DirectionRight -> if (column < 2) index + 1 else index
                                                else -> index
                                            }
                                        }
                                    }
                                    true
                                }
                                // Center and Enter are consumed only while a key is highlighted;
                                // with none highlighted they return false and pass on unhandled.
                                event.key == Key.DirectionCenter ||
                                    event.key == Key.Enter ||
                                    event.key == Key.NumPadEnter -> {
                                    val index = focusedKeyIndex
                                    if (index != null) {
                                        if (event.type == KeyEventType.KeyUp) {
                                            // The highlighted key is activated on KeyUp, through
                                            // the same path as a tap.
                                            activateKeypadValue(keypadValues[index / 3][index % 3])
                                        }
                                        true
                                    } else {
                                        false
                                    }
                                }
                                // Back and Escape are consumed in both phases; dismissal happens
                                // on KeyUp and only while no verification is running.
                                event.key == Key.Back || event.key == Key.Escape -> {
                                    if (event.type == KeyEventType.KeyUp && !isBusy) onDismiss()
                                    true
                                }
                                else -> false
                            }
                        },
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Title shows the playlist's name after a lock symbol.
                    Text(
                        "🔒 ${playlist.name}",
                        color = Color.White,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.ExtraBold,
                        textAlign = TextAlign.Center
                    )
                    Spacer(Modifier.height(5.dp))
                    PremiumDialogTitleDivider()
                    Spacer(Modifier.height(6.dp))
                    Text(
                        domText(
                            language,
                            DomTextKey.ENTER_PIN_DESCRIPTION
                        ),
                        color = Color.White.copy(alpha = 0.68f),
                        fontSize = 11.sp,
                        textAlign = TextAlign.Center
                    )
                    Spacer(Modifier.height(10.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Draws four dots, filled for each entered digit; their border turns red
                        // while an error message is present.
                        repeat(4) { index ->
                            val filled = index < pinInput.length
                            Box(
                                modifier = Modifier
                                    .size(18.dp)
                                    .background(if (filled) accentColor else Color(0xFF181425), CircleShape)
                                    .border(
                                        1.5.dp,
                                        if (errorMessage == null) premiumDialogLightViolet.copy(alpha = 0.90f)
                                        else Color(0xFFFF3B30),
                                        CircleShape
                                    )
                            )
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                    keypadValues.forEachIndexed { rowIndex, row ->
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            row.forEachIndexed { columnIndex, value ->
                                val selected = focusedKeyIndex == rowIndex * 3 + columnIndex
                                Box(
                                    modifier = Modifier
                                        .size(width = 52.dp, height = 34.dp)
                                        .background(
                                            if (selected) {
                                                premiumDialogFocusBorder.copy(alpha = 0.20f)
                                            } else {
                                                premiumDialogCard
                                            },
                                            RoundedCornerShape(8.dp)
                                        )
                                        .border(
                                            width = if (selected) 2.dp else 1.dp,
                                            color = if (selected) {
                                                premiumDialogFocusBorder
                                            } else {
                                                premiumDialogLightViolet.copy(alpha = 0.34f)
                                            },
                                            shape = RoundedCornerShape(8.dp)
                                        )
                                        .clickable(enabled = !isBusy) { activateKeypadValue(value) },
                                    contentAlignment = Alignment.Center
                                ) {
                                    Text(
                                        value,
                                        color = Color.White,
                                        fontSize = 15.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                            }
                        }
                        // Adds spacing only between keypad rows, not after the last one.
                        if (rowIndex != keypadValues.lastIndex) {
                            Spacer(Modifier.height(6.dp))
                        }
                    }
                    // Spinner is shown while a verification is pending, i.e. from submission until
                    // a failed check clears isBusy.
                    if (isBusy) {
                        Spacer(Modifier.height(8.dp))
                        CircularProgressIndicator(
                            modifier = Modifier.size(22.dp),
                            color = accentColor,
                            strokeWidth = 2.dp
                        )
                    }
                    // The error text, stored already localized by submitPin, appears under the
                    // keypad and goes away as soon as any key edits the entry.
                    errorMessage?.let { message ->
                        Spacer(Modifier.height(7.dp))
                        Text(
                            domDeferredUiText(message),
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
}
