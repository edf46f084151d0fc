/*
 * Moves focus to the favorite control, but only while the overflow flag is true; otherwise it does
 * nothing.
 */
package elvitor

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

internal suspend fun focusFavoriteWhenOverflowExpanded(
    favoriteFocusRequester: FocusRequester,
    overflowExpanded: MutableState<Boolean>
) {
    if (overflowExpanded.value) {
        favoriteFocusRequester.requestFocus()
    }
}
