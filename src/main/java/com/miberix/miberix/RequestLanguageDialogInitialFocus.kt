/*
 * Moves real focus to the element that the pending focus target names in the language dialog. For
 * a language card, it finds that card's index and scrolls to the top or bottom when the card sits
 * in the first or last row, then requests focus on the card. The other kinds go straight to the
 * close, cancel or validate requester. Each request is wrapped in runCatching, so a failed request
 * does not throw.
 */
package com.miberix.miberix

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

internal suspend fun requestLanguageDialogInitialFocus(
    initialFocusLanguage: DomAppLanguage,
    languageDialogEntries: List<LanguageDialogEntry>,
    listScrollState: ScrollState,
    rows: List<List<LanguageDialogEntry>>,
    pendingFocusTarget: MutableState<LanguageDialogFocusTarget>,
    cardFocusRequesters: Map<DomAppLanguage, FocusRequester>,
    closeFocusRequester: FocusRequester,
    cancelFocusRequester: FocusRequester,
    validateFocusRequester: FocusRequester
) {
    val target = pendingFocusTarget.readPendingFocusTarget()
    when (target.kind) {
        LanguageDialogFocusKind.LANGUAGE -> {
            val language = target.language ?: initialFocusLanguage
            // A language that is missing from the entries gives -1, which is clamped to 0, so the
            // scroll treats it as the first row; for example, index 5 falls in row 2.
            val index = languageDialogEntries.indexOfFirst { it.language == language }.coerceAtLeast(0)
            // Entries are laid out two per row; only the first and last rows need an explicit scroll.
            val row = index / 2
            if (row == 0) listScrollState.scrollTo(0) else if (row == rows.lastIndex) listScrollState.scrollTo(listScrollState.maxValue)
            runCatching { cardFocusRequesters.getValue(language).requestFocus() }
        }
        LanguageDialogFocusKind.CLOSE -> runCatching { closeFocusRequester.requestFocus() }
        LanguageDialogFocusKind.CANCEL -> runCatching { cancelFocusRequester.requestFocus() }
        LanguageDialogFocusKind.VALIDATE -> runCatching { validateFocusRequester.requestFocus() }
    }
}
