/*
 * Shows a modal language picker and steers remote-control focus through it using a few shared
 * state holders. A card click does not call a FocusRequester itself: requestDialogFocus stores the
 * target in pendingFocusTarget and bumps focusRequestSerial, and a LaunchedEffect keyed on that
 * serial makes the request. Because the serial changes every time, even a target that is already
 * pending gets focus again. Each focusable element reports through onFocusChanged into
 * focusedTarget and lastStableFocusTarget, which drive the highlight and feed
 * restoreLanguageDialogFocus whenever the dialog gains or loses focus.
 * languageDialogNextFocusTarget turns an arrow key into the next target by index arithmetic on the
 * two-column grid.
 */
package com.miberix.miberix

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import kotlinx.coroutines.delay

/**
 * The LANGUAGE dialog of home: every language as a card, two per row, Close above them and Cancel
 * and Validate below. Choosing a card only marks it; Validate hands the marked language to
 * onLanguageSelected. Cancel, Close and Back leave the language as it was.
 */
@Composable
internal fun LanguageDialog(
    currentLanguage: DomAppLanguage,
    onLanguageSelected: (DomAppLanguage) -> Unit,
    onDismiss: () -> Unit,
) {
    // The labels follow the controller's language, not selectedLanguage, so marking a card never
    // relabels the dialog while it is open.
    val language = LocalDomLanguageController.current.language
    val shape = rememberPremiumDialogShape()
    // Built once from the enum's declared order, which fixes both the card layout and the indexes
    // used by languageDialogNextFocusTarget.
    val languageDialogEntries = remember { DomAppLanguage.entries.map(::LanguageDialogEntry) }
    // Pairs of cards, one pair per row: with five languages this gives [0,1], [2,3], [4].
    val rows = remember(languageDialogEntries) { languageDialogEntries.chunked(2) }
    // The marked language is local to the dialog and starts at currentLanguage. It leaves the
    // dialog only through Validate.
    val selectedLanguage = remember { mutableStateOf(currentLanguage) }
    // Drives the highlight. requestDialogFocus writes it before focus really moves, so it can name
    // a target that has not received focus yet.
    val focusedTarget = remember { mutableStateOf<LanguageDialogFocusTarget?>(null) }
    // Written only from dialogTarget's onFocusChanged, so it holds only targets that actually
    // received focus.
    val lastStableFocusTarget = remember { mutableStateOf<LanguageDialogFocusTarget?>(null) }
    // The first pending target is the current language's card, so the dialog opens on the language
    // already in use.
    val pendingFocusTarget = remember { mutableStateOf(currentLanguage.languageFocusTarget()) }
    // Counts focus requests. Value 0 means none has been made, and every increment restarts the
    // effect keyed on it.
    val focusRequestSerial = remember { mutableStateOf(0) }
    // Mirrors whether any element inside the dialog's Column holds focus.
    val dialogHasFocus = remember { mutableStateOf(false) }
    // Becomes true the first time any target gains focus and is never reset here.
    val focusWasEstablished = remember { mutableStateOf(false) }
    // One requester per language. Because it is built from the same entries as the cards, getValue
    // below finds a requester for every card.
    val cardFocusRequesters = remember(languageDialogEntries) {
        languageDialogEntries.associate { it.language to FocusRequester() }
    }
    val closeFocusRequester = remember { FocusRequester() }
    val cancelFocusRequester = remember { FocusRequester() }
    val validateFocusRequester = remember { FocusRequester() }
    // Handed, with rows, to requestLanguageDialogInitialFocus.
    val listScrollState = rememberScrollState()

    // Runs once on first composition and sets up the pending target and the serial.
    LaunchedEffect(Unit) {
        initializeLanguageDialogFocus(currentLanguage, pendingFocusTarget, focusRequestSerial)
    }
    // Keying on the serial cancels a request still waiting and starts a fresh one. Only serial 1
    // pays the 100 ms wait; later requests run at once.
    LaunchedEffect(focusRequestSerial.value) {
        if (focusRequestSerial.value == 0) return@LaunchedEffect
        // The first request waits for the dialog window to attach its content.
        if (focusRequestSerial.value == 1) delay(100)
        requestLanguageDialogInitialFocus(
            currentLanguage,
            languageDialogEntries,
            listScrollState,
            rows,
            pendingFocusTarget,
            cardFocusRequesters,
            closeFocusRequester,
            cancelFocusRequester,
            validateFocusRequester
        )
    }
    // Runs on first composition and again each time the dialog gains or loses focus.
    LaunchedEffect(dialogHasFocus.value) {
        restoreLanguageDialogFocus(
            dialogHasFocus,
            focusWasEstablished,
            lastStableFocusTarget,
            focusedTarget,
            pendingFocusTarget,
            focusRequestSerial
        )
    }

    // Every focusable element goes through this: it attaches the requester and, on focus, records
    // the target in both holders and marks focus as established. An element without it would be
    // missing from the highlight and from the restore state.
    fun Modifier.dialogTarget(target: LanguageDialogFocusTarget, requester: FocusRequester): Modifier =
        focusRequester(requester).onFocusChanged { state ->
            if (state.isFocused) {
                // Only gaining focus is recorded, so losing focus leaves the last target in place.
                focusedTarget.value = target
                lastStableFocusTarget.value = target
                focusWasEstablished.value = true
            }
        }

    // Back dismisses through onDismiss, a tap outside does nothing, and turning off the platform
    // width lets the fixed 560 dp width apply.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        // This is null when the view's parent is not a DialogWindowProvider, and the safe call
        // then skips the blur.
        val dialogWindow = (LocalView.current.parent as? DialogWindowProvider)?.window
        // Keyed on the window, so a new window gets its blur and a new disposable.
        DisposableEffect(dialogWindow) {
            // setBackgroundBlurRadius exists only from API level 31 (S). runCatching keeps any
            // failure from breaking the dialog.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                runCatching { dialogWindow?.setBackgroundBlurRadius(24) }
            }
            // A DisposableEffect must return a DisposableHandle; this one is given the same
            // window.
            LanguageDialogWindowBlurDisposable(dialogWindow)
        }
        // hasFocus is true while any descendant is focused. onPreviewKeyEvent sees each key before
        // the cards and buttons do, so the handler can act on arrow keys first.
        Column(
            modifier = Modifier
                .width(560.dp)
                .premiumDialogSurface(shape)
                .onFocusChanged { dialogHasFocus.value = it.hasFocus }
                .onPreviewKeyEvent(
                    LanguageDialogKeyHandler(
                        languageDialogEntries,
                        focusedTarget,
                        selectedLanguage,
                        pendingFocusTarget,
                        focusRequestSerial
                    )
                )
                .padding(horizontal = 18.dp, vertical = 15.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The Box centres the title across the full width while Close sits at the right end,
            // over the same line.
            Box(modifier = Modifier.fillMaxWidth()) {
                Text(
                    text = domText(language, DomTextKey.SELECT_LANGUAGE),
                    modifier = Modifier.align(Alignment.Center),
                    color = premiumDialogViolet,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = 2.sp,
                    textAlign = TextAlign.Center,
                )
                // Buttons are matched on the kind alone, because their targets carry no language.
                // Cards compare the whole target.
                PremiumDialogButton(
                    text = domText(language, DomTextKey.CLOSE),
                    focused = focusedTarget.value?.kind == LanguageDialogFocusKind.CLOSE,
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .dialogTarget(LanguageDialogFocusTarget(LanguageDialogFocusKind.CLOSE), closeFocusRequester),
                    onClick = onDismiss,
                )
            }
            Spacer(Modifier.height(12.dp))
            PremiumDialogTitleDivider()
            Spacer(Modifier.height(12.dp))
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 300.dp)
                    .verticalScroll(listScrollState),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each chunk of entries becomes one Row of up to two equal-weight cards.
                rows.forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        row.forEach { entry ->
                            val target = entry.language.languageFocusTarget()
                            LanguageDialogCard(
                                entry = entry,
                                selected = selectedLanguage.value == entry.language,
                                focused = focusedTarget.value == target,
                                modifier = Modifier
                                    .weight(1f)
                                    .dialogTarget(target, cardFocusRequesters.getValue(entry.language)),
                                onClick = {
                                    // Marking a language moves focus to Validate, so one more
                                    // press confirms it.
                                    selectedLanguage.value = entry.language
                                    focusedTarget.requestDialogFocus(
                                        pendingFocusTarget,
                                        focusRequestSerial,
                                        LanguageDialogFocusTarget(LanguageDialogFocusKind.VALIDATE)
                                    )
                                },
                            )
                        }
                        // A last row with one card keeps the card at half width.
                        if (row.size == 1) Spacer(Modifier.weight(1f))
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Cancel and Close both call onDismiss and never read selectedLanguage.
                PremiumDialogButton(
                    text = domText(language, DomTextKey.CANCEL),
                    focused = focusedTarget.value?.kind == LanguageDialogFocusKind.CANCEL,
                    modifier = Modifier
                        .weight(1f)
                        .dialogTarget(LanguageDialogFocusTarget(LanguageDialogFocusKind.CANCEL), cancelFocusRequester),
                    onClick = onDismiss,
                )
                // Validate passes the marked language to the caller; the dialog does not close
                // itself here.
                PremiumDialogButton(
                    text = domText(language, DomTextKey.VALIDATE),
                    focused = focusedTarget.value?.kind == LanguageDialogFocusKind.VALIDATE,
                    modifier = Modifier
                        .weight(1f)
                        .dialogTarget(LanguageDialogFocusTarget(LanguageDialogFocusKind.VALIDATE), validateFocusRequester),
                    onClick = { onLanguageSelected(selectedLanguage.value) },
                )
            }
        }
    }
}

