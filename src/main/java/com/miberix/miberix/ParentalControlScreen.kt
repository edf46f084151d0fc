/*
 * Runs the parental control page as a small state machine over a step and an action. The overview
 * step lists the actions that storage allows, start picks the first PIN page, validate moves
 * through the verify, new and confirm pages, and finish runs the storage write and returns to the
 * overview. All page state lives in values remembered here, and storage calls run on
 * Dispatchers.IO in the remembered scope. While a call runs, isBusy blocks buttons, digit keys,
 * back and validate. The security state is read once when the page opens and read again after
 * every write.
 */
package com.miberix.miberix

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Full-page parental control opened from the settings: creates the PIN, switches the protection
 * on or off, changes or deletes the PIN. Every action on an existing PIN first asks for it, and a
 * new PIN is typed twice. Back leaves a PIN page for the overview, and the overview for the
 * settings.
 */
@Composable
internal fun ParentalControlScreen(
    language: DomAppLanguage,
    accent: Color,
    panelColor: Color,
    borderColor: Color,
    onBack: () -> Unit
) {
    // The application context keys the load effect below, so the stored state is read once when
    // the page enters composition and not on each recomposition.
    val context = LocalContext.current.applicationContext
    // Strings are rebuilt only when the language changes.
    val strings = remember(language) { parentalControlStrings(language) }
    val scope = rememberCoroutineScope()
    // Stays null until the first read returns; while null the overview shows no status lines and
    // offers only Close.
    var securityState by remember { mutableStateOf<ParentalSecurityState?>(null) }
    // Step and action together decide what validate does. start sets both, and backToOverview
    // resets them to MANAGE and NONE.
    var step by remember { mutableStateOf(ParentalControlStep.MANAGE) }
    var action by remember { mutableStateOf(ParentalControlAction.NONE) }
    // Digits typed on the current PIN page, never more than four, since both input paths stop at
    // length 4.
    var pin by remember { mutableStateOf("") }
    // The first entry of a new PIN, compared with the confirmation.
    var newPin by remember { mutableStateOf("") }
    // Shown in red on the PIN pages; message is the green result shown only on the overview.
    var error by remember { mutableStateOf<String?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    // Set before a storage call starts and cleared when it returns, so a second call cannot start
    // while the first is still running.
    var isBusy by remember { mutableStateOf(false) }
    // One requester serves every page: the first action button, Close when there is no action, or
    // the "1" key of the keypad.
    val firstFocusRequester = remember { FocusRequester() }

    // The storage read runs on the IO dispatcher, and its result is assigned back on the
    // composition's dispatcher.
    LaunchedEffect(context) {
        securityState = withContext(Dispatchers.IO) { parentalState(context) }
    }

    // Each page starts with focus on its first control once it is laid out.
    LaunchedEffect(step, securityState != null) {
        // The wait lets the new page attach the requester before focus is asked for. runCatching
        // drops any failure when no control holds it yet. The key securityState != null moves
        // focus again when loading finishes and the action buttons replace Close.
        delay(100)
        runCatching { firstFocusRequester.requestFocus() }
    }

    // Clears every entry so that no digits or first PIN carry over into the next action. result
    // becomes the green message, or null after Cancel and Back.
    fun backToOverview(result: String?) {
        step = ParentalControlStep.MANAGE
        action = ParentalControlAction.NONE
        pin = ""
        newPin = ""
        error = null
        message = result
    }

    // Always starts from an empty entry with no error or message left from an earlier action.
    fun start(chosen: ParentalControlAction) {
        action = chosen
        pin = ""
        newPin = ""
        error = null
        message = null
        // Creating has no PIN to check yet; every other action proves the current one first.
        step = if (chosen == ParentalControlAction.CREATE) {
            ParentalControlStep.ENTER_NEW_PIN
        } else {
            ParentalControlStep.VERIFY_CURRENT_PIN
        }
    }

    // Runs one storage call off the main thread, then reloads the state so the overview shows
    // what storage now holds.
    fun finish(result: suspend () -> Boolean, success: String) {
        // isBusy is set before the launch, so the buttons are disabled in the same frame as the
        // click.
        isBusy = true
        scope.launch {
            // A thrown exception counts as false, the same as a call that returns false.
            val done = withContext(Dispatchers.IO) { runCatching { result() }.getOrDefault(false) }
            // The state is read again even after a failure, so the overview matches storage
            // whatever the outcome.
            securityState = withContext(Dispatchers.IO) { reloadParentalSecurityState(context) }
            isBusy = false
            if (done) {
                backToOverview(success)
            } else {
                // On failure the step does not change. After a failed delete or toggle the user
                // stays on the verify page, so retrying checks the PIN again. After a failed save
                // newPin is kept, so typing the same PIN again on the confirm page retries the
                // save.
                pin = ""
                error = strings.saveError
            }
        }
    }

    fun validate() {
        // Ignores a second validate while a storage call is still running.
        if (isBusy) return
        // Captured before pin is cleared, so the coroutine and the confirm comparison use the
        // digits as they were typed.
        val candidate = pin
        // An empty or short entry is refused before storage is asked.
        if (candidate.length != 4 || !candidate.all { it in '0'..'9' }) {
            pin = ""
            error = strings.invalidPin
            return
        }
        error = null
        when (step) {
            // The overview has no PIN entry, so validate does nothing there.
            ParentalControlStep.MANAGE -> Unit
            ParentalControlStep.VERIFY_CURRENT_PIN -> {
                // The check runs on IO. pin is cleared whatever the result, so every new try
                // starts from an empty row of dots.
                isBusy = true
                scope.launch {
                    val result = withContext(Dispatchers.IO) { verifyPinSafely(context, candidate) }
                    isBusy = false
                    pin = ""
                    when (result.status) {
                        ParentalPinVerificationStatus.VERIFIED -> when (action) {
                            // action stays CHANGE, so the confirm page later saves with the
                            // current protection setting and shows pinChanged.
                            ParentalControlAction.CHANGE -> step = ParentalControlStep.ENTER_NEW_PIN
                            ParentalControlAction.DELETE -> finish({ clearParentalPin(context) }, strings.pinDeleted)
                            ParentalControlAction.TOGGLE -> {
                                // The new value is the opposite of the stored one, and a state
                                // that is still null counts as unlocked. For example, isLocked
                                // true gives enable false and the message protectionDisabled.
                                val enable = securityState?.isLocked != true
                                finish(
                                    { setParentalLockState(context, enable) },
                                    if (enable) strings.protectionEnabled else strings.protectionDisabled
                                )
                            }
                            // start never sends NONE or CREATE to the verify page, so this branch
                            // only returns to the overview without a message.
                            ParentalControlAction.NONE,
                            ParentalControlAction.CREATE -> backToOverview(null)
                        }
                        // Each failure status keeps the verify page open, so the user can type the
                        // PIN again.
                        ParentalPinVerificationStatus.INCORRECT -> error = strings.incorrectPin
                        ParentalPinVerificationStatus.INVALID_FORMAT -> error = strings.invalidPin
                        ParentalPinVerificationStatus.RETRY_LATER -> {
                            // Whole seconds rounded up, so 1500 ms reads "2 s".
                            val seconds = kotlin.math.ceil(result.retryAfterMillis.coerceAtLeast(1L) / 1_000.0).toLong()
                            error = "${strings.retryLater} $seconds s."
                        }
                        ParentalPinVerificationStatus.STORAGE_ERROR -> error = strings.storageError
                    }
                }
            }
            ParentalControlStep.ENTER_NEW_PIN -> {
                // Holds the first entry and clears the dots for the confirmation.
                newPin = candidate
                pin = ""
                step = ParentalControlStep.CONFIRM_NEW_PIN
            }
            ParentalControlStep.CONFIRM_NEW_PIN -> {
                if (candidate != newPin) {
                    // A mismatch starts the new PIN over.
                    pin = ""
                    newPin = ""
                    step = ParentalControlStep.ENTER_NEW_PIN
                    error = strings.pinMismatch
                    return
                }
                // A new PIN turns the protection on; a changed PIN keeps the current setting.
                val enableProtection = action == ParentalControlAction.CREATE || securityState?.isLocked == true
                // For a changed PIN, protection stays as stored. isLocked false saves with false
                // and shows pinChanged.
                finish(
                    { savePinSafely(context, candidate, enableProtection) },
                    if (action == ParentalControlAction.CREATE) strings.pinCreated else strings.pinChanged
                )
            }
        }
    }

    // Back is ignored during a storage call, so the page is never left in the middle of a write.
    // On a PIN page it discards the entry and returns to the overview.
    BackHandler {
        if (isBusy) return@BackHandler
        if (step == ParentalControlStep.MANAGE) onBack() else backToOverview(null)
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(listOf(Color(0xF2050A10), Color(0xFA020407)))
            )
            // Number keys of the remote type the PIN; focus stays inside this page.
            .onPreviewKeyEvent { event ->
                if (step == ParentalControlStep.MANAGE || isBusy) return@onPreviewKeyEvent false
                // Keys that are not digits return false, so D-pad and OK still go on to normal
                // focus handling and clicks.
                val digit = when (event.key) {
                    Key.Zero, Key.NumPad0 -> '0'
                    Key.One, Key.NumPad1 -> '1'
                    Key.Two, Key.NumPad2 -> '2'
                    Key.Three, Key.NumPad3 -> '3'
                    Key.Four, Key.NumPad4 -> '4'
                    Key.Five, Key.NumPad5 -> '5'
                    Key.Six, Key.NumPad6 -> '6'
                    Key.Seven, Key.NumPad7 -> '7'
                    Key.Eight, Key.NumPad8 -> '8'
                    Key.Nine, Key.NumPad9 -> '9'
                    else -> return@onPreviewKeyEvent false
                }
                // Only KeyUp appends, so each press adds one digit. KeyDown is still consumed, and
                // a fifth digit is consumed and ignored.
                if (event.type == KeyEventType.KeyUp && pin.length < 4) {
                    pin += digit
                    error = null
                }
                true
            }
            .focusProperties { onExit = { cancelFocusChange() } }
            .focusGroup(),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .width(560.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(panelColor, RoundedCornerShape(18.dp))
                .border(1.dp, borderColor, RoundedCornerShape(18.dp))
                .padding(horizontal = 28.dp, vertical = 22.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A local copy lets the branches below smart-cast the delegated state to non-null.
            val state = securityState
            val pageTitle = when (step) {
                ParentalControlStep.MANAGE -> strings.title
                ParentalControlStep.VERIFY_CURRENT_PIN -> strings.currentPinTitle
                ParentalControlStep.ENTER_NEW_PIN -> strings.newPinTitle
                ParentalControlStep.CONFIRM_NEW_PIN -> strings.confirmPinTitle
            }
            // Uppercasing uses the page language's locale, so casing follows that language's
            // rules.
            Text(
                text = pageTitle.uppercase(language.locale),
                color = accent,
                fontSize = 22.sp,
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = 1.5.sp,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(12.dp))
            PremiumDialogTitleDivider()
            Spacer(Modifier.height(14.dp))

            if (step == ParentalControlStep.MANAGE) {
                if (state != null) {
                    Text(
                        text = if (state.hasPin) strings.configured else strings.notConfigured,
                        color = Color(0xFFE2E7EC),
                        fontSize = 16.sp
                    )
                    // The protection line appears only once a PIN exists, because without a PIN
                    // there is nothing to switch.
                    if (state.hasPin) {
                        Text(
                            text = if (state.isLocked) strings.enabled else strings.disabled,
                            color = if (state.isLocked) Color(0xFF55E57A) else Color(0xFFFFB547),
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                    Spacer(Modifier.height(14.dp))
                }
                // When storage is unavailable, that notice replaces any other error.
                ParentalControlMessage(text = if (state?.isStorageAvailable == false) strings.storageError else error, isError = true)
                ParentalControlMessage(text = message, isError = false)
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Without secure storage nothing can be changed, so only Close is offered.
                    val entries = when {
                        // While the state is still loading it also yields no actions, which leaves
                        // Close as the only button.
                        state == null || !state.isStorageAvailable -> emptyList()
                        !state.hasPin -> listOf(ParentalControlAction.CREATE to strings.createPin)
                        else -> listOf(
                            ParentalControlAction.TOGGLE to if (state.isLocked) strings.disableProtection else strings.enableProtection,
                            ParentalControlAction.CHANGE to strings.changePin,
                            ParentalControlAction.DELETE to strings.deletePin
                        )
                    }
                    // Only the first entry takes the requester, so page focus lands on the top
                    // action.
                    entries.forEachIndexed { index, (entryAction, label) ->
                        ParentalControlButton(
                            text = label,
                            accent = accent,
                            enabled = !isBusy,
                            modifier = if (index == 0) Modifier.focusRequester(firstFocusRequester) else Modifier,
                            onClick = { start(entryAction) }
                        )
                    }
                    // Close takes the requester only when there is no action, so exactly one
                    // control holds it.
                    ParentalControlButton(
                        text = strings.close,
                        accent = accent,
                        enabled = !isBusy,
                        modifier = if (entries.isEmpty()) Modifier.focusRequester(firstFocusRequester) else Modifier,
                        onClick = onBack
                    )
                }
            } else {
                Text(
                    text = when (step) {
                        ParentalControlStep.VERIFY_CURRENT_PIN -> strings.currentPinDescription
                        ParentalControlStep.ENTER_NEW_PIN -> strings.newPinDescription
                        else -> strings.confirmPinDescription
                    },
                    color = Color.White.copy(alpha = 0.78f),
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center
                )
                Spacer(Modifier.height(12.dp))
                // One dot per digit: filled for the digits typed so far.
                Text(
                    text = (0 until 4).joinToString(" ") { if (it < pin.length) "●" else "○" },
                    color = accent,
                    fontSize = 26.sp,
                    letterSpacing = 4.sp
                )
                Spacer(Modifier.height(10.dp))
                ParentalControlMessage(text = error, isError = true)
                // The delete key is found by its label, so it must differ from every digit string.
                val keyRows = listOf(
                    listOf("1", "2", "3"),
                    listOf("4", "5", "6"),
                    listOf("7", "8", "9"),
                    listOf(strings.deleteKey, "0")
                )
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    keyRows.forEachIndexed { rowIndex, row ->
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            row.forEachIndexed { columnIndex, key ->
                                ParentalControlButton(
                                    text = key,
                                    accent = accent,
                                    enabled = !isBusy,
                                    modifier = Modifier
                                        .width(if (key == strings.deleteKey) 168.dp else 80.dp)
                                        .then(
                                            if (rowIndex == 0 && columnIndex == 0) {
                                                // Only the "1" key gets the requester, so each PIN
                                                // page opens with focus on the top-left key.
                                                Modifier.focusRequester(firstFocusRequester)
                                            } else {
                                                Modifier
                                            }
                                        ),
                                    onClick = {
                                        if (key == strings.deleteKey) {
                                            // Calling dropLast on an empty entry leaves it empty,
                                            // so pressing delete with no digits does nothing.
                                            pin = pin.dropLast(1)
                                        } else if (pin.length < 4) {
                                            // The same four-digit cap as the remote's number keys.
                                            // Any key press also clears the shown error.
                                            pin += key
                                        }
                                        error = null
                                    }
                                )
                            }
                        }
                    }
                }
                Spacer(Modifier.height(14.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    // Leaves the PIN page without a message and drops the entry and any first PIN.
                    ParentalControlButton(
                        text = strings.cancel,
                        accent = accent,
                        enabled = !isBusy,
                        modifier = Modifier.weight(1f),
                        onClick = { backToOverview(null) }
                    )
                    ParentalControlButton(
                        text = strings.validate,
                        accent = accent,
                        enabled = !isBusy,
                        modifier = Modifier.weight(1f),
                        onClick = { validate() }
                    )
                }
            }
        }
    }
}

/**
 * Draws nothing for null or blank text, so callers pass error and message without checking them
 * first.
 */
@Composable
private fun ParentalControlMessage(text: String?, isError: Boolean) {
    if (text.isNullOrBlank()) return
    Text(
        text = text,
        color = if (isError) Color(0xFFFF6B6B) else Color(0xFF55E57A),
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
        modifier = Modifier.padding(bottom = 10.dp)
    )
}

/**
 * Keeps its own focus flag to draw the highlight, and leaves disabling to clickable.
 */
@Composable
private fun ParentalControlButton(
    text: String,
    accent: Color,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    var isFocused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(10.dp)
    // The caller's modifier comes first, so a width it sets wins over fillMaxWidth. A keypad key
    // given 80 dp stays 80 dp wide.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(46.dp)
            .onFocusChanged { isFocused = it.isFocused }
            .background(if (isFocused) accent.copy(alpha = 0.24f) else premiumDialogCard, shape)
            .border(
                width = if (isFocused) 2.dp else 1.dp,
                color = if (isFocused) premiumSettingsDialogFocus else premiumDialogLightViolet.copy(alpha = 0.42f),
                shape = shape
            )
            .clip(shape)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = Color.White,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
