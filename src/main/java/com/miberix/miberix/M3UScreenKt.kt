/*
 * Handles back presses and form submission for an M3U playlist entry screen, working through
 * Compose state holders supplied by the caller. A back press first closes the short-URL help,
 * returning focus to its requester on the next frame, and otherwise leaves the screen at most
 * once. Submission trims and checks the name and URL, shows a toast when either fails, then sets
 * the loading flag and status text and launches connectM3uPlaylist in the given scope. The loading
 * and leaving flags block each other, so neither action starts while the other is under way.
 */
package com.miberix.miberix

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun isLoading(state: MutableState<Boolean>): Boolean = state.value

private fun setLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isLeaving(state: MutableState<Boolean>): Boolean = state.value

private fun setLeaving(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readStatusText(state: MutableState<String>): String = state.value

private fun readName(state: MutableState<String>): String = state.value

private fun readUrl(state: MutableState<String>): String = state.value

private fun isShortUrlHelpShown(state: MutableState<Boolean>): Boolean = state.value

private fun setShortUrlHelpShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun leaveScreen(
    onBack: () -> Unit,
    isLeaving: MutableState<Boolean>,
    isLoading: MutableState<Boolean>
) {
    // A repeat back press after leaving, or any back press while a connection is loading, is
    // ignored; the flag is set before onBack runs so re-entrant calls see it.
    if (isLeaving(isLeaving) || isLoading(isLoading)) return

    setLeaving(isLeaving, true)
    onBack()
}

private fun closeShortUrlHelp(
    shortUrlHelpShown: MutableState<Boolean>,
    shortUrlFocusRequester: FocusRequester,
    coroutineScope: CoroutineScope
) {
    setShortUrlHelpShown(shortUrlHelpShown, false)

    coroutineScope.launch {
        // Wait for the next frame before moving focus back.
        withFrameNanos {}
        // runCatching keeps a failed focus request, such as one on a requester not yet attached to
        // a node, from crashing the coroutine.
        runCatching {
            shortUrlFocusRequester.requestFocus()
        }
    }
}

private fun handleBack(
    shortUrlHelpShown: MutableState<Boolean>,
    coroutineScope: CoroutineScope,
    shortUrlFocusRequester: FocusRequester,
    onBack: () -> Unit,
    isLeaving: MutableState<Boolean>,
    isLoading: MutableState<Boolean>
) {
    // An open help panel takes precedence, so the first back press only closes it.
    if (isShortUrlHelpShown(shortUrlHelpShown)) {
        closeShortUrlHelp(shortUrlHelpShown, shortUrlFocusRequester, coroutineScope)
    } else {
        leaveScreen(onBack, isLeaving, isLoading)
    }
}

private fun onSubmit(
    context: Context,
    language: DomAppLanguage,
    isLoading: MutableState<Boolean>,
    isLeaving: MutableState<Boolean>,
    name: MutableState<String>,
    url: MutableState<String>,
    languageState: State<DomAppLanguage>,
    statusText: MutableState<String>,
    onContinue: (String, String) -> Unit,
    coroutineScope: CoroutineScope
) {
    if (isLoading(isLoading) || isLeaving(isLeaving)) return

    val trimmedName = readName(name).trim()
    val trimmedUrl = readUrl(url).trim()

    // Checks run on trimmed values, so input of only spaces counts as blank.
    if (trimmedName.isBlank() || trimmedUrl.isBlank()) {
        Toast.makeText(
            context,
            domText(languageState.value, DomTextKey.FILL_ALL_FIELDS),
            Toast.LENGTH_SHORT
        ).show()
        return
    }

    // A null parse result rejects the URL with a longer toast than the blank-field case.
    if (parseM3uHttpUrlOrNull(trimmedUrl) == null) {
        Toast.makeText(
            context,
            domText(languageState.value, DomTextKey.INVALID_M3U_URL),
            Toast.LENGTH_LONG
        ).show()
        return
    }

    // Set before launching, so a second submit during the connection returns at the early guard.
    setLoading(isLoading, true)
    // The status text uses the language argument, while the toasts read languageState at the time
    // they are shown.
    setStatusText(statusText, domText(language, DomTextKey.CONNECTING_SERVER))

    coroutineScope.launch {
        connectM3uPlaylist(
            name = trimmedName,
            url = trimmedUrl,
            onContinue = onContinue,
            context = context,
            statusText = statusText,
            languageState = languageState,
            isLoading = isLoading
        )
    }
}