@Composable
private fun LanguageDialogCard(
    entry: LanguageDialogEntry,
    selected: Boolean,
    focused: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // Focus changes the fill and takes precedence for the border colour. Selection alone only
    // thickens the border and lightens it.
    Row(
        modifier = modifier
            .height(44.dp)
            .background(
                if (focused) premiumDialogViolet.copy(alpha = 0.22f) else premiumDialogCard,
                RoundedCornerShape(10.dp)
            )
            .border(
                if (focused || selected) 1.5.dp else 1.dp,
                when {
                    // A card that is both focused and selected shows the focus border. The check
                    // mark still shows the selection.
                    focused -> premiumDialogFocusBorder
                    selected -> premiumDialogLightViolet
                    else -> Color.White.copy(alpha = 0.08f)
                },
                RoundedCornerShape(10.dp)
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The short code and the name share the row. The name takes the remaining width on a
        // single line.
        Text(
            text = entry.language.shortCode,
            color = premiumDialogLightViolet,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.width(10.dp))
        Text(
            text = entry.language.displayName,
            modifier = Modifier.weight(1f),
            color = Color.White,
            fontSize = 15.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            maxLines = 1,
        )
        // The check mark and the bold name both follow selectedLanguage, not focus.
        if (selected) {
            Text(text = "✓", color = premiumDialogFocusBorder, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Card targets are the LANGUAGE kind plus the language. Button targets are built with a kind only.
 */
internal fun DomAppLanguage.languageFocusTarget(): LanguageDialogFocusTarget =
    LanguageDialogFocusTarget(LanguageDialogFocusKind.LANGUAGE, this)

/**
 * Each of these accessors only reads or assigns value on the holder it is given.
 */
internal fun MutableState<LanguageDialogFocusTarget?>.readFocusedTarget(): LanguageDialogFocusTarget? = value

internal fun MutableState<DomAppLanguage>.readSelectedLanguage(): DomAppLanguage = value

internal fun MutableState<LanguageDialogFocusTarget>.readPendingFocusTarget(): LanguageDialogFocusTarget = value

internal fun MutableState<LanguageDialogFocusTarget>.writePendingFocusTarget(target: LanguageDialogFocusTarget) { value = target }

internal fun MutableState<Int>.readFocusRequestSerial(): Int = value

internal fun MutableState<Int>.writeFocusRequestSerial(serial: Int) { value = serial }

internal fun MutableState<Boolean>.readDialogHasFocus(): Boolean = value

internal fun MutableState<Boolean>.readFocusWasEstablished(): Boolean = value

internal fun MutableState<LanguageDialogFocusTarget?>.readLastStableFocusTarget(): LanguageDialogFocusTarget? = value

/**
 * Marks target as focused and asks the dialog to move focus there; a new serial makes the request
 * run even when the target is the pending one already. A null target changes nothing.
 */
internal fun MutableState<LanguageDialogFocusTarget?>.requestDialogFocus(
    pendingFocusTarget: MutableState<LanguageDialogFocusTarget>,
    focusRequestSerial: MutableState<Int>,
    target: LanguageDialogFocusTarget?,
) {
    // A null target returns before any holder changes, so the serial stays put and no request
    // runs.
    val next = target ?: return
    value = next
    pendingFocusTarget.writePendingFocusTarget(next)
    // For example, serial 3 becomes 4, which restarts the LaunchedEffect keyed on the serial and
    // makes the request for next.
    focusRequestSerial.writeFocusRequestSerial(focusRequestSerial.readFocusRequestSerial() + 1)
}

/**
 * Where an arrow key leads from current. Cards sit two per row: Up from the first row reaches
 * Close, Down from the last row reaches Cancel (left column) or Validate (right column). Moves
 * that lead nowhere keep the current target. With nothing focused yet, the marked language's card
 * is the target.
 */
internal fun languageDialogNextFocusTarget(
    current: LanguageDialogFocusTarget?,
    key: Key,
    languageDialogEntries: List<LanguageDialogEntry>,
    selectedLanguage: DomAppLanguage,
): LanguageDialogFocusTarget {
    // The fallback target: the marked language's card.
    val selectedTarget = selectedLanguage.languageFocusTarget()
    // With five languages lastIndex is 4. An empty list gives -1, which the next check catches.
    val lastIndex = languageDialogEntries.lastIndex
    fun cardAt(index: Int) = languageDialogEntries[index].language.languageFocusTarget()
    val closeTarget = LanguageDialogFocusTarget(LanguageDialogFocusKind.CLOSE)
    val cancelTarget = LanguageDialogFocusTarget(LanguageDialogFocusKind.CANCEL)
    val validateTarget = LanguageDialogFocusTarget(LanguageDialogFocusKind.VALIDATE)
    // This guard also makes the cardAt calls in the CANCEL and VALIDATE branches safe, since they
    // need at least one entry.
    if (current == null || lastIndex < 0) return selectedTarget
    return when (current.kind) {
        LanguageDialogFocusKind.LANGUAGE -> {
            // A language missing from the entries gives -1, and focus then goes back to the marked
            // card.
            val index = languageDialogEntries.indexOfFirst { it.language == current.language }
            if (index < 0) return selectedTarget
            when (key) {
                // Odd indexes are the right column. Index 3 moves to 2, while index 2 is already
                // on the left and stays.
                Key.DirectionLeft -> if (index % 2 == 1) cardAt(index - 1) else current
                // Only a left card with a neighbour moves. With five entries, index 4 finds 5 > 4
                // and stays.
                Key.DirectionRight -> if (index % 2 == 0 && index + 1 <= lastIndex) cardAt(index + 1) else current
                // Index 5 goes to 3. Indexes 0 and 1 form the first row and go up to Close.
                Key.DirectionUp -> if (index >= 2) cardAt(index - 2) else closeTarget
                Key.DirectionDown -> when {
                    // Tracing five entries (lastIndex 4): index 1 reaches 3 and index 2 reaches 4.
                    // Index 3 fails this test but 1 < 2 sends it to card 4. Index 4 reaches
                    // Cancel.
                    index + 2 <= lastIndex -> cardAt(index + 2)
                    // A right card above a last row of one card moves down to that card.
                    index / 2 < lastIndex / 2 -> cardAt(lastIndex)
                    // Index 2 of four entries (lastIndex 3): 4 > 3, then 1 < 1 fails, and the even
                    // index selects Cancel.
                    index % 2 == 0 -> cancelTarget
                    else -> validateTarget
                }
                else -> current
            }
        }
        // Down from Close lands on the marked card, not the first card.
        LanguageDialogFocusKind.CLOSE -> if (key == Key.DirectionDown) selectedTarget else current
        LanguageDialogFocusKind.CANCEL -> when (key) {
            Key.DirectionRight -> validateTarget
            // This is the first card of the last row. lastIndex 4 gives card 4, and lastIndex 5
            // gives 5 - 1 = 4.
            Key.DirectionUp -> cardAt(lastIndex - lastIndex % 2)
            else -> current
        }
        LanguageDialogFocusKind.VALIDATE -> when (key) {
            Key.DirectionLeft -> cancelTarget
            // This is the last card. With lastIndex 5 it is the right card, and with lastIndex 4
            // it is the lone left card.
            Key.DirectionUp -> cardAt(lastIndex)
            else -> current
        }
    }
}
